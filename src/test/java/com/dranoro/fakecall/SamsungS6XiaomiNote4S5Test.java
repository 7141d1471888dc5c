package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SamsungS6, Xiaomi, Note4 and SamsungS5 call screens. */
public class SamsungS6XiaomiNote4S5Test extends CallScreenTest {
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
			SamsungS6Activity.class, XiaomiActivity.class, Note4Activity.class, SamsungS5Activity.class);

	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void watchPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void samsungS6AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Activity s = ringAndShowCaller(SamsungS6Activity.class, R.id.chosenfakename, R.id.chosenfakenumber);
		assertAnswerSwaps(s, R.id.CallParentLayout, R.id.AnswerParentLayout);
		assertEquals(NAME, text(s, R.id.chosenfakename1));
		assertEquals(NUMBER, text(s, R.id.chosenfakenumber1));
		assertTalksUntilTheTalkTime(s);
	}

	@Test
	public void xiaomiAnswersOnReleaseAndTalksUntilTheTalkTime() {
		Activity s = ringAndShowCaller(XiaomiActivity.class, R.id.nameTV, R.id.numberTV);
		assertAnswerSwaps(s, R.id.receive, R.id.AnswerLayout);
		assertFalse(s.findViewById(R.id.reject).isShown());
		assertTalksUntilTheTalkTime(s);
	}

	@Test
	public void note4AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Activity s = ringAndShowCaller(Note4Activity.class, R.id.chosenfakename, R.id.chosenfakenumber);
		assertAnswerSwaps(s, R.id.CallLayout, R.id.AnswerLayout);
		assertTalksUntilTheTalkTime(s);
	}

	@Test
	public void samsungS5AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Activity s = ringAndShowCaller(SamsungS5Activity.class, R.id.chosenfakename, R.id.chosenfakenumber);
		assertAnswerSwaps(s, R.id.CallLayout, R.id.AnswerLayout);
		assertTalksUntilTheTalkTime(s);
	}

	@Test
	public void declineClosesTheRingingScreen() {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity s = ring(screen);
			decline(s);
			assertTrue(screen.getSimpleName(), s.isFinishing());
		}
	}

	// An answered call's timer reposts itself at once and the main looper must not idle after
	// that, so these two tests ring every screen first and answer afterwards.
	@Test
	public void speakerControlTogglesSpeakerphoneAndItsIcon() {
		List<Activity> calls = ringAllAndAnswer();
		AudioManager audio = context.getSystemService(AudioManager.class);
		int[] offIcons = {R.drawable.s6_speak, 0, R.drawable.note_spearker, R.drawable.note_spearker};
		for (int i = 0; i < calls.size(); i++) {
			Activity s = calls.get(i);
			View speaker = s.findViewById(R.id.SpeakerLayout);
			assertFalse(audio.isSpeakerphoneOn());
			assertIcon(s, offIcons[i]);
			click(speaker);
			assertTrue(audio.isSpeakerphoneOn());
			assertIcon(s, offIcons[i] == 0 ? 0 : R.drawable.s6_speak_on);
			click(speaker);
			assertFalse(audio.isSpeakerphoneOn());
			assertIcon(s, offIcons[i]);
		}
	}

	@Test
	public void endCallClosesTheAnsweredCall() {
		for (Activity s : ringAllAndAnswer()) {
			endCall(s);
			assertTrue(s.getClass().getSimpleName(), s.isFinishing());
		}
	}

	@Test
	public void unansweredFor50sClosesAndPostsMissedCall() {
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		for (Class<? extends Activity> screen : SCREENS) {
			Activity s = ring(screen);
			ringOut();
			assertTrue(screen.getSimpleName(), s.isFinishing());
			Notification missed = shadowOf(notifications).getNotification(0);
			assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(NAME + " " + NUMBER, missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			notifications.cancelAll();
		}
	}

	@Test
	public void callLogRowIsInsertedOnlyWithWriteCallLog() {
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		for (Class<? extends Activity> screen : SCREENS) {
			ring(screen);
		}
		assertTrue(resolver.getInsertStatements().isEmpty());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
		for (int i = 0; i < SCREENS.size(); i++) {
			ring(SCREENS.get(i));
			List<ShadowContentResolver.InsertStatement> rows = resolver.getInsertStatements();
			assertEquals(SCREENS.get(i).getSimpleName(), i + 1, rows.size());
			assertEquals(CallLog.Calls.CONTENT_URI, rows.get(i).getUri());
			assertEquals(NUMBER, rows.get(i).getContentValues().getAsString(CallLog.Calls.NUMBER));
		}
	}

	@Test
	public void normalModeRingsTheChosenOrDefaultToneAndVibratesUnlessTurnedOff() {
		Uri chosen = Uri.parse("content://media/external/audio/media/7");
		DataSource chosenSource = DataSource.toDataSource(context, chosen);
		ShadowMediaPlayer.addMediaInfo(chosenSource, new ShadowMediaPlayer.MediaInfo(30000, 0));
		DataSource defaultSource = DataSource.toDataSource(context,
				android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE));
		for (Class<? extends Activity> screen : SCREENS) {
			String name = screen.getSimpleName();
			prefs().edit().remove("audiouri").remove("vibratemode").commit();
			assertEquals(name, defaultSource, ringAndListen(screen, AudioManager.RINGER_MODE_NORMAL));
			assertTrue(name, vibrating());

			prefs().edit().putString("audiouri", chosen.toString()).putString("vibratemode", "OFF").commit();
			assertEquals(name, chosenSource, ringAndListen(screen, AudioManager.RINGER_MODE_NORMAL));
			assertFalse(name, vibrating());
		}
	}

	@Test
	public void vibrateModeOnlyVibratesAndSilentModeDoesNeither() {
		for (Class<? extends Activity> screen : SCREENS) {
			String name = screen.getSimpleName();
			assertNull(name, ringAndListen(screen, AudioManager.RINGER_MODE_VIBRATE));
			assertTrue(name, vibrating());
			assertNull(name, ringAndListen(screen, AudioManager.RINGER_MODE_SILENT));
			assertFalse(name, vibrating());
		}
	}

	@Test
	public void photoIsShownOnlyWhenImageUriIsSet() {
		String photo = "android.resource://com.dranoro.fakecall/" + R.drawable.picture_unknown_44;
		for (Class<? extends Activity> screen : SCREENS) {
			prefs().edit().remove("imageuri").commit();
			assertFalse(screen.getSimpleName(), photoShown(ring(screen)));
			prefs().edit().putString("imageuri", photo).commit();
			assertTrue(screen.getSimpleName(), photoShown(ring(screen)));
		}
	}

	private Activity ringAndShowCaller(Class<? extends Activity> screen, int nameId, int numberId) {
		Activity s = ring(screen);
		assertEquals(NAME, text(s, nameId));
		assertEquals(NUMBER, text(s, numberId));
		return s;
	}

	/** Answers with a touch release on the answer target; the ringing view goes, the call view shows. */
	private void assertAnswerSwaps(Activity s, int ringingId, int inCallId) {
		assertTrue(s.findViewById(ringingId).isShown());
		assertFalse(s.findViewById(inCallId).isShown());
		answer(s);
		assertFalse(s.findViewById(ringingId).isShown());
		assertTrue(s.findViewById(inCallId).isShown());
	}

	private List<Activity> ringAllAndAnswer() {
		List<Activity> calls = new ArrayList<>();
		for (Class<? extends Activity> screen : SCREENS) {
			calls.add(ring(screen));
		}
		for (Activity s : calls) {
			answer(s);
		}
		return calls;
	}

	@Override
	List<Class<? extends Activity>> screens() {
		return SCREENS;
	}

	@Override
	void answer(Activity s) {
		tap(s, s.findViewById(s instanceof XiaomiActivity ? R.id.receive : R.id.answercall));
	}

	@Override
	void decline(Activity s) {
		tap(s, s.findViewById(s instanceof XiaomiActivity ? R.id.reject : R.id.rejectcall));
		shadowOf(Looper.getMainLooper()).idle(); // a click is posted
	}

	@Override
	void endCall(Activity s) {
		click(s.findViewById(s instanceof XiaomiActivity ? R.id.end_call : R.id.EndCallLayout));
	}

	/** Press and release at the target's centre, sent to the window so that whatever is laid out there gets it. */
	private static void tap(Activity s, View target) {
		View window = s.getWindow().getDecorView();
		float x = centerX(target);
		float y = centerY(target);
		touch(window, MotionEvent.ACTION_DOWN, x, y);
		touch(window, MotionEvent.ACTION_UP, x, y);
	}

	/** A click on a shown control, for when the looper may not run to deliver a tap's posted click. */
	private static void click(View control) {
		assertTrue(control.isShown());
		control.performClick();
	}

	private static void assertIcon(Activity s, int drawable) {
		if (drawable != 0) {
			ImageView icon = s.findViewById(R.id.speakerimage);
			assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	/** Rings with the given ringer mode and returns the source of the player it started, if any. */
	private DataSource ringAndListen(Class<? extends Activity> screen, int ringerMode) {
		context.getSystemService(AudioManager.class).setRingerMode(ringerMode);
		players.clear();
		ShadowVibrator.reset();
		ring(screen);
		for (MediaPlayer player : players) {
			if (player.isPlaying()) {
				return shadowOf(player).getDataSource();
			}
		}
		return null;
	}

	private boolean vibrating() {
		return shadowOf(context.getSystemService(Vibrator.class)).isVibrating();
	}

	private static boolean photoShown(Activity s) {
		int photo = s instanceof XiaomiActivity ? R.id.photoIV
				: s instanceof SamsungS6Activity ? R.id.imageView : R.id.imageView1;
		return s.findViewById(photo).isShown();
	}
}
