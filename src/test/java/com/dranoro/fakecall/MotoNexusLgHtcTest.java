/*
 * Runs the shared CallScreenTest checks on four screens and adds tests of their own. MotoGX and
 * GoogleNexus are answered or declined by dragging the handle onto a target; LGG2 and Htc by a
 * press and release on a button. Every MediaPlayer the screens create is collected, so the tests
 * can find the one that is playing. Other tests cover the missed-call notice, the call log insert,
 * the choice of tone and vibration, the caller photo and speakerphone.
 */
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
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MotoGX and GoogleNexus (drag screens sharing activity_moto_gx), LGG2 and Htc (touch release). */
public class MotoNexusLgHtcTest extends CallScreenTest {
	/**
	 * declineClosesAndSilencesTheRing relies on this order: index 0 is a drag screen, and indexes
	 * 1 to 3 go through decline().
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
			MotoGXActivity.class, GoogleNexusActivity.class, LGG2Activity.class, HtcActivity.class);

	private final List<MediaPlayer> players = new ArrayList<>();
	private AudioManager audio;
	private Vibrator vibrator;

	@Before
	public void setUp() {
		// JUnit runs the superclass @Before first, so the default ringtone is already known when
		// players start being collected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		audio = context.getSystemService(AudioManager.class);
		vibrator = context.getSystemService(Vibrator.class);
	}

	@Test
	public void motoGxAnswersByDragAndTalksUntilTheTalkTime() {
		answerByDragAndTalk(ring(MotoGXActivity.class));
	}

	@Test
	public void googleNexusAnswersByDragAndTalksUntilTheTalkTime() {
		answerByDragAndTalk(ring(GoogleNexusActivity.class));
	}

	private static void answerByDragAndTalk(Activity screen) {
		assertEquals(NAME, text(screen, R.id.fakename));
		assertEquals(NUMBER, text(screen, R.id.fakenumber));

		grab(screen);
		// A move over the answer target swaps the call icon for the hover image.
		handleAt(screen, R.id.AnswerParentLayout, MotionEvent.ACTION_MOVE);
		assertEquals(View.GONE, screen.findViewById(R.id.callimageview).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.AnswerbtnHover).getVisibility());
		// Releasing over the target answers the call.
		handleAt(screen, R.id.AnswerParentLayout, MotionEvent.ACTION_UP);

		assertEquals(View.GONE, screen.findViewById(R.id.CallLayout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_receive_linear).getVisibility());
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void lgG2AnswersByTouchAndTalksUntilTheTalkTime() {
		LGG2Activity screen = ring(LGG2Activity.class);
		assertEquals(NAME, text(screen, R.id.nameTV));
		assertEquals(NUMBER, text(screen, R.id.numberTV));

		// LGG2 answers on the touch release over answerCall.
		pressAndRelease(screen.findViewById(R.id.answerCall));

		assertEquals(View.GONE, screen.findViewById(R.id.receive_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_receive_linear).getVisibility());
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void htcAnswersByTouchAndTalksUntilTheTalkTime() {
		HtcActivity screen = ring(HtcActivity.class);
		assertEquals(NAME, text(screen, R.id.nameTV));
		assertEquals(NUMBER, text(screen, R.id.numberTV));

		pressAndRelease(screen.findViewById(R.id.wait_answer));

		for (int id : new int[] {R.id.wait_answer, R.id.wait_endcall, R.id.incoming_call_text}) {
			assertEquals(View.GONE, screen.findViewById(id).getVisibility());
		}
		for (int id : new int[] {R.id.mute_layout, R.id.board, R.id.people, R.id.end_call}) {
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		}
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void declineClosesAndSilencesTheRing() {
		List<Activity> screens = ringAll();
		// MotoGX, stepped by hand so the hover image and the END CALL label can be checked before
		// the release.
		grab(screens.get(0));
		handleAt(screens.get(0), R.id.DeclineParentLayout, MotionEvent.ACTION_MOVE);
		assertEquals(View.VISIBLE, screens.get(0).findViewById(R.id.DeclineHover).getVisibility());
		assertEquals("END CALL", text(screens.get(0), R.id.idincomingTV));
		handleAt(screens.get(0), R.id.DeclineParentLayout, MotionEvent.ACTION_UP);
		for (Activity screen : screens.subList(1, 4)) {
			decline(screen);
		}

		for (Activity screen : screens) {
			assertTrue(screen.getLocalClassName(), screen.isFinishing());
		}
		// After all four declines, no collected player is playing and the vibrator is idle.
		assertNull(playing());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void speakerTogglesAndEndCallClosesTheAnsweredCall() {
		List<Activity> screens = ringAll();
		// All four are answered first, so all are in a call at the same time.
		for (Activity screen : screens) {
			answer(screen);
		}

		for (Activity screen : screens) {
			View speaker = screen.findViewById(R.id.SpeakerLayout);
			// Each screen must start with the speaker off; the reset after each end call makes
			// this hold for the next screen.
			assertFalse(audio.isSpeakerphoneOn());
			speaker.performClick();
			assertTrue(audio.isSpeakerphoneOn());
			assertSpeakerIcon(screen, true);
			speaker.performClick();
			assertFalse(audio.isSpeakerphoneOn());
			assertSpeakerIcon(screen, false);

			endCall(screen);
			assertTrue(screen.getLocalClassName(), screen.isFinishing());
			audio.setSpeakerphoneOn(false); // ending the call turns speakerphone back on
		}
	}

	private static void assertSpeakerIcon(Activity screen, boolean on) {
		View speaker = screen.findViewById(R.id.SpeakerLayout);
		// Each screen shows the speaker state its own way: LGG2 by the background, Htc by the
		// image drawable, and the drag screens by the visibility of button_40_speak.
		if (screen instanceof LGG2Activity) {
			assertEquals(on ? R.drawable.lg_g2_message_pressed : R.drawable.lg_g2_message,
					shadowOf(speaker.getBackground()).getCreatedFromResId());
		} else if (screen instanceof HtcActivity) {
			assertEquals(on ? R.drawable.speaker_on_on : R.drawable.speaker_on_disable_htc,
					shadowOf(((ImageView) speaker).getDrawable()).getCreatedFromResId());
		} else {
			assertEquals(on ? View.VISIBLE : View.GONE,
					screen.findViewById(R.id.button_40_speak).getVisibility());
		}
	}

	@Test
	public void unansweredCallClosesAfterFiftySecondsWithMissedCallNotice() {
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		for (Class<? extends Activity> type : SCREENS) {
			// Cleared so that notification 0 is the one this screen posts.
			notifications.cancelAll();
			Activity screen = ring(type);
			ringOut();
			assertTrue(type.getSimpleName(), screen.isFinishing());
			Notification missed = shadowOf(notifications).getNotification(0);
			assertEquals("Missed call", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// The text is the name and the number joined by a space, "Alice 5551234".
			assertEquals(NAME + " " + NUMBER, missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
	}

	@Test
	public void callLogRowIsInsertedWhenPermitted() {
		// With WRITE_CALL_LOG granted, each ring must add exactly one call log row, counted from
		// the inserts made before it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
		for (Class<? extends Activity> type : SCREENS) {
			ShadowContentResolver resolver = shadowOf(context.getContentResolver());
			int before = resolver.getInsertStatements().size();
			ring(type);
			List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
			assertEquals(type.getSimpleName(), before + 1, inserts.size());
			ShadowContentResolver.InsertStatement row = inserts.get(before);
			assertEquals(CallLog.Calls.CONTENT_URI, row.getUri());
			assertEquals(NUMBER, row.getContentValues().getAsString(CallLog.Calls.NUMBER));
		}
	}

	@Test
	public void normalModeRingsTheChosenToneAndVibrates() {
		Uri tone = Uri.parse("content://media/external/audio/media/7");
		DataSource chosen = DataSource.toDataSource(context, tone);
		ShadowMediaPlayer.addMediaInfo(chosen, new ShadowMediaPlayer.MediaInfo(20000, 0));
		// With the ringer in its default mode and vibratemode unset, the chosen tone plays and the
		// phone vibrates.
		prefs().edit().putString("audiouri", tone.toString()).commit();
		for (Class<? extends Activity> type : SCREENS) {
			assertRings(type, chosen, true);
		}
	}

	@Test
	public void ringerModeAndVibrateSettingDecideRingAndVibration() {
		DataSource defaultTone = DataSource.toDataSource(context,
				android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE));
		for (Class<? extends Activity> type : SCREENS) {
			// Three cases per screen: vibrate mode with no setting vibrates silently, silent mode
			// does neither, and normal mode with vibratemode OFF rings the default tone without
			// vibrating.
			prefs().edit().remove("vibratemode").commit();
			audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			assertRings(type, null, true);
			audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			assertRings(type, null, false);
			prefs().edit().putString("vibratemode", "OFF").commit();
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			assertRings(type, defaultTone, false);
		}
	}

	/** Rings the screen; tone is the data source that must play (null: nothing plays). */
	private void assertRings(Class<? extends Activity> type, DataSource tone, boolean vibrates) {
		// Clearing limits playing() to players from this ring, and cancel stops any earlier
		// vibration from counting.
		players.clear();
		vibrator.cancel();
		ring(type);
		String what = type.getSimpleName() + " ringer mode " + audio.getRingerMode();
		MediaPlayer ringing = playing();
		assertEquals(what, tone, ringing == null ? null : shadowOf(ringing).getDataSource());
		assertEquals(what, vibrates, shadowOf(vibrator).isVibrating());
	}

