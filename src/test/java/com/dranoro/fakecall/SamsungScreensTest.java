package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** SamsungS3, Samsung40, Samsung23, Samsung22 and Samsung5360: each answers and declines by a tap. */
public class SamsungScreensTest extends CallScreenTest {

	/** Screen, its answer target and its decline target. */
	private static final Object[][] SCREENS = {
			{SamsungS3Activity.class, R.id.answercall, R.id.rejectcall},
			{Samsung40Activity.class, R.id.ParentLayout, R.id.rejectcall},
			{Samsung23Activity.class, R.id.ParentCallLayout, R.id.RejectParentLayout},
			{Samsung22Activity.class, R.id.answercall, R.id.rejectcall},
			{Samsung5360Activity.class, R.id.ParentLayout, R.id.RejectParentLayout},
	};

	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void recordPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void samsungS3AnswersOnReleaseAndTalksUntilTheTalkTime() {
		SamsungS3Activity screen = ring(SamsungS3Activity.class);
		assertCaller(screen, R.id.chosenfakename, R.id.chosenfakenumber);
		assertFalse(shown(screen, R.id.AnswerParentLayout));

		tap(screen, R.id.answercall);

		assertTrue(shown(screen, R.id.AnswerParentLayout));
		assertFalse(shown(screen, R.id.CallParentLayout));
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void samsung40AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Samsung40Activity screen = ring(Samsung40Activity.class);
		assertCaller(screen, R.id.chosenfakename, R.id.chosenfakenumber);
		assertFalse(shown(screen, R.id.AnswerParentLayout));

		tap(screen, R.id.ParentLayout);

		assertTrue(shown(screen, R.id.AnswerParentLayout));
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void samsung23AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Samsung23Activity screen = ring(Samsung23Activity.class);
		assertCaller(screen, R.id.chosenfakename, R.id.chosenfakenumber);
		assertFalse(shown(screen, R.id.AnswerParentLayout));

		tap(screen, R.id.ParentCallLayout);

		assertTrue(shown(screen, R.id.AnswerParentLayout));
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void samsung22AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Samsung22Activity screen = ring(Samsung22Activity.class);
		assertCaller(screen, R.id.chosenfakename, R.id.chosenfakenumber);
		assertFalse(shown(screen, R.id.AnswerParentLayout));

		tap(screen, R.id.answercall);

		assertTrue(shown(screen, R.id.AnswerParentLayout));
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void samsung5360AnswersOnReleaseAndTalksUntilTheTalkTime() {
		Samsung5360Activity screen = ring(Samsung5360Activity.class);
		assertCaller(screen, R.id.nameTV, R.id.numberTV);
		assertFalse(shown(screen, R.id.AnswerParentLayout));
		assertFalse(shown(screen, R.id.samsung_240));
		assertFalse(shown(screen, R.id.timer));

		tap(screen, R.id.ParentLayout);

		assertTrue(shown(screen, R.id.AnswerParentLayout));
		assertTrue(shown(screen, R.id.samsung_240));
		assertTrue(shown(screen, R.id.timer));
		assertFalse(shown(screen, R.id.CallLayout));
		assertFalse(shown(screen, R.id.incomingTV));
		assertTalksUntilTheTalkTime(screen);
	}

	@Test
	public void declineClosesTheScreen() {
		for (Object[] s : SCREENS) {
			Activity screen = ring(screenClass(s));
			decline(screen);
			assertTrue(screen.getLocalClassName(), screen.isFinishing());
		}
	}

	@Test
	public void speakerTogglesSpeakerphoneAndItsIcon() {
		// Answering starts a timer that reposts itself at once, so every screen rings first.
		List<Activity> screens = ringAll();
		AudioManager audio = context.getSystemService(AudioManager.class);
		for (int i = 0; i < screens.size(); i++) {
			Activity screen = screens.get(i);
			answer(screen);
			View speaker = screen.findViewById(R.id.SpeakerLayout);
			assertTrue(shown(screen, R.id.SpeakerLayout));
			assertFalse(audio.isSpeakerphoneOn());

			speaker.performClick();
			assertTrue(audio.isSpeakerphoneOn());
			assertEquals(R.drawable.gs3_call_btn_focus_switch_on, speakerIcon(screen));

			speaker.performClick();
			assertFalse(audio.isSpeakerphoneOn());
			assertEquals(R.drawable.gs3_call_btn_focus_switch_off, speakerIcon(screen));
		}
	}

	@Test
	public void endCallClosesTheAnsweredCall() {
		List<Activity> screens = ringAll();
		for (int i = 0; i < screens.size(); i++) {
			Activity screen = screens.get(i);
			answer(screen);
			assertTrue(shown(screen, R.id.EndCallLayout));
			assertFalse(screen.isFinishing());
			endCall(screen);
			assertTrue(screen.getLocalClassName(), screen.isFinishing());
		}
	}

	@Test
	public void unansweredCallClosesAfter50SecondsWithAMissedCallNotification() {
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		for (Object[] s : SCREENS) {
			notifications.cancelAll();
			Activity screen = ring(screenClass(s));
			ringOut();
			assertTrue(screen.getLocalClassName(), screen.isFinishing());
			List<Notification> posted = shadowOf(notifications).getAllNotifications();
			assertEquals(screen.getLocalClassName(), 1, posted.size());
			assertEquals("Missed call", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(NAME + " " + NUMBER, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
	}

	@Test
	public void callLogRowIsInsertedOnlyWithPermission() {
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		ring(SamsungS3Activity.class);
		assertEquals(0, resolver.getInsertStatements().size());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
		for (int i = 0; i < SCREENS.length; i++) {
			ring(screenClass(SCREENS[i]));
			assertEquals(i + 1, resolver.getInsertStatements().size());
			ShadowContentResolver.InsertStatement row = resolver.getInsertStatements().get(i);
			assertEquals(CallLog.Calls.CONTENT_URI, row.getUri());
			assertEquals(NUMBER, row.getContentValues().getAsString(CallLog.Calls.NUMBER));
		}
	}

	@Test
	public void ringsTheChosenRingtoneAndVibratesInNormalMode() {
		Uri chosen = Uri.parse("file:///sdcard/Ringtones/chosen.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, chosen),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		prefs().edit().putString("audiouri", chosen.toString()).commit();
		for (Object[] s : SCREENS) {
			ring(screenClass(s));
			assertTrue(playing(chosen));
			assertTrue(shadowOf(vibrator()).isVibrating());
			vibrator().cancel();
		}
	}

	@Test
	public void ringsTheDefaultRingtoneWithoutVibrationWhenVibrateIsOff() {
		prefs().edit().putString("vibratemode", "OFF").commit();
		Uri standard = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		for (Object[] s : SCREENS) {
			ring(screenClass(s));
			assertTrue(playing(standard));
			assertFalse(shadowOf(vibrator()).isVibrating());
		}
	}

	@Test
	public void vibrateModeOnlyVibratesAndSilentModeDoesNeither() {
		AudioManager audio = context.getSystemService(AudioManager.class);
		for (Object[] s : SCREENS) {
			audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			ring(screenClass(s));
			assertFalse(playing(null));
			assertTrue(shadowOf(vibrator()).isVibrating());
			vibrator().cancel();

			audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			ring(screenClass(s));
			assertFalse(playing(null));
			assertFalse(shadowOf(vibrator()).isVibrating());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsThePhotoWhenOneIsSet() throws IOException {
		// The photo as a picker hands it over: a file:// URI of an image file.
		File face = new File(context.getCacheDir(), "face.png");
		try (InputStream in = context.getResources().openRawResource(R.drawable.icon_phone)) {
			Files.copy(in, face.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		prefs().edit().putString("imageuri", Uri.fromFile(face).toString()).commit();

		Activity s3 = ring(SamsungS3Activity.class);
		assertTrue(shown(s3, R.id.ImageLayout));
		assertFalse(shown(s3, R.id.ImageLayout1));
		assertNotNull(((ImageView) s3.findViewById(R.id.imageView1)).getDrawable());
		assertNotNull(((ImageView) s3.findViewById(R.id.imageView2)).getDrawable());

		for (Class<? extends Activity> c : List.of(Samsung40Activity.class, Samsung23Activity.class, Samsung22Activity.class)) {
			ImageView photo = ring(c).findViewById(R.id.callimageview);
			assertNotNull(photo.getDrawable());
			assertNull(photo.getBackground());
		}

		ImageView photo = ring(Samsung5360Activity.class).findViewById(R.id.photoIV);
		assertNotNull(photo.getDrawable());
		assertNull(photo.getBackground());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screenClass(Object[] s) {
		return (Class<? extends Activity>) s[0];
	}

	@Override
	List<Class<? extends Activity>> screens() {
		List<Class<? extends Activity>> screens = new ArrayList<>();
		for (Object[] s : SCREENS) {
			screens.add(screenClass(s));
		}
		return screens;
	}

	@Override
	void answer(Activity screen) {
		tap(screen, (Integer) row(screen)[1]);
	}

	@Override
	void decline(Activity screen) {
		tap(screen, (Integer) row(screen)[2]);
	}

	@Override
	void endCall(Activity screen) {
		screen.findViewById(R.id.EndCallLayout).performClick();
	}

	private static Object[] row(Activity screen) {
		for (Object[] s : SCREENS) {
			if (s[0] == screen.getClass()) {
				return s;
			}
		}
		throw new AssertionError(screen.getLocalClassName());
	}

	private List<Activity> ringAll() {
		List<Activity> screens = new ArrayList<>();
		for (Object[] s : SCREENS) {
			screens.add(ring(screenClass(s)));
		}
		return screens;
	}

	/** Whether a player made since the last check plays the given media (null: any media). */
	private boolean playing(Uri media) {
		boolean found = false;
		for (MediaPlayer player : players) {
			found |= player.isPlaying() && (media == null
					|| shadowOf(player).getDataSource().equals(DataSource.toDataSource(context, media)));
		}
		players.clear();
		return found;
	}

	private Vibrator vibrator() {
		return context.getSystemService(Vibrator.class);
	}

	private static void assertCaller(Activity screen, int nameId, int numberId) {
		assertEquals(NAME, ((TextView) screen.findViewById(nameId)).getText().toString());
		assertEquals(NUMBER, ((TextView) screen.findViewById(numberId)).getText().toString());
		assertTrue(shown(screen, nameId));
		assertTrue(shown(screen, numberId));
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).isShown();
	}

	private static int speakerIcon(Activity screen) {
		return shadowOf(screen.findViewById(R.id.speakerimage).getBackground()).getCreatedFromResId();
	}

	/**
	 * Presses and releases at the target's centre through the window, so the touch lands on
	 * whatever the laid-out screen has at that point.
	 */
	private static void tap(Activity screen, int id) {
		View root = screen.getWindow().getDecorView();
		View target = screen.findViewById(id);
		float x = centerX(target);
		float y = centerY(target);
		assertTrue("target on screen", target.getWidth() > 0 && target.getHeight() > 0
				&& x < root.getWidth() && y < root.getHeight());
		touch(root, MotionEvent.ACTION_DOWN, x, y);
		touch(root, MotionEvent.ACTION_UP, x, y);
	}
}
