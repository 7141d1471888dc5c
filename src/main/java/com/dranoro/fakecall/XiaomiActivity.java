/*
 * Shows a simulated incoming call screen that rings, vibrates and wakes the device, then either
 * plays a caller recording with a running timer or closes. onCreate loads the ringtone and caller
 * audio from stored settings, falling back to the default ringtone, wakes the device, writes a
 * call-log row and starts a countdown that posts a missed-call notification if nobody answers. The
 * receive handler stops ringing, starts the caller audio and drives updateTimerThread, which ends
 * the call after callduration seconds. Lifecycle methods stop playback and vibration, release
 * locks and reset the "currentrunnning" setting to 0.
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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class XiaomiActivity extends AppCompatActivity {
	private AudioManager amAudioManager;
	ImageView receive,reject,photoIV,end_call,backg;
	ImageView SpeakerLayout;
	RelativeLayout AnswerLayout;
	TextView nameTV, timer, numberTV;
	/**
	 * mp holds the ringtone played while ringing; mp1 holds the audio played after the call is
	 * answered.
	 */
	private MediaPlayer mp, mp1;
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	/**
	 * updatedTime is timeSwapBuff plus the time since answering, and it drives the on-screen
	 * clock.
	 */
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * Set true on every countdown tick and false once the countdown finishes, so it shows whether
	 * ringing is still timed.
	 */
	Boolean isRunning = false;
	Vibrator v;
	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardManager.KeyguardLock keyguardLock;
	SharedPreferences sharedpreferences;
	/**
	 * Name of the preference file, followed by the keys read from it.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String calleruri = "calleruri";
	public String audiouri = "audiouri";
	public String currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String vibratemode = "vibratemode";
	/**
	 * True when the screen was off as the activity was created; onPause reads it to skip cleanup
	 * once.
	 */
	Boolean isScreenoff = false;
	/**
	 * Length of the answered call in whole seconds.
	 */
	int callduration = 15;

	/**
	 * Ringing lasts at most 50 seconds, ticking once per second, before it counts as missed.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {

			isRunning = true;

		}


		@Override
		public void onFinish() {


			// The intent extras stay readable after finish(), so the notification can still show
			// the name and number.
			finish();

			generateNotification();
			isRunning = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaomi);
		// Keeps the display lit for as long as the call screen is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

		amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		// A custom ringtone is used only when the stored URI is not blank.
		if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
			try {
				mp = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));

				Log.e("Hello", "myUri1: " + myUri1);

				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(getApplicationContext(), myUri1);
				mp.prepare();
			}
			catch (Exception e) {
				e.printStackTrace();
				// If the stored URI cannot be opened or prepared, the default ringtone is used
				// instead.
				mp = MediaPlayer.create(getApplicationContext(), notification);

			}
		} else {
			mp = MediaPlayer.create(getApplicationContext(), notification);
		}

		mp.setLooping(true);

		// Communication mode is set before ringing starts, so the audio is routed like a voice
		// call.
		amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		// The caller audio follows the same steps: stored URI first, default ringtone on blank or
		// failure.
		if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
			try {
				mp1 = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));

				Log.e("Hello", "myUri1: " + myUri1);
				mp1.setDataSource(getApplicationContext(), myUri1);
				mp1.prepare();
			}
			catch (Exception e) {
				e.printStackTrace();
				mp1 = MediaPlayer.create(getApplicationContext(), notification);
			}
		} else {
			mp1 = MediaPlayer.create(getApplicationContext(), notification);
		}
		mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp1.setLooping(true);

		v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		try {
			// getInt returns 15 when no talk time is stored. The catch's 15 applies when the
			// stored value has another type and getInt throws.
			callduration = sharedpreferences.getInt(talktime, 15);
		}
		catch (Exception e) {
			e.printStackTrace();
			callduration = 15;

		}

		// createWakeLocks must run first, because wakeDevice acquires fullWakeLock and starts mp.
		createWakeLocks();

		wakeDevice();
		//here assign all buttons

		receive = findViewById(R.id.receive);
		reject = findViewById(R.id.reject);
		photoIV = findViewById(R.id.photoIV);
		end_call = findViewById(R.id.end_call);
		backg = findViewById(R.id.backg);

		nameTV = findViewById(R.id.nameTV);
		numberTV = findViewById(R.id.numberTV);
		timer = findViewById(R.id.timer);
		SpeakerLayout = findViewById(R.id.SpeakerLayout);
		AnswerLayout = findViewById(R.id.AnswerLayout);

		// A blank or unreadable image URI hides the photo rather than showing an empty frame.
		if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
			try {
				photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));

			}
			catch (Exception e) {
				e.printStackTrace();
				photoIV.setVisibility(View.INVISIBLE);
			}
		} else {
			photoIV.setVisibility(View.INVISIBLE);
		}

		String callNumber = getContactNumber();
		String callName = getContactName();
		// The fake number is logged as a call as soon as the screen opens, whether it is answered
		// or not.
		insertPlaceholderCall(this.getContentResolver(), getContactNumber());
		countDownTimer.start();
		nameTV.setText(callName);
		numberTV.setText(callNumber);

		//end call

		end_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				stopMusic1();
				finish();

			}
		});

		// toggle speakerphone

		SpeakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amAudioManager.isSpeakerphoneOn()) {
					amAudioManager.setSpeakerphoneOn(false);
				} else {
					amAudioManager.setSpeakerphoneOn(true);
				}
			}
		});

		//accept call

		receive.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				switch (event.getAction()) {
					// Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP.
					case MotionEvent.ACTION_DOWN:
						return true;

					case MotionEvent.ACTION_UP:
						if (isRunning) {
							countDownTimer.cancel();
						}

						stopMusic();
						v.cancel();

						// Speaker off sends the caller audio to the earpiece, as in a real call.
						amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						amAudioManager.setSpeakerphoneOn(false);
						mp1.start();
						countDownTimer.cancel();


						receive.setVisibility(View.GONE);
						reject.setVisibility(View.GONE);
						backg.setBackgroundResource(R.drawable.xiaomi_bg);

						AnswerLayout.setVisibility(View.VISIBLE);

						timer.setVisibility(View.VISIBLE);
						// startTime marks the moment of answering; the timer measures from it.
						startTime = SystemClock.uptimeMillis();
						customHandler.postDelayed(updateTimerThread, 0);

						return true;

				}
				// Other actions, such as moves, are left to the system.
				return false;
			}
		});

		// reject call

		reject.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						return true;

					case MotionEvent.ACTION_UP:
						// Rejecting stops ringing and the countdown and closes the screen without
						// any notification.
						stopMusic();
						countDownTimer.cancel();
						finish();
						v.cancel();
						return true;
				}
				return false;
			}
		});

	}

	// stop answered call audio

	private void stopMusic1() {
		amAudioManager.setSpeakerphoneOn(true);
		try {
			if (mp1 != null) {
				// The player is stopped and released only while it is playing; a paused player is
				// left as it is.
				if (mp1.isPlaying()) {
					mp1.stop();
					mp1.release();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	// get contact number from intent extras
	private String getContactNumber() {
		// Returns null when the intent has no extras or no "myfakenumber" entry.
		String contact = null;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		if (extras != null) {
			contact = extras.getString("myfakenumber");
		}
		return contact;
	}

	// get contact name from intent extras
	private String getContactName() {
		String contactName = null;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		if (extras != null) {
			contactName = extras.getString("myfakename");
		}
		return contactName;
	}

	// generate a notification
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {

		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
		// Casting the current time to int gives each notification its own request code.
		PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);

		Notification.Builder n = new Notification.Builder(this)
				.setContentTitle("Missed call")
				.setContentText(getContactName() + " " + getContactNumber())
				.setSmallIcon(R.drawable.stat_notify_missed_call)
				.setContentIntent(pIntent)
				.setAutoCancel(true)
				.setLights(Color.RED, 1500, 1500);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Using the fixed id 0 means a new missed-call notification replaces the previous one.
		notificationManager.notify(0, n.build());
	}

	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			// Example: 75,400 ms elapsed gives secs 75, mins 1 and secs 15, so the clock shows
			// "01:15".
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			timer.setText("" + String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));
			// The answered call ends when the whole elapsed seconds equal callduration. For
			// example, a callduration of 15 closes the screen at 00:15.
			if (mins * 60 + secs == callduration) {
				finish();
			}
			// With a zero delay the runnable reposts itself on every pass of the main loop until
			// onDestroy removes it.
			customHandler.postDelayed(this, 0);
		}

	};

	// log call in call log

	public void insertPlaceholderCall(ContentResolver contentResolver, String number) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 0);
		// The row is written as an outgoing call with duration 0 and marked new.
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		values.put(CallLog.Calls.NEW, 1);
		values.put(CallLog.Calls.CACHED_NAME, "");
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
		Log.e("Hello", "Inserting call log placeholder for " + number);
		// Without WRITE_CALL_LOG permission the insert is skipped silently.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

			contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
	}

	// create wake locks

	protected void createWakeLocks() {
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// The screen state is recorded before any wake lock turns the screen on.
		if (!pm.isScreenOn()) {
			isScreenoff = true;
		}

		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on.
		fullWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Loneworker - PARTIAL WAKE LOCK");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If the screen was off at creation, the first pause only clears the flag; every later
		// pause stops audio, vibration and the countdown.
		if (!isScreenoff) {
			if (isRunning) {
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
		// The partial lock is taken on every pause; onResume and onDestroy release it.
		partialWakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming to the foreground releases both locks, because FLAG_KEEP_SCREEN_ON now keeps the
		// display on.
		if (fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	public void wakeDevice() {
		// turn on screen
		fullWakeLock.acquire();
		// dismiss keyguard
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = keyguardManager
				.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();
		// Sixty 1500 ms entries alternate between off and on; repeat index 1 loops from the second
		// entry, so vibration lasts until cancel().
		long pattern[] = new long[60];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}

		// vibrate

		AudioManager am = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// Silent mode neither rings nor vibrates, vibrate mode only vibrates, and normal mode
		// rings and also vibrates; the vibratemode setting defaults to "ON".
		switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				try {
					if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
						v.vibrate(pattern, 1);
					}
					break;
				}
				catch (Exception e) {
					e.printStackTrace();
					break;
				}
			case AudioManager.RINGER_MODE_NORMAL:
				mp.start();

				try {
					if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
						v.vibrate(pattern, 1);
					}
					break;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			// If vibration throws in normal mode, control falls through to here and leaves the
			// switch.
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() is not called, so Back silences the ringing but keeps the call
		// screen open.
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
		// Turns the keyguard that wakeDevice disabled back on.
		keyguardLock.reenableKeyguard();
		if (partialWakeLock.isHeld())
			partialWakeLock.release();
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);
		// Writing 0 marks that no fake call is running, matching what onPause writes.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(currentrunnning, 0);
		editor.commit();
	}

	// stop incoming call ringtone

	private void stopMusic() {
		// Same stop-and-release rule as stopMusic1, but for the ringtone and without touching the
		// speaker.
		try {
			if (mp != null) {
				if (mp.isPlaying()) {
					mp.stop();
					mp.release();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}


	}


}
