/*
 * Tests the schedule list screen under Robolectric. Each test seeds rows through DBHelper, opens
 * ScheduleActivity, and reads back the name, date, time and icon views of the ListView's rows. It
 * then drives the back control, long presses and the confirm dialogs. The helpers idle the main
 * looper after each action, so that posted list and dialog work has run before a check reads the
 * screen.
 */
package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
	/**
	 * A new helper is built on the application context before each test, so rows written here are
	 * the ones the opened screen lists.
	 */
	DBHelper db;

	@Before
	public void setUp() {
		db = new DBHelper(RuntimeEnvironment.getApplication());
	}

	ScheduleActivity open() {
		ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
		// Idling runs the work the activity posted while starting, so the list rows exist before
		// the helpers read them.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	static View row(ScheduleActivity screen, int position) {
		ListView lv = screen.findViewById(R.id.lv);
		// The ListView only holds child views for the rows on screen, so a list position becomes a
		// child index by subtracting the first visible position. For example, position 1 with
		// position 0 on top is child 1.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String names(ScheduleActivity screen) {
		ListView lv = screen.findViewById(R.id.lv);
		StringBuilder names = new StringBuilder();
		// Names are joined in child order with single spaces and trimmed, so "Bob Alice" means
		// Bob's row sits above Alice's.
		for (int i = 0; i < lv.getChildCount(); i++) names.append(text(lv.getChildAt(i), R.id.name)).append(' ');
		return names.toString().trim();
	}

	static int iconRes(View row) {
		// The icon is identified by the drawable resource it was loaded from, which Robolectric's
		// shadow drawable records.
		return shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
	}

	/** Holds a finger on a list row until the list takes it as a long press. */
	static Dialog longPress(ScheduleActivity screen, int position) {
		ListView lv = screen.findViewById(R.id.lv);
		View row = row(screen, position);
		// The touch lands at the centre of the row, in the list's own coordinates, since the row's
		// left and top are measured within the list.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		lv.dispatchTouchEvent(down);
		// Looper time is advanced past the tap timeout plus the long-press timeout, with 100 ms to
		// spare, so the list's pending long-press check runs while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		// The gesture ends with a cancel instead of an up, so the list sees no release after the
		// long press.
		MotionEvent cancel = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0);
		lv.dispatchTouchEvent(cancel);
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Idling lets the work posted by the button's handler finish before the test reads the
		// list or the database.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsEntriesNewestFirstWithTheirTypeIconAndBackCloses() {
		db.addScheduleCall("Alice", "5551234", "01/03/2030 9:0:0", "01/03/2030 9:5:0", "call");
		// Bob is added second and has the later dates, and his row is expected on top.
		db.addScheduleCall("Bob", "5555678", "02/03/2030 10:0:0", "02/03/2030 10:5:0", "message");
		ScheduleActivity screen = open();

		assertEquals("Bob Alice", names(screen));
		assertEquals(R.drawable.icon_message, iconRes(row(screen, 0)));
		assertEquals(R.drawable.icon_phone, iconRes(row(screen, 1)));

		screen.findViewById(R.id.BackLayout).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void callScheduledForLaterIsListedAtItsScheduledDateAndTime() {
		// The stamps are unpadded, and the two stamps differ. The row must show the second stamp,
		// 15/04/2030 18:30:0, which appears as "15/4/2030" with the month unpadded and "18:30"
		// with no seconds.
		db.addScheduleCall("Alice", "5551234", "14/03/2030 9:07:5", "15/04/2030 18:30:0", "call");
		ScheduleActivity screen = open();

		assertEquals("15/4/2030", text(row(screen, 0), R.id.date));
		assertEquals("18:30", text(row(screen, 0), R.id.time));
	}

	@Test
	public void deletingAsksFirstAndRemovesTheLongPressedEntryOrAll() {
		db.addScheduleCall("Alice", "5551234", "01/03/2030 9:0:0", "01/03/2030 9:5:0", "call");
		db.addScheduleCall("Bob", "5555678", "01/03/2030 9:0:0", "01/03/2030 9:6:0", "call");
		db.addScheduleCall("Carol", "5550000", "01/03/2030 9:0:0", "01/03/2030 9:7:0", "message");
		ScheduleActivity screen = open();

		// Position 1 is Bob, the middle of the three rows, so a wrong index would remove a
		// different name.
		Dialog ask = longPress(screen, 1);
		assertEquals("Delete this entry ?", text(ask.getWindow().getDecorView(), R.id.textView));
		click(ask, R.id.Cancel);
		assertEquals("Carol Bob Alice", names(screen));

		click(longPress(screen, 1), R.id.btnok);
		assertEquals("Carol Alice", names(screen));
		// The database is checked as well as the list, so the removal reaches storage and not only
		// the adapter.
		assertEquals(2, db.getScheduleCallList().size());

		screen.findViewById(R.id.btndelete).performClick();
		ask = ShadowDialog.getLatestDialog();
		assertEquals("Delete all ?", text(ask.getWindow().getDecorView(), R.id.textView));
		click(ask, R.id.Cancel);
		assertEquals("Carol Alice", names(screen));

		screen.findViewById(R.id.btndelete).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btnok);
		// After "delete all" is confirmed, both the adapter and the table must be empty.
		assertEquals(0, ((ListView) screen.findViewById(R.id.lv)).getAdapter().getCount());
		assertEquals(0, db.getScheduleCallList().size());
	}
}
