/*
 * Robolectric tests for MoreSettingActivity, which keeps its choices in the "fakecall"
 * preferences. setUp adds two repeat intervals and two talk times to the database, and the list
 * dialogs show those rows. Dialogs are found as the latest one shown, after the main looper has
 * run. Audio comes from MusicProvider, which stands in for the media store, and ShadowMediaPlayer
 * data sources set which files play. The tests cover the private-number and vibrate toggles, the
 * ringtone picker, the two-step repeat choice, the talk time and a reopened screen.
 */
package com.dranoro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingActivityTest {
	/** The device's music: display name and file path, in title order. */
	static final String[][] MUSIC = {
			{"Bells.mp3", "/sdcard/Music/Bells.mp3"},
			{"Broken.mp3", "/sdcard/Music/Broken.mp3"},
			{"Chimes.mp3", "/sdcard/Music/Chimes.mp3"}};

	/** Stands for the device's MediaStore: it answers every audio query with MUSIC. */
	public static class MusicProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, projection, selection and sort, so any query gets the same three rows
		 * in MUSIC order.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor has only these two columns.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA});
			for (String[] row : MUSIC) cursor.addRow(row);
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		/**
		 * Writes are no-ops that report nothing changed.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	Context context;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("fakecall", Context.MODE_PRIVATE);
		// The dialogs list these rows after their fixed entries: intervals 5 and 10 minutes, talk
		// times 15 and 30 seconds.
		DBHelper db = new DBHelper(context);
		db.addRepeatDuration("5");
		db.addRepeatDuration("10");
		db.addTalktimeDuration("15");
		db.addTalktimeDuration("30");
	}

	MoreSettingActivity open() {
		// MainActivity does not run here, so only the setUp rows are in the database.
		return Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static int backgroundRes(Activity screen, int id) {
		// getCreatedFromResId gives the drawable resource the background came from, so icons are
		// compared by resource id.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static Dialog latest() {
		// Runs queued main-looper work first, so a dialog opened from a queued task is already
		// showing.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The labels of a dialog's list rows, as the rows show them. */
	static List<String> rows(Dialog dialog, int listId) {
		ListView list = dialog.findViewById(listId);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row. A row is either a TextView
			// itself or holds one as PopupList.
			View row = list.getAdapter().getView(i, null, list);
			labels.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.PopupList))).getText().toString());
		}
		return labels;
	}

	static void tapRow(Dialog dialog, int listId, int position) {
		ListView list = dialog.findViewById(listId);
		// Goes to the list's item click listener with the same position and id that a real tap
		// would give.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a value into the open custom dialog and presses Set. */
	static void typeCustom(String value) {
		// The custom input dialog is the latest one shown.
		Dialog custom = latest();
		((EditText) custom.findViewById(R.id.value)).setText(value);
		click(custom, R.id.Set);
	}

	/**
	 * Expects the setting to start OFF; each click must flip the label, the icon and the stored
	 * string together.
	 */
	void toggleOnAndOff(MoreSettingActivity screen, int row, int text, int img, int on, int off, String key) {
		screen.findViewById(row).performClick();
		assertEquals("ON", text(screen, text));
		assertEquals(on, backgroundRes(screen, img));
		assertEquals("ON", prefs.getString(key, null));
		screen.findViewById(row).performClick();
		assertEquals("OFF", text(screen, text));
		assertEquals(off, backgroundRes(screen, img));
		assertEquals("OFF", prefs.getString(key, null));
	}

	@Test
	public void privateNumberAndVibrateToggleAndBackCloses() {
		MoreSettingActivity screen = open();
		// Opening with no stored value writes OFF for both keys.
		assertEquals("OFF", prefs.getString("privatemode", null));
		assertEquals("OFF", prefs.getString("vibratemode", null));

		toggleOnAndOff(screen, R.id.PrivateNumberLayout, R.id.privateOnText, R.id.privatemodeimg,
				R.drawable.ico_private_on, R.drawable.ico_private_off, "privatemode");
		toggleOnAndOff(screen, R.id.VibrateLayout, R.id.vibrateText, R.id.vibrateimg,
				R.drawable.ico_viber_on, R.drawable.ico_viber_off, "vibratemode");

		screen.findViewById(R.id.BackLayout).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void ringtonePickerPlaysTheTappedSongAndSetKeepsIt() {
		// Registered under the media store's authority, so the activity's audio query is answered
		// with MUSIC.
		Robolectric.setupContentProvider(MusicProvider.class, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getAuthority());
		// Bells and Chimes can play for 30 s; Broken throws IOException when it is set as the data
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC[0][1]), new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(MUSIC[1][1]), new IOException("unreadable file"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC[2][1]), new ShadowMediaPlayer.MediaInfo(30000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects each MediaPlayer as it is created, so the test can reach the one the activity
		// uses.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MoreSettingActivity screen = open();

		screen.findViewById(R.id.RingtoneLayout).performClick();
		Dialog picker = latest();
		assertEquals(Arrays.asList("Bells.mp3", "Broken.mp3", "Chimes.mp3"), rows(picker, R.id.listView));
		View set = picker.findViewById(R.id.voicelistBtnLayout);
		// Set stays hidden until a song has been tapped.
		assertEquals(View.GONE, set.getVisibility());
		// The newest player at this point is the picker's.
		MediaPlayer player = players.get(players.size() - 1);

		// Row 2 is Chimes.mp3.
		tapRow(picker, R.id.listView, 2);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(MUSIC[2][1]), shadowOf(player).getDataSource());
		assertEquals(View.VISIBLE, set.getVisibility());
		// A file that cannot be played keeps the last song that played.
		tapRow(picker, R.id.listView, 1);
		// The player has stopped, yet Set below still saves Chimes.
		assertFalse(player.isPlaying());

		click(picker, R.id.voicelistBtnLayout);
		assertFalse(picker.isShowing());
		// audiouri keeps the DATA path and ringtonename the display name.
		assertEquals(MUSIC[2][1], prefs.getString("audiouri", null));
		assertEquals("Chimes.mp3", prefs.getString("ringtonename", null));
		assertEquals("Chimes.mp3", text(screen, R.id.ringtoneText));

		screen.findViewById(R.id.RingtoneLayout).performClick();
		picker = latest();
		tapRow(picker, R.id.listView, 0);
		assertTrue(players.get(players.size() - 1).isPlaying());
		// No voice stores empty strings for both keys and stops the song.
		click(picker, R.id.NoVoice);
		assertFalse(picker.isShowing());
		assertFalse(players.get(players.size() - 1).isPlaying());
		assertEquals("", prefs.getString("audiouri", null));
		assertEquals("", prefs.getString("ringtonename", null));

		// Back closes the picker and its song with it.
		screen.findViewById(R.id.RingtoneLayout).performClick();
		picker = latest();
		tapRow(picker, R.id.listView, 0);
		// Fetched again because reopening the picker may create a new player.
		player = players.get(players.size() - 1);
		picker.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(picker.isShowing());
		// Checking for anything but STARTED accepts a paused, stopped or released player.
		assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void repeatTakesAnIntervalThenACount() {
		MoreSettingActivity screen = open();

		screen.findViewById(R.id.RepeatLayout).performClick();
		Dialog intervals = latest();
		// "None" comes first, then one "N minute" row per stored interval.
		assertEquals(Arrays.asList("None", "5 minute", "10 minute"), rows(intervals, R.id.popuplv));
		// Position 2 is 10 minutes; picking it closes this dialog and opens the count dialog.
		tapRow(intervals, R.id.popuplv, 2);
		assertFalse(intervals.isShowing());
		Dialog counts = latest();
		assertEquals("Repeat Count", text(counts, R.id.textView));
		assertEquals(View.GONE, counts.findViewById(R.id.Custom).getVisibility());
		assertEquals(Arrays.asList("2 times", "3 times", "5 times", "7 times", "10 times"), rows(counts, R.id.popuplv));
		tapRow(counts, R.id.popuplv, 1);
		// The label reads "count times, interval min".
		assertEquals("3 times, 10 min", text(screen, R.id.repeatTextView));
		assertEquals(10, prefs.getInt("repeatinterval", -1));
		assertEquals(3, prefs.getInt("repeatcount", -1));

		// An empty custom interval keeps the kept one; the count dialog still follows.
		screen.findViewById(R.id.RepeatLayout).performClick();
		click(latest(), R.id.Custom);
		typeCustom("");
		assertEquals(10, prefs.getInt("repeatinterval", -1));
		// Closes the count dialog that still opens after the empty entry.
		latest().dismiss();

		screen.findViewById(R.id.RepeatLayout).performClick();
		click(latest(), R.id.Custom);
		// The custom dialog's unit reads "mins" for repeat and "s" for talk time.
		assertEquals("mins", text(latest(), R.id.mins));
		typeCustom("15");
		// Position 0 of the count list is 2 times.
		tapRow(latest(), R.id.popuplv, 0);
		assertEquals("2 times, 15 min", text(screen, R.id.repeatTextView));
		assertEquals(15, prefs.getInt("repeatinterval", -1));
		assertEquals(2, prefs.getInt("repeatcount", -1));

		screen.findViewById(R.id.RepeatLayout).performClick();
		// "None" stores interval 0 and empties the label.
		tapRow(latest(), R.id.popuplv, 0);
		assertEquals("", text(screen, R.id.repeatTextView));
		assertEquals(0, prefs.getInt("repeatinterval", -1));
	}

	@Test
	public void talkTimeTakesAListedOrCustomNumberOfSeconds() {
		MoreSettingActivity screen = open();
		// Opening stores 15 as the talk time when none is kept.
		assertEquals(15, prefs.getInt("talktime", -1));

		screen.findViewById(R.id.TalktimeLayout).performClick();
		Dialog choices = latest();
		// One "Ns" row per stored talk time, with no "None" row.
		assertEquals(Arrays.asList("15s", "30s"), rows(choices, R.id.popuplv));
		tapRow(choices, R.id.popuplv, 1);
		assertFalse(choices.isShowing());
		// After a pick the label reads "30 s", with a space; a reopened screen shows "30s "
		// instead.
		assertEquals("30 s", text(screen, R.id.talktimeText));
		assertEquals(30, prefs.getInt("talktime", -1));

		screen.findViewById(R.id.TalktimeLayout).performClick();
		click(latest(), R.id.Custom);
		Dialog custom = latest();
		assertEquals("s", text(custom, R.id.mins));
		((EditText) custom.findViewById(R.id.value)).setText("45");
		// Cancel closes the dialog without storing the typed 45.
		click(custom, R.id.Cancel);
		assertFalse(custom.isShowing());
		assertEquals(30, prefs.getInt("talktime", -1));

		screen.findViewById(R.id.TalktimeLayout).performClick();
		click(latest(), R.id.Custom);
		typeCustom("45");
		assertEquals("45 s", text(screen, R.id.talktimeText));
		assertEquals(45, prefs.getInt("talktime", -1));

		screen.findViewById(R.id.TalktimeLayout).performClick();
		click(latest(), R.id.Custom);
		// "4.5" is not a whole number, so the kept 45 stays.
		typeCustom("4.5");
		assertEquals(45, prefs.getInt("talktime", -1));
	}

	@Test
	public void reopenedScreenShowsTheKeptSettings() {
		// Stored before open, so the screen must build its labels and icons from these values.
		prefs.edit().putString("privatemode", "ON").putString("vibratemode", "on")
				.putString("ringtonename", "Bells.mp3").putInt("repeatinterval", 5)
				.putInt("repeatcount", 7).putInt("talktime", 30).commit();
		MoreSettingActivity screen = open();
		assertEquals("ON", text(screen, R.id.privateOnText));
		assertEquals(R.drawable.ico_private_on, backgroundRes(screen, R.id.privatemodeimg));
		assertEquals("ON", text(screen, R.id.vibrateText));
		assertEquals(R.drawable.ico_viber_on, backgroundRes(screen, R.id.vibrateimg));
		assertEquals("Bells.mp3", text(screen, R.id.ringtoneText));
		assertEquals("7 times, 5 min", text(screen, R.id.repeatTextView));
		assertEquals("30s ", text(screen, R.id.talktimeText));

		// A lower-case "on" counts as on, so the first tap turns vibrate off.
		screen.findViewById(R.id.VibrateLayout).performClick();
		assertEquals("OFF", prefs.getString("vibratemode", null));
	}
}
