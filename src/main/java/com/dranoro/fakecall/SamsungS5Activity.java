/*
 * Shows a simulated incoming call: onCreate prepares a ringtone player and a looping answered-call
 * player, each from a saved URI or the default ringtone, wakes the device, starts ringing, fills
 * the caller name and number from the launching intent's extras and starts a 50-second countdown.
 * Lifting a finger on answer stops ringing, starts the second player and runs updateTimerThread,
 * which shows elapsed mm:ss and closes the screen at the saved talk time. If the countdown ends
 * first, the screen closes and a missed-call notification is posted. The players, vibrator, wake
 * locks, keyguard lock and audio manager are set up in onCreate and released across onPause,
 * onResume, onDestroy and the stop helpers.
 */
package com.dranoro.fakecall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SamsungS5Activity extends ActionBarActivity {
	LinearLayout EndCallLayout, ParentLayout;
	LinearLayout SpeakerLayout;
	RelativeLayout AnswerLayout;
	RelativeLayout CallLayout;
	RelativeLayout ImageLayout1, ImageLayout, RejectMessageLayout;
	TextView textView1, rejectCall, answerCall;
	ImageView imageView1, imageView, imageView2, RingingImageview,
			speakerimage;
	/**
	 * startTime is taken when the call is answered; timeSwapBuff is not changed in this class, so
	 * the elapsed time is uptime minus startTime.
	 */
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	TextView timer;
	Boolean isRunning = false;
	Vibrator v;
	private MediaPlayer mp;
	private MediaPlayer mp1;
	SharedPreferences sharedpreferences;
	/**
	 * Name of the preferences file, followed by the keys that onCreate, wakeDevice, onPause and
	 * onDestroy read or write in it.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String calleruri = "calleruri";
	public String audiouri = "audiouri";
	public String currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String vibratemode = "vibratemode";
	/**
	 * Set by createWakeLocks when the screen was off at launch; onPause then skips its
	 * stop-and-clear branch once and resets the flag.
	 */
	Boolean isScreenoff = false;
	/**
	 * Talk time in seconds after answering, compared with the elapsed whole seconds shown by the
	 * timer.
	 */
	int callduration = 15;

	/**
	 * Runs 50000 ms in 1000 ms ticks; each tick sets isRunning so the answer handler and onPause
	 * know to cancel it.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

		public void onTick(long millisUntilFinished) {
			Log.e("Hello", "seconds remaining: " + millisUntilFinished / 1000);
			isRunning = true;
		}

		public void onFinish() {
			// Reached only when the call was not answered, rejected or backed out of within 50 s.
			finish();
			generateNotification();
			isRunning = false;
		}
	};

	private String networkCarrier;

	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardManager.KeyguardLock keyguardLock;
	private AudioManager amAudioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samsung_s5);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference,
				Context.MODE_PRIVATE);
		amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Default ringtone URI, the fallback for both players when the saved URI is blank or fails
		// to load.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		
		// A blank or whitespace-only audiouri skips the custom file; any exception from
		// setDataSource or prepare falls back to the default ringtone.
		if (!sharedpreferences.getString(audiouri, "").trim()
				.equalsIgnoreCase("")) {
			try {
				mp = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
				Log.e("Hello", "myUri1: " + myUri1);
				// The stream type has to be set before prepare for MediaPlayer to apply it.
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(getApplicationContext(), myUri1);
				mp.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				mp = MediaPlayer.create(getApplicationContext(),
						notification);
			}
		} else {
			mp = MediaPlayer.create(getApplicationContext(),
					notification);
		}
		// Looping keeps the ringtone going until stopMusic stops it.
		mp.setLooping(true);
		
		amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (!sharedpreferences.getString(calleruri, "").trim()
				.equalsIgnoreCase("")) {
			try {
				mp1 = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences
						.getString(calleruri, ""));
				Log.e("Hello", "myUri1: " + myUri1);
				mp1.setDataSource(getApplicationContext(), myUri1);
				mp1.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				mp1 = MediaPlayer.create(getApplicationContext(),
						notification);
			}
		} else {
			mp1 = MediaPlayer.create(getApplicationContext(),
					notification);
		}
		mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp1.setLooping(true);

		v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		try {
			// getInt returns 15 when talktime was never saved; the catch's 15 applies when the
			// stored value has another type and getInt throws.
			callduration = sharedpreferences.getInt(talktime, 15);
		} catch (Exception e) {
			e.printStackTrace();
			callduration = 15;
		}
		
		// createWakeLocks has to run before wakeDevice, which acquires fullWakeLock, and before
		// onPause and onResume touch either lock.
		createWakeLocks();

		wakeDevice();

		TextView fakeName = (TextView) findViewById(R.id.chosenfakename);
		TextView fakeNumber = (TextView) findViewById(R.id.chosenfakenumber);
		timer = (TextView) findViewById(R.id.timer);
		textView1 = (TextView) findViewById(R.id.textView1);

		EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
		SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
		ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);

		AnswerLayout = (RelativeLayout) findViewById(R.id.AnswerLayout);
		CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);
		ImageLayout1 = (RelativeLayout) findViewById(R.id.ImageLayout1);
		ImageLayout = (RelativeLayout) findViewById(R.id.ImageLayout);
		RejectMessageLayout = (RelativeLayout) findViewById(R.id.RejectMessageLayout);

		answerCall = (TextView) findViewById(R.id.answercall);
		rejectCall = (TextView) findViewById(R.id.rejectcall);

		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		RingingImageview = (ImageView) findViewById(R.id.RingingImageview);
		speakerimage = (ImageView) findViewById(R.id.speakerimage);

		// With a saved image URI the picture layout replaces the placeholder layout; if setting it
		// throws, the placeholder is shown again. Without a URI both keep their layout-file
		// visibility.
		if (!sharedpreferences.getString(imageuri, "").trim()
				.equalsIgnoreCase("")) {
			try {
				ImageLayout.setVisibility(View.VISIBLE);
				ImageLayout1.setVisibility(View.GONE);
				imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
			} catch (Exception e) {
				e.printStackTrace();
				ImageLayout.setVisibility(View.GONE);
				ImageLayout1.setVisibility(View.VISIBLE);
			}
		}

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		networkCarrier = tm.getNetworkOperatorName();
		String callNumber = getContactNumber();
		String callName = getContactName();
		// Logs the number from the extras, which is null when the intent carries none.
		insertPlaceholderCall(getContentResolver(), getContactNumber());
		countDownTimer.start();

		fakeName.setText(callName);
		fakeNumber.setText(callNumber);

		EndCallLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				stopMusic1();
				finish();
			}
		});

		SpeakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggles speakerphone and swaps the icon so it matches the new state.
				if (amAudioManager.isSpeakerphoneOn()) {
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage.setImageResource(R.drawable.note_spearker);

				} else {
					amAudioManager.setSpeakerphoneOn(true);
					speakerimage.setImageResource(R.drawable.s6_speak_on);

				}

			}
		});

		answerCall.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				// Returning true on ACTION_DOWN keeps the gesture on this view so ACTION_UP
				// arrives; the press shows the pressed background and hides the two hint images.
				case MotionEvent.ACTION_DOWN:
					ParentLayout
							.setBackgroundResource(R.drawable.s5_jog_tab_left_bg_press);
					imageView.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
					return true;
				// Lifting the finger answers: stop the countdown, ringtone and vibration, route
				// audio away from the speaker, start mp1, swap the ringing views for the answered
				// layout and start the timer from now.
				case MotionEvent.ACTION_UP:
					if (isRunning == true) {
						countDownTimer.cancel();
					}
					stopMusic();
					v.cancel();
					amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					amAudioManager.setSpeakerphoneOn(false);
					mp1.start();
					RejectMessageLayout.setVisibility(View.GONE);
					CallLayout.setVisibility(View.GONE);
					AnswerLayout.setVisibility(View.VISIBLE);
					textView1.setVisibility(View.GONE);
					RingingImageview.setVisibility(View.GONE);
					timer.setVisibility(View.VISIBLE);
					countDownTimer.cancel();
					startTime = SystemClock.uptimeMillis();
					customHandler.postDelayed(updateTimerThread, 0);
					return true;
				}
				// Other actions such as ACTION_MOVE are not consumed.
				return false;
			}
		});

		rejectCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The countdown is cancelled here, so onFinish never runs and no missed-call
				// notification appears after a rejection.
				stopMusic();
				finish();
				v.cancel();
				countDownTimer.cancel();
			}
		});
	}

	/**
	 * Turns the speaker on, then stops and releases mp1 only if it is playing; exceptions, such as
	 * isPlaying on an already released player, are caught and printed.
	 */
	private void stopMusic1() {
		amAudioManager.setSpeakerphoneOn(true);
		try {
			if (mp1 != null && mp1.isPlaying()) {
				mp1.stop();
				mp1.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the intent has no extras or no "myfakenumber" string; getContactName works
	 * the same way for "myfakename".
	 */
	private String getContactNumber() {
		String contact = null;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		if (extras != null) {
			contact = extras.getString("myfakenumber");
		}
		return contact;
	}

	private String getContactName() {
		String contactName = null;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		if (extras != null) {
			contactName = extras.getString("myfakename");
		}
		return contactName;
	}

	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			// For example, startTime 10000 and uptime 23500 give 13500 ms, so secs 13, mins 0 and
			// the text "00:13".
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			timer.setText(String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));
			// secs has already wrapped to 0–59 by here, so the minutes are added back. For
			// example, 75000 ms gives mins 1 and secs 15, and compares 75.
			if (mins * 60 + secs == callduration) {
				finish();
			}
			// Reposts itself with no delay, so the text is refreshed on every pass of the main
			// looper until onDestroy removes the callback.
			customHandler.postDelayed(this, 0);

		}

	};

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {
		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(CallLog.Calls.CONTENT_TYPE);

		// The current time cast to int serves as request code, so each notification gets its own
		// PendingIntent; tapping it opens the call log list.
		PendingIntent pIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), showCallLog, 0);
		Notification.Builder n = new Notification.Builder(
				this).setContentTitle("Missed call")
				.setContentText(getContactName() + " " + getContactNumber())
				.setSmallIcon(R.drawable.stat_notify_missed_call)
				.setContentIntent(pIntent).setAutoCancel(true)
				.setLights(Color.RED, 1500, 1500);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification id 0, so a later missed call replaces the earlier notification.
		notificationManager.notify(0, n.build());

	}

	/**
	 * Builds one call log row: the given number, the current time, duration 0, outgoing type and
	 * marked new. It is inserted only when WRITE_CALL_LOG is granted; otherwise nothing is
	 * written.
	 */
	public void insertPlaceholderCall(ContentResolver contentResolver,
			String number) {
		ContentValues values = new ContentValues();

		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		values.put(CallLog.Calls.NEW, 1);
		values.put(CallLog.Calls.CACHED_NAME, "");
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
		Log.e("Hello", "Inserting call log placeholder for " + number);

		if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
			contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
	}

	protected void createWakeLocks() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Records whether the screen was off before the full wake lock turns it on.
		if (powerManager.isScreenOn() == false) {
			isScreenoff = true;
		}
		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock switch the screen on; the partial lock
		// only keeps the CPU running.
		fullWakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"Loneworker - FULL WAKE LOCK");
		partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Loneworker - PARTIAL WAKE LOCK");
	}

	@Override
	protected void onPause() {
		super.onPause();

		// After a normal pause everything stops and currentrunnning is stored as 0. When the
		// screen was off at launch, the first pause only clears the flag. The partial wake lock is
		// acquired either way and held until onResume or onDestroy releases it.
		if (isScreenoff == false) {

			if (isRunning == true) {
				countDownTimer.cancel();
			}
			stopMusic();
			stopMusic1();
			if (v.hasVibrator()) {
				v.cancel();
			}

			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt(currentrunnning, 0);
			editor.commit();
		} else {
			isScreenoff = false;
		}
		partialWakeLock.acquire();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both locks are released on each resume when held, so the full lock taken in wakeDevice
		// ends at the first resume.
		if (fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}

	}

	public void wakeDevice() {
		fullWakeLock.acquire();
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km
				.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();

		// A vibration pattern alternates off and on durations starting with a delay, so 60 entries
		// of 1500 ms give 1.5 s pulses; repeat index 1 loops from the second entry until v.cancel.
		int pulseCount = 60;
		long[] VIBRATE_PATTERN = new long[pulseCount];
		for (int i = 0; i < pulseCount; i++) {
			VIBRATE_PATTERN[i] = 1500;
		}

		AudioManager am = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// Silent mode gives no sound or vibration; vibrate mode only vibrates, and normal mode
		// rings and vibrates. Vibration needs vibratemode to be "ON", which is also the default.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			try {
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON")) {
					v.vibrate(VIBRATE_PATTERN, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			mp.start();
			try {
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON")) {
					v.vibrate(VIBRATE_PATTERN, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Stops ringing, the countdown and vibration without calling finish, so the call screen
		// stays open.
		stopMusic();
		countDownTimer.cancel();
		if (v.hasVibrator()) {
			v.cancel();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Gives back what the call took: its timer, the lock screen, the wake lock and normal audio.
		customHandler.removeCallbacks(updateTimerThread);
		keyguardLock.reenableKeyguard();
		if (partialWakeLock.isHeld())
			partialWakeLock.release();
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);
		// Clears currentrunnning as onPause does, so every path that ends the screen leaves it at
		// 0.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(currentrunnning, 0);
		editor.commit();
	}

	/**
	 * Same as stopMusic1 for the ringtone player, without changing the speakerphone.
	 */
	private void stopMusic() {
		try {
			if (mp != null && mp.isPlaying()) {
				mp.stop();
				mp.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
