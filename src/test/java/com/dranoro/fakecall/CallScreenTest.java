package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared steps for the incoming-call screen tests: the screen is started as
 * DBHelper.checkFakeCallTime starts it, and touches go to raw points on the laid-out screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CallScreenTest {
	static final String NAME = "Alice";
	static final String NUMBER = "5551234";
	static final int TALK_TIME = 3;

	Context context;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** The screens of the group, and how a user answers, declines and ends a call on each. */
	abstract List<Class<? extends Activity>> screens();

	abstract void answer(Activity screen);

	abstract void decline(Activity screen);

	abstract void endCall(Activity screen);

	@Before
	public void setUpHost() {
		context = RuntimeEnvironment.getApplication();
		// The device's default ringtone, which the host's MediaPlayer must know to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		prefs().edit().putInt("talktime", TALK_TIME).commit();
	}

	android.content.SharedPreferences prefs() {
		return context.getSharedPreferences("fakecall", Context.MODE_PRIVATE);
	}

	<T extends Activity> T ring(Class<T> screen) {
		Intent intent = new Intent(context, screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("myfakename", NAME);
		intent.putExtra("myfakenumber", NUMBER);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controllers.put(controller.get(), controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Takes a finished screen through pause, stop and destroy, as Android does; its timer must stop. */
	void close(Activity screen) {
		controllers.remove(screen).pause().stop().destroy();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		assertTrue(screen.getLocalClassName() + " timer stopped", looper.isIdle());
	}

	@Test
	public void closedCallGivesBackLockScreenWakeLockAudioAndStopsItsTimer() {
		KeyguardManager.KeyguardLock keyguard = context.getSystemService(KeyguardManager.class).newKeyguardLock("test");
		AudioManager audio = context.getSystemService(AudioManager.class);
		for (Class<? extends Activity> type : screens()) {
			String name = type.getSimpleName();
			Activity screen = ring(type);
			assertFalse(name, shadowOf(keyguard).isEnabled());
			answer(screen);
			endCall(screen);
			close(screen);
			assertTrue(name, shadowOf(keyguard).isEnabled());
			assertFalse(name, ShadowPowerManager.getLatestWakeLock().isHeld());
			assertEquals(name, AudioManager.MODE_NORMAL, audio.getMode());
			assertFalse(name, audio.isSpeakerphoneOn());
		}
	}

	/** Back silences the ring; a decline after it still closes the screen. */
	@Test
	public void declineAfterBackCloses() {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = ring(type);
			// As on a device, the ring player throws if it is used after its release.
			shadowOf((MediaPlayer) ReflectionHelpers.getField(screen, "mp"))
					.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			screen.onBackPressed();
			decline(screen);
			assertTrue(type.getSimpleName(), screen.isFinishing());
		}
	}

	/** With no talk time kept the call lasts 15 s; a talk time over a minute is kept to. */
	@Test
	public void talkTimeIs15sUnlessSetAndMayPassAMinute() {
		for (Class<? extends Activity> type : screens()) {
			prefs().edit().remove("talktime").commit();
			assertTalksFor(type, "00:15");
			prefs().edit().putInt("talktime", 61).commit();
			assertTalksFor(type, "01:01");
		}
	}

	private void assertTalksFor(Class<? extends Activity> type, String shown) {
		Activity screen = ring(type);
		answer(screen);
		talkUntilClosed(screen);
		assertEquals(type.getSimpleName(), shown, text(screen, R.id.timer));
		close(screen);
	}

	/** Steps the self-reposting call timer until the screen closes or two minutes of talk pass. */
	static void talkUntilClosed(Activity screen) {
		for (int i = 0; i < 1200 && !screen.isFinishing(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** The answered call's timer runs and closes the screen when it shows the talk time. */
	static void assertTalksUntilTheTalkTime(Activity screen) {
		assertTrue(screen.findViewById(R.id.timer).isShown());
		assertFalse(screen.isFinishing());
		talkUntilClosed(screen);
		assertTrue(screen.isFinishing());
		assertEquals("00:0" + TALK_TIME, text(screen, R.id.timer));
	}

	static String text(Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	/** Lets the 50 s ring window run out. */
	static void ringOut() {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(51));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
	}

	/** Sends one touch event to the view at a raw screen point. */
	static boolean touch(View view, int action, float rawX, float rawY) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
		// The view sees its own coordinates; getRawX and getRawY keep the screen point.
		event.offsetLocation(-at[0], -at[1]);
		boolean handled = view.dispatchTouchEvent(event);
		event.recycle();
		return handled;
	}

	static float centerX(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at[0] + view.getWidth() / 2f;
	}

	static float centerY(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at[1] + view.getHeight() / 2f;
	}

	/** A tap or press-release at the view's centre. */
	static void pressAndRelease(View view) {
		touch(view, MotionEvent.ACTION_DOWN, centerX(view), centerY(view));
		touch(view, MotionEvent.ACTION_UP, centerX(view), centerY(view));
	}
}