	@Test
	public void photoIsShownWhenImageUriIsSet() {
		// An android.resource URI to a drawable, so the shown image reports that resource id.
		Uri photo = Uri.parse("android.resource://com.dranoro.fakecall/" + R.drawable.samsung5360_head);
		prefs().edit().putString("imageuri", photo.toString()).commit();
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = ring(type);
			ImageView image = screen.findViewById(
					type == MotoGXActivity.class || type == GoogleNexusActivity.class ? R.id.userimg : R.id.photoIV);
			assertEquals(type.getSimpleName(), R.drawable.samsung5360_head,
					shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	@Override
	List<Class<? extends Activity>> screens() {
		return SCREENS;
	}

	@Override
	void answer(Activity screen) {
		if (screen instanceof LGG2Activity) {
			pressAndRelease(screen.findViewById(R.id.answerCall));
		} else if (screen instanceof HtcActivity) {
			pressAndRelease(screen.findViewById(R.id.wait_answer));
		} else {
			drag(screen, R.id.AnswerParentLayout);
		}
	}

	@Override
	void decline(Activity screen) {
		if (screen instanceof LGG2Activity) {
			pressAndRelease(screen.findViewById(R.id.endcall_layout));
		} else if (screen instanceof HtcActivity) {
			pressAndRelease(screen.findViewById(R.id.wait_endcall));
		} else {
			drag(screen, R.id.DeclineParentLayout);
		}
	}

	@Override
	void endCall(Activity screen) {
		// Htc ends through end_call; the other three through EndCallLayout.
		screen.findViewById(screen instanceof HtcActivity ? R.id.end_call : R.id.EndCallLayout).performClick();
	}

	private List<Activity> ringAll() {
		List<Activity> screens = new ArrayList<>();
		for (Class<? extends Activity> type : SCREENS) {
			screens.add(ring(type));
		}
		return screens;
	}

	/** The player created since the last clear that is playing, or null. */
	private MediaPlayer playing() {
		MediaPlayer found = null;
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				// Fails if more than one player is in the STARTED state.
				assertNull("two players playing", found);
				found = player;
			}
		}
		return found;
	}

	/** Puts a finger on the drag handle. */
	private static void grab(Activity screen) {
		View handle = screen.findViewById(R.id.animatedimageview);
		touch(handle, MotionEvent.ACTION_DOWN, centerX(handle), centerY(handle));
	}

	/** Sends the held handle's move or release at the centre of a target. */
	private static void handleAt(Activity screen, int targetId, int action) {
		View target = screen.findViewById(targetId);
		// The event goes to the handle but carries the target's centre as its raw point, as a
		// finger dragged there would.
		touch(screen.findViewById(R.id.animatedimageview), action, centerX(target), centerY(target));
	}

	/** Drags the handle and lets go over a target. */
	private static void drag(Activity screen, int targetId) {
		grab(screen);
		// Down then up with no move in between; the release point alone decides answer or decline.
		handleAt(screen, targetId, MotionEvent.ACTION_UP);
	}
}
