/*
 * Simulates an incoming phone call screen. On creation it loads a ringing player and an in-call
 * player from stored audio URIs, falling back to the default ringtone, wakes the screen, rings or
 * vibrates according to the ringer mode, and shows the caller name and number taken from the
 * launching intent. Releasing the answer control stops ringing, starts the in-call audio and a
 * handler loop that counts up until the stored talk time. Releasing reject ends the screen, and so
 * does a 50-second countdown with no answer, which alone posts a missed-call notification. Wake
 * locks and the keyguard lock taken here are given back in onResume and onDestroy.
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
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Android23Activity extends AppCompatActivity {
	LinearLayout EndCallLayout, SpeakerLayout;
	RelativeLayout AnswerParentLayout;
	TextView answercall, rejectcall, timer, indication;
	TextView chosenfakename, chosenfakename1,chosenfakenumber,chosenfakenumber1;
	private Handler customHandler = new Handler();
	ImageView callimageview, callimageview1, speakerimage;
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	private long startTime = 0L;
	private MediaPlayer mp, mp1;
	private AudioManager amAudioManager;
	Vibrator v;
	Boolean isRunning = false;
	SharedPreferences sharedpreferences;
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String calleruri = "calleruri";
	public String talktime = "talktime";
	/**
	 * Preference key for a running flag, written as 0 whenever the screen pauses without the
	 * screen-off exemption and on every destroy.
	 */
	public String currentrunnning = "currentrunnning";
	public String vibratemode = "vibratemode";
	int callduration = 15;
	/**
	 * Set when the screen was off at launch, so the first onPause skips the teardown once and then
	 * clears this flag.
	 */
	Boolean isScreenoff = false;
	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardManager.KeyguardLock kl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android23);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference,
				Context.MODE_PRIVATE);
		amAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// intialising the Incoming call and idle state mp and mp1
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// A blank or whitespace-only URI means no custom ringtone; any failure loading a custom
		// one falls back to the default ringtone as well.
		if (!sharedpreferences.getString(audiouri, "").trim()
				.equalsIgnoreCase("")) {
			try {
				mp = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
				Log.e("Hello", "myUri1: " + myUri1);
				// Stream type is set before setDataSource and prepare, which MediaPlayer requires
				// for it to take effect.
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(getApplicationContext(), myUri1);
				mp.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				mp = MediaPlayer.create(getApplicationContext(), notification);
			}
		} else {
			mp = MediaPlayer.create(getApplicationContext(), notification);
		}
		// Looping keeps the ring going until stopMusic stops it.
		mp.setLooping(true);
		amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// Same fallback rule for the audio played after answering.
		if (!sharedpreferences.getString(calleruri, "").trim()
				.equalsIgnoreCase("")) {
			try {
				mp1 = new MediaPlayer();
				Uri myUri1 = Uri
						.parse(sharedpreferences.getString(calleruri, ""));
				Log.e("Hello", "myUri1: " + myUri1);
				mp1.setDataSource(getApplicationContext(), myUri1);
				mp1.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				mp1 = MediaPlayer.create(getApplicationContext(), notification);
			}
		} else {
			mp1 = MediaPlayer.create(getApplicationContext(), notification);
		}
		mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp1.setLooping(true);
		String callNumber = getContactNumber();
		String callName = getContactName();
		// Logs a call for the intent's number; nothing is written without the call-log write
		// permission.
		insertPlaceholderCall(getContentResolver(), getContactNumber());
		AudioManager am = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Sixty 1500 ms entries: the first is the delay, then on and off times alternate, and
		// repeating from index 1 keeps it going until cancel.
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++)
			pattern[i] = 1500;
		// Must run before wakeDevice, which acquires the full wake lock created here.
		createWakeLocks();
		wakeDevice();
		EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
		SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
		AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
		chosenfakename = (TextView) findViewById(R.id.chosenfakename);
		chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
		chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
		chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
		indication = (TextView) findViewById(R.id.indication);
		answercall = (TextView) findViewById(R.id.answercall);
		rejectcall = (TextView) findViewById(R.id.rejectcall);
		timer = (TextView) findViewById(R.id.timer);
		callimageview = (ImageView) findViewById(R.id.callimageview);
		callimageview1 = (ImageView) findViewById(R.id.callimageview1);
		speakerimage = (ImageView) findViewById(R.id.speakerimage);

		 // setting user image in incoming call screen and idle call screen

		if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
			try {
				callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
				callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));

			} catch (Exception e) {
				e.printStackTrace();
				callimageview1
						.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
				callimageview
						.setBackgroundResource(R.drawable.samsungs3_call_animation);
				// The cast relies on that background resource being an animation list.
				AnimationDrawable frameAnimation = (AnimationDrawable) callimageview
						.getBackground();
				frameAnimation.start();
			}
		} else {
			callimageview1
					.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
			callimageview
					.setBackgroundResource(R.drawable.samsungs3_call_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) callimageview
					.getBackground();
			frameAnimation.start();
		}
		countDownTimer.start();
		callduration = sharedpreferences.getInt(talktime, 15);
		// Silent gives no alert; vibrate mode vibrates only when the vibrate setting is ON, which
		// is the default when unset; normal mode rings.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			Log.e("Hello", "Silent mode");
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
				v.vibrate(pattern, 1);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			mp.start();
			break;
		}
		chosenfakename.setText(callName);
		chosenfakename1.setText(callName);
		chosenfakenumber.setText(callNumber);
		chosenfakenumber1.setText(callNumber);

		// Ending an answered call stops the in-call audio and closes the screen.
		EndCallLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopMusic1();
				finish();
			}
		});
		// Toggles the speakerphone and swaps the icon to match its new state.
		SpeakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* with Audio Manager I will set speaker ON/OFF loudspeaker */
				if (amAudioManager.isSpeakerphoneOn()) {
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage
							.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
				} else {
					speakerimage
							.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
					amAudioManager.setSpeakerphoneOn(true);
				}
			}
		});

		// Touch down only shows a hint; lifting the finger anywhere answers, since no drag
		// distance is checked.
		answercall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v1, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					indication.setVisibility(View.VISIBLE);
					indication.setText("Drag right to answer");
					indication.setTextColor(Color.parseColor("#83c60e"));

					return true;

				case MotionEvent.ACTION_UP:
					if (isRunning)
						countDownTimer.cancel();
					stopMusic();
					v.cancel();
					amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					amAudioManager.setSpeakerphoneOn(false);
					mp1.start();
					countDownTimer.cancel();
					AnswerParentLayout.setVisibility(View.VISIBLE);
					// uptimeMillis does not advance in deep sleep, so elapsed time counts only
					// awake time.
					startTime = SystemClock.uptimeMillis();
					customHandler.postDelayed(updateTimerThread, 0);
					return true;
				}
				return false;
			}
		});
		// Releasing here stops ringing, the timeout and vibration and closes the screen without a
		// notification.
		rejectcall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v1, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					indication.setVisibility(View.VISIBLE);
					indication.setText("Drag left to decline");
					indication.setTextColor(Color.parseColor("#db3030"));
					return true;
				case MotionEvent.ACTION_UP:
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

	/**
	 * Switches the speakerphone on, then stops and releases the in-call player only if it is
	 * playing; errors from a released player are caught.
	 */
	private void stopMusic1() {
		amAudioManager.setSpeakerphoneOn(true);
		try {
			if (mp1 != null && mp1.isPlaying()) {
				mp1.stop();
				amAudioManager.setSpeakerphoneOn(true);

				mp1.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isRunning turns true on the first tick.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
		public void onTick(long millisUntilFinished) {
			isRunning = true;
		}
		// Reached only when nobody answered or rejected within 50 seconds.
		public void onFinish() {
			finish();
			generateNotification();
			isRunning = false;
		}
	};
	/**
	 * Worked example: 75,400 ms elapsed gives 75 secs, so mins 1 and secs 15, shown as "01:15";
	 * with a talk time of 75 that run finishes the screen. Each run reposts itself with no delay,
	 * so it keeps running until onDestroy removes it.
	 */
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			timer.setText("" + String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));

			// This checks the whole elapsed seconds against the talk time.
			if (mins * 60 + secs == callduration) {
				finish();
			}
			customHandler.postDelayed(this, 0);
		}

	};

	/**
	 * Returns null when the intent has no extras or no such key.
	 */
	private String getContactNumber() {
		Bundle extras;
		String contact = null;
		Intent myIntent = getIntent();
		extras = myIntent.getExtras();
		if (extras != null) {
			contact = extras.getString("myfakenumber");
		}
		return contact;
	}

	/**
	 * Returns null when the intent has no extras or no such key.
	 */
	private String getContactName() {
		String contactName = null;
		Bundle extras;
		Intent myIntent = getIntent();
		extras = myIntent.getExtras();
		if (extras != null) {
			contactName = extras.getString("myfakename");
		}
		return contactName;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {
		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
		// The current time as the request code gives each pending intent its own code; the intent
		// opens the call log.
		PendingIntent pIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), showCallLog, 0);
		Notification.Builder n = new Notification.Builder(this)
				.setContentTitle("Missed call")
				.setContentText(getContactName() + " " + getContactNumber())
				.setSmallIcon(R.drawable.stat_notify_missed_call)
				.setContentIntent(pIntent).setAutoCancel(true)
				.setLights(Color.RED, 1500, 1500);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 0 means a later missed-call notification replaces an earlier one.
		notificationManager.notify(0, n.build());
	}

	// This will insert a placeholder dummy call into call logs database with
	// the given number and outgoing type
	public void insertPlaceholderCall(ContentResolver contentResolver,
			String number) {
		// The entry is dated now, has zero duration and is marked new, with empty cached name and
		// label.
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

	/**
	 * Records whether the screen was off before this screen appeared; ACQUIRE_CAUSES_WAKEUP makes
	 * the full lock turn the screen on when acquired.
	 */
	protected void createWakeLocks() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (!powerManager.isScreenOn()) {
			isScreenoff = true;
		}
		fullWakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"Loneworker - FULL WAKE LOCK");
		partialWakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen normally silences everything and clears the running flag; the pause
		// right after a screen-off launch only resets the flag.
		if (!isScreenoff) {
			if (isRunning)
				countDownTimer.cancel();
			stopMusic();
			stopMusic1();
			if (v.hasVibrator())
				v.cancel();
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt(currentrunnning, 0);
			editor.commit();
		} else {
			isScreenoff = false;
		}
		// Taken on every pause and released in onResume or onDestroy.
		partialWakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also frees the full lock acquired in wakeDevice once the screen first resumes.
		if (fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}

	}

	/**
	 * Acquires the full wake lock and disables the keyguard, then vibrates in vibrate mode, or
	 * rings and also vibrates in normal mode when vibration is ON.
	 */
	public void wakeDevice() {
		fullWakeLock.acquire();
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// Kept in a field so onDestroy can re-enable the keyguard.
		kl = km.newKeyguardLock("TAG");
		kl.disableKeyguard();
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}
		AudioManager am = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_VIBRATE:
			try {
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON"))
					v.vibrate(pattern, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			mp.start();
			try {
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON"))
					v.vibrate(pattern, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * Silences the call without calling super, so back does not close the screen.
	 */
	@Override
	public void onBackPressed() {
		stopMusic();
		countDownTimer.cancel();
		if (v.hasVibrator())
			v.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Gives back what the call took: its timer, the lock screen, the wake lock and normal audio.
		customHandler.removeCallbacks(updateTimerThread);
		kl.reenableKeyguard();
		if (partialWakeLock.isHeld())
			partialWakeLock.release();
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(currentrunnning, 0);
		editor.commit();
	}

	/**
	 * Stops and releases the ringing player only while it plays; a player already released throws
	 * from isPlaying, which is caught here.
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
