/*
 * Tests the scheduler that DBHelper.checkFakeCallTime runs. It compares stored rows with the wall
 * clock, starts the chosen call screen, and updates the row's Due and COUNT columns, which state()
 * reads back as "Due/COUNT". Tests either call checkFakeCallTime directly, once per pass, or let
 * FakeCallService drive it on the looper. They then take launched screens from the
 * ShadowApplication's record of started activities. Repeat settings come from the "fakecall"
 * shared preferences. Stamps are made from the real clock, so the tests first align to the start
 * of a second.
 */
package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
	/**
	 * JUnit builds a new instance for each test, so these fields are fresh in every test.
	 */
	Application app = RuntimeEnvironment.getApplication();
	ShadowApplication shadowApp = shadowOf(app);
	DBHelper db = new DBHelper(app);

	static String stamp(long millis) {
		// The pattern has day, month and four-digit year, then hours, minutes and seconds with no
		// padding, in the default time zone. It is the same form the other tests pass to
		// addScheduleCall.
		return new SimpleDateFormat("dd/MM/yyyy H:m:s").format(new Date(millis));
	}

	/** Due and COUNT of the named row, as the scheduler left them. */
	String state(String name) {
		Cursor c = db.getReadableDatabase().rawQuery("SELECT Due, COUNT FROM Table_Schedule WHERE Name = ?", new String[] { name });
		c.moveToFirst();
		// For example, "1/1" means Due is 1 and COUNT is 1. Both columns are read as integers.
		String state = c.getInt(0) + "/" + c.getInt(1);
		c.close();
		return state;
	}

	/** Waits, on the wall clock, for the start of a second, so that a check runs within it. */
	static long startOfSecond() throws InterruptedException {
		// The loop waits until at most 500 ms of the current second have passed, so a stamp taken
		// now and a check made right after fall in the same second. For example, at x.730 it
		// sleeps in 20 ms steps until just after the next whole second.
		while (System.currentTimeMillis() % 1000 > 500)
			Thread.sleep(20);
		return System.currentTimeMillis();
	}

	@Test
	public void theServiceFiresTheChosenScreenInItsSecond() throws Exception {
		MainActivity main = MainActivityTest.launch();
		// Xiaomi is the second choice.
		MainActivityTest.schedule(main, "Bob", "5550000", 1, "2");
		Intent service = shadowOf(main).getNextStartedService();
		Robolectric.buildService(FakeCallService.class, service).create().startCommand(0, 1).startCommand(0, 2);

		Intent call = null;
		// Each turn of the poll sleeps 100 ms on the wall clock and advances the looper by the
		// same amount. It stops at the first recorded activity start or after 4.5 s.
		long end = System.currentTimeMillis() + 4500;
		while (call == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			call = shadowApp.getNextStartedActivity();
		}
		assertEquals(XiaomiActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("Bob", call.getStringExtra("myfakename"));
		assertEquals("5550000", call.getStringExtra("myfakenumber"));
		// With no repeat interval the one call closes the row.
		assertEquals("1/1", state("Bob"));
		// Three more seconds of looper time must start no second screen for this row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void aRepeatComesAfterTheIntervalUntilTheCount() throws Exception {
		app.getSharedPreferences("fakecall", Context.MODE_PRIVATE).edit()
				.putInt("repeatinterval", 1).putInt("repeatcount", 2).putInt("selectedlayout", 15).commit();
		long now = startOfSecond();
		// Both stamps are taken in the current second, so the first check finds the row due at
		// once.
		db.addScheduleCall("Carol", "5551111", stamp(now), stamp(now), "call");
		db.checkFakeCallTime();
		assertEquals(HtcActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		// After the first call the row stays open with one call counted.
		assertEquals("0/1", state("Carol"));

		// A 1 minute interval is 60 + 60 passes.
		for (int i = 1; i < 120; i++)
			db.checkFakeCallTime();
		assertNull(shadowApp.getNextStartedActivity());
		db.checkFakeCallTime();
		Intent again = shadowApp.getNextStartedActivity();
		assertEquals("Carol", again.getStringExtra("myfakename"));
		// The second call reaches the repeat count of 2, and the row closes as "1/2".
		assertEquals("1/2", state("Carol"));

		// 130 more passes run past a further interval, and no third call may follow.
		for (int i = 0; i < 130; i++)
			db.checkFakeCallTime();
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void aCountAlreadyReachedClosesTheRowAtTheNextCall() throws Exception {
		app.getSharedPreferences("fakecall", Context.MODE_PRIVATE).edit()
				.putInt("repeatinterval", 1).putInt("repeatcount", 1).commit();
		long now = startOfSecond();
		db.addScheduleCall("Faye", "5554444", stamp(now), stamp(now), "call");
		// These 121 passes give the first call at pass 0 and the repeat at pass 120. The repeat
		// exceeds the count of 1, so the row closes as "1/2".
		for (int i = 0; i <= 120; i++)
			db.checkFakeCallTime();
		assertEquals("1/2", state("Faye"));
		// The recorded starts from the passes above are cleared, so the next check sees only later
		// launches.
		shadowApp.clearNextStartedActivities();
		for (int i = 0; i < 130; i++)
			db.checkFakeCallTime();
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void aMissedScheduleClosesWithoutACallAndMessagesStay() throws Exception {
		long now = startOfSecond();
		// Dave was due two minutes ago. He must be closed as Due 1 with COUNT 0 and no call,
		// instead of ringing late.
		db.addScheduleCall("Dave", "5552222", stamp(now - 180000), stamp(now - 120000), "call");
		// Erin is a message due now. It starts no activity, and her row stays at "0/0".
		db.addScheduleCall("Erin", "5553333", stamp(now), stamp(now), "message");
		db.checkFakeCallTime();
		assertNull(shadowApp.getNextStartedActivity());
		assertEquals("1/0", state("Dave"));
		assertEquals("0/0", state("Erin"));
	}
}
