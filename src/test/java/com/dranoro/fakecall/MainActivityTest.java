/*
 * Drives MainActivity through its widgets under Robolectric, as a user would. The tests check the
 * seeded duration rows, the schedule row, its due time, the stored layout value, the started
 * service and the toast. A delay that is not a number must schedule nothing. The photo and voice
 * pickers must store the returned URIs, and the two buttons must open the settings and schedule
 * list screens.
 */
package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the activity that the manifest's launcher intent resolves to. */
	static MainActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Fails if the manifest's launcher entry stops pointing at MainActivity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/**
	 * screen is a spinner position and delay is raw text, so text that is not a number reaches the
	 * activity's parse branch.
	 */
	static void schedule(MainActivity main, String name, String number, int screen, String delay) {
		((EditText) main.findViewById(R.id.fakename)).setText(name);
		((EditText) main.findViewById(R.id.fakenumber)).setText(number);
		((Spinner) main.findViewById(R.id.screenSpinner)).setSelection(screen);
		((EditText) main.findViewById(R.id.delay)).setText(delay);
		main.findViewById(R.id.btnSchedule).performClick();
	}

	@Test
	public void schedulesACallAndStartsTheScheduler() throws Exception {
		MainActivity main = launch();
		// A second helper on the same database reads what the activity wrote.
		DBHelper db = new DBHelper(main);
		// Five each, from the first-start seeding in onCreate.
		assertEquals(5, db.getRepeatCount());
		assertEquals(5, db.getTalktimeIntervals().size());

		// Lower bound of the due-time check.
		long before = System.currentTimeMillis();
		schedule(main, "Alice", "5551234", 15, "30");

		ArrayList<ScheduleListData> rows = db.getScheduleCallList();
		assertEquals(1, rows.size());
		assertEquals("Alice", rows.get(0).getName());
		assertEquals("call", rows.get(0).getType());
		long due = new SimpleDateFormat("dd/MM/yyyy H:m:s").parse(rows.get(0).getTime()).getTime();
		// The stored time drops milliseconds, so the lower bound is before rounded down to the
		// second plus 30 s. For example, before at 12:00:00.700 gives 12:00:30.000 as the earliest
		// due time.
		assertTrue(due >= before / 1000 * 1000 + 30000 && due <= System.currentTimeMillis() + 30000);
		// Android 2.3 is the 16th choice and selectedlayout 18.
		assertEquals(18, main.getSharedPreferences("fakecall", Context.MODE_PRIVATE).getInt("selectedlayout", 0));
		// The next intent passed to startService must name FakeCallService.
		assertEquals(FakeCallService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals("Call scheduled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDelayThatIsNoNumberSchedulesNothing() {
		MainActivity main = launch();
		// An empty delay makes parseInt throw.
		schedule(main, "Alice", "5551234", 0, "");
		assertEquals("Enter the delay in seconds", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new DBHelper(main).getScheduleCallList().size());
		// Nothing was passed to startService.
		assertNull(shadowOf(main).getNextStartedService());
	}

	@Test
	public void picksPhotoAndVoiceAndOpensSettingsAndList() {
		MainActivity main = launch();
		main.findViewById(R.id.btnImage).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals("image/*", pick.getType());
		// receiveResult feeds onActivityResult with the request code the pick intent was started
		// with, so the code-to-key mapping is exercised.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		main.findViewById(R.id.btnVoice).performClick();
		pick = shadowOf(main).getNextStartedActivity();
		assertEquals("audio/*", pick.getType());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/9")));
		assertEquals("content://media/external/images/media/7", main.getSharedPreferences("fakecall", Context.MODE_PRIVATE).getString("imageuri", ""));
		assertEquals("content://media/external/audio/media/9", main.getSharedPreferences("fakecall", Context.MODE_PRIVATE).getString("calleruri", ""));

		main.findViewById(R.id.btnSetting).performClick();
		assertEquals(MoreSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btnScheduleList).performClick();
		assertEquals(ScheduleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
