/*
 * Tests four incoming-call screens through the helpers that CallScreenTest provides: SonyActivity,
 * SonyL36Activity, Android22Activity and Android23Activity. This class supplies the list of
 * screens and each screen's answer, decline and end-call gesture, and the gestures choose their
 * view ids by whether the screen is one of the two Sony screens. The checks cover the caller text,
 * the answered-state layout, the speakerphone and its icon, and the missed-call notification after
 * ringing out. They also cover call-log inserts that depend on WRITE_CALL_LOG, ringtone and
 * vibration under each ringer mode, and the caller photo. The ringtone state is read from each
 * screen's "mp" field by reflection.
 */
package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The overrides below let this class's grouped tests loop over all four screens with each screen's
 * own controls.
 */
public class SonyAndroidScreensTest extends CallScreenTest {

	// One answer test per screen: started as DBHelper starts it, answered with its own gesture.

	@Test
	public void sonyAnswersOnReleaseAndTalksUntilTheTalkTime() {
		SonyActivity screen = ring(SonyActivity.class);
		assertCaller(screen, R.id.nameTV, R.id.numberTV);

		// The Sony answer control is driven with a press and a release, not a click. The checks
		// then confirm the switch from the ringing layout to the in-call layout.
		pressAndRelease(screen.findViewById(R.id.sony_answer));

		assertEquals(View.VISIBLE, visibility(screen, R.id.sony_endcall_layout));
		assertEquals(View.VISIBLE, visibility(screen, R.id.timer));
		assertEquals(View.GONE, visibility(screen, R.id.sony_answer_layout));
		assertEquals(View.GONE, visibility(screen, R.id.incomingTV));
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void sonyL36AnswersOnReleaseAndTalksUntilTheTalkTime() {
		SonyL36Activity screen = ring(SonyL36Activity.class);
		assertCaller(screen, R.id.nameTV, R.id.numberTV);

		pressAndRelease(screen.findViewById(R.id.sony_answer));

		assertEquals(View.VISIBLE, visibility(screen, R.id.sony_endcall_layout));
		assertEquals(View.VISIBLE, visibility(screen, R.id.timer));
		// Unlike SonyActivity, the L36 screen also shows its more menu and hides its handle once
		// answered.
		assertEquals(View.VISIBLE, visibility(screen, R.id.sony_menu_more));
		assertEquals(View.GONE, visibility(screen, R.id.sony_handle));
		assertEquals(View.GONE, visibility(screen, R.id.incomingTV));
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void android22AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Android22Activity screen = ring(Android22Activity.class);
		// The Android screens show the caller in two pairs of views, and each pair must carry the
		// same name and number.
		assertCaller(screen, R.id.chosenfakename, R.id.chosenfakenumber);
		assertCaller(screen, R.id.chosenfakename1, R.id.chosenfakenumber1);

		pressAndRelease(screen.findViewById(R.id.answercall));

		assertEquals(View.VISIBLE, visibility(screen, R.id.AnswerParentLayout));
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void android23AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Android23Activity screen = ring(Android23Activity.class);
		assertCaller(screen, R.id.chosenfakename, R.id.chosenfakenumber);
		assertCaller(screen, R.id.chosenfakename1, R.id.chosenfakenumber1);

		pressAndRelease(screen.findViewById(R.id.answercall));

		assertEquals(View.VISIBLE, visibility(screen, R.id.AnswerParentLayout));
		assertTalksUntilTheTalkTime(screen);
	}

	// Grouped tests.

	@Test
	public void declineClosesTheCall() {
		// Each screen is rung fresh and declined. The class name in the failure message tells
		// which screen stayed open.
		for (Class<? extends Activity> type : screens()) {
			Activity screen = ring(type);
			assertFalse(screen.isFinishing());
			decline(screen);
			assertTrue(type.getSimpleName(), screen.isFinishing());
		}
	}

	// An answered call's timer reposts itself at once, so ring() (which idles) must not follow an
	// answer: these tests ring every screen first and answer afterwards.

	@Test
	public void speakerControlTogglesSpeakerphoneAndItsIcon() {
		SonyActivity sony = ring(SonyActivity.class);
		SonyL36Activity l36 = ring(SonyL36Activity.class);
		Android22Activity a22 = ring(Android22Activity.class);
		Android23Activity a23 = ring(Android23Activity.class);

		// Each screen is answered right before its own speaker check, after all four have been
		// rung.
		pressAndRelease(sony.findViewById(R.id.sony_answer));
		assertSpeakerToggles(sony, R.id.sony_speaker_off, false, R.drawable.sony_on, R.drawable.sony_off);
		pressAndRelease(l36.findViewById(R.id.sony_answer));
		// Only the L36 screen draws its speaker icon as the image source. The other three set it
		// as the background.
		assertSpeakerToggles(l36, R.id.sony_speaker_off, true,
				R.drawable.sony_l36h_speaker_on, R.drawable.sony_l36h_speaker_off);
		pressAndRelease(a22.findViewById(R.id.answercall));
		assertSpeakerToggles(a22, R.id.speakerimage, false,
				R.drawable.gs3_call_btn_focus_switch_on, R.drawable.gs3_call_btn_focus_switch_off);
		pressAndRelease(a23.findViewById(R.id.answercall));
		assertSpeakerToggles(a23, R.id.speakerimage, false,
				R.drawable.gs3_call_btn_focus_switch_on, R.drawable.gs3_call_btn_focus_switch_off);
	}

	@Test
	public void endCallClosesTheAnsweredCall() {
		SonyActivity sony = ring(SonyActivity.class);
		SonyL36Activity l36 = ring(SonyL36Activity.class);
		Android22Activity a22 = ring(Android22Activity.class);
		Android23Activity a23 = ring(Android23Activity.class);

		// Screens are answered and ended one at a time. The local class name identifies a screen
		// that did not finish.
		for (Activity screen : Arrays.asList(sony, l36, a22, a23)) {
			answer(screen);
			assertFalse(screen.isFinishing());
			endCall(screen);
			assertTrue(screen.getLocalClassName(), screen.isFinishing());
		}
	}

	@Test
	public void unansweredCallClosesAfterFiftySecondsWithAMissedCallNotification() {
		// Each check clears all notifications first, so exactly one posted notification must
		// belong to that screen.
		assertRingsOutAsMissedCall(SonyActivity.class);
		assertRingsOutAsMissedCall(SonyL36Activity.class);
		assertRingsOutAsMissedCall(Android22Activity.class);
		assertRingsOutAsMissedCall(Android23Activity.class);
	}

	@Test
	public void callLogRowIsInsertedOnlyWithWriteCallLog() {
		// The shadow resolver records every insert, so the counts below are the rows the screens
		// themselves inserted.
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		ring(SonyActivity.class);
		// Without the permission, ringing must leave the call log untouched.
		assertEquals(0, resolver.getInsertStatements().size());

		// Once the permission is granted, each of the four screens must insert exactly one
		// call-log row with the caller's number.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
		ring(SonyActivity.class);
		ring(SonyL36Activity.class);
		ring(Android22Activity.class);
		ring(Android23Activity.class);
		List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		assertEquals(4, inserts.size());
		for (ShadowContentResolver.InsertStatement insert : inserts) {
			assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
			ContentValues row = insert.getContentValues();
			assertEquals(NUMBER, row.getAsString(CallLog.Calls.NUMBER));
		}
	}

	@Test
	public void chosenRingtonePlays() {
		Uri tone = Uri.parse("content://media/external/audio/media/7");
		// Robolectric's shadow player only plays a data source it has media info for. The info
		// here gives a 30000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		// The "audiouri" preference selects the tone, and assertRings checks that each screen's
		// player uses that exact source.
		prefs().edit().putString("audiouri", tone.toString()).commit();

		assertRings(ring(SonyActivity.class), tone);
		assertRings(ring(SonyL36Activity.class), tone);
		assertRings(ring(Android22Activity.class), tone);
		assertRings(ring(Android23Activity.class), tone);
	}

	@Test
	public void ringerModeAndVibrateModeDecideRingingAndVibration() {
		// This test sets no "audiouri", so normal mode is expected to play the system default
		// ringtone.
		Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// ringIn cancels this vibrator before each ring, so isVibrating reflects only the screen
		// just started.
		Vibrator vibrator = context.getSystemService(Vibrator.class);

		// Normal mode rings the default tone and vibrates.
		assertRings(ringIn(AudioManager.RINGER_MODE_NORMAL, Android23Activity.class), defaultTone);
		assertTrue(shadowOf(vibrator).isVibrating());

		// Vibrate mode only vibrates.
		assertSilent(ringIn(AudioManager.RINGER_MODE_VIBRATE, SonyL36Activity.class));
		assertTrue(shadowOf(vibrator).isVibrating());

		// Silent mode does neither.
		assertSilent(ringIn(AudioManager.RINGER_MODE_SILENT, Android22Activity.class));
		assertFalse(shadowOf(vibrator).isVibrating());

		// vibratemode OFF keeps the ringtone but not the vibration.
		prefs().edit().putString("vibratemode", "OFF").commit();
		assertRings(ringIn(AudioManager.RINGER_MODE_NORMAL, SonyActivity.class), defaultTone);
		assertFalse(shadowOf(vibrator).isVibrating());
		// and in vibrate mode it leaves the phone still.
		assertSilent(ringIn(AudioManager.RINGER_MODE_VIBRATE, Android23Activity.class));
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void photoIsShownWhenImageUriIsSet() {
		// An android.resource address made of the package name and a drawable id points the
		// screens at an image bundled with the app.
		prefs().edit().putString("imageuri", "android.resource://" + context.getPackageName()
				+ "/" + R.drawable.lg_g2_picture_unknown).commit();

		SonyActivity sony = ring(SonyActivity.class);
		assertNotNull(((ImageView) sony.findViewById(R.id.photoIV)).getDrawable());

		SonyL36Activity l36 = ring(SonyL36Activity.class);
		// With a photo set, the L36 screen shows the photo view in place of its no-picture view.
		assertEquals(View.VISIBLE, visibility(l36, R.id.photoIV));
		assertEquals(View.GONE, visibility(l36, R.id.sony_no_pic));
		assertNotNull(((ImageView) l36.findViewById(R.id.photoIV)).getDrawable());

		Android22Activity a22 = ring(Android22Activity.class);
		assertNotNull(((ImageView) a22.findViewById(R.id.callimageview)).getDrawable());
		assertNotNull(((ImageView) a22.findViewById(R.id.callimageview1)).getDrawable());
	}

	// Helpers.

	@Override
	List<Class<? extends Activity>> screens() {
		// The grouped tests follow this order when they loop.
		return Arrays.asList(SonyActivity.class, SonyL36Activity.class, Android22Activity.class, Android23Activity.class);
	}

	private static boolean sony(Activity screen) {
		// The two Sony screens share the sony_* control ids. The Android screens use answercall,
		// rejectcall and EndCallLayout.
		return screen instanceof SonyActivity || screen instanceof SonyL36Activity;
	}

	@Override
	void answer(Activity screen) {
		pressAndRelease(screen.findViewById(sony(screen) ? R.id.sony_answer : R.id.answercall));
	}

	@Override
	void decline(Activity screen) {
		pressAndRelease(screen.findViewById(sony(screen) ? R.id.sony_decline : R.id.rejectcall));
	}

	@Override
	void endCall(Activity screen) {
		// Ending a call is a plain click on the end control, unlike answering and declining, which
		// use a press and a release.
		screen.findViewById(sony(screen) ? R.id.sony_endcall : R.id.EndCallLayout).performClick();
	}

	private static int visibility(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	private static void assertCaller(Activity screen, int nameId, int numberId) {
		assertEquals(NAME, text(screen, nameId));
		assertEquals(NUMBER, text(screen, numberId));
	}

	/** Taps the speaker control twice; the icon is the view's image (src) or its background. */
	private static void assertSpeakerToggles(Activity screen, int iconId, boolean iconIsSrc, int onIcon, int offIcon) {
		AudioManager audio = screen.getSystemService(AudioManager.class);
		ImageView icon = screen.findViewById(iconId);
		View speaker = screen.findViewById(R.id.SpeakerLayout);
		// The speakerphone must be off right after answering, so the first click is known to turn
		// it on.
		assertFalse(audio.isSpeakerphoneOn());

		speaker.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		// Each click must flip both the AudioManager state and the icon. The icon is compared by
		// the drawable resource it was loaded from.
		assertEquals(onIcon, resourceOf(iconIsSrc ? icon.getDrawable() : icon.getBackground()));

		speaker.performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(offIcon, resourceOf(iconIsSrc ? icon.getDrawable() : icon.getBackground()));
	}

	private static int resourceOf(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private <T extends Activity> void assertRingsOutAsMissedCall(Class<T> screenClass) {
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		// Notifications left from earlier screens are cleared, so the count of 1 below belongs
		// only to this call.
		notifications.cancelAll();
		T screen = ring(screenClass);
		ringOut();
		assertTrue(screen.isFinishing());
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Missed call", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		// The missed-call text is the caller's name and number joined by one space.
		assertEquals(NAME + " " + NUMBER, posted.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	private <T extends Activity> T ringIn(int ringerMode, Class<T> screenClass) {
		// The ringer mode is set before the screen starts, since the ring check reads the mode at
		// that point. The vibrator is then stopped to clear any earlier screen's vibration.
		context.getSystemService(AudioManager.class).setRingerMode(ringerMode);
		context.getSystemService(Vibrator.class).cancel();
		return ring(screenClass);
	}

	private static MediaPlayer ringtone(Activity screen) {
		// The player is taken from the screen's field "mp" by reflection, so renaming that field
		// breaks these checks.
		return ReflectionHelpers.getField(screen, "mp");
	}

	private void assertRings(Activity screen, Uri tone) {
		MediaPlayer ringtone = ringtone(screen);
		assertTrue(ringtone.isPlaying());
		// The source is compared in the same DataSource form that chosenRingtonePlays registered
		// with the shadow player.
		assertEquals(DataSource.toDataSource(context, tone), shadowOf(ringtone).getDataSource());
	}

	private static void assertSilent(Activity screen) {
		// A silent screen still has its player, but the player is not playing.
		assertFalse(ringtone(screen).isPlaying());
	}
}
