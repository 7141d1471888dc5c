/*
 * Shows a full-screen simulated incoming call: it loads the ring and voice audio chosen in the
 * "fakecall" preferences, wakes the device, dismisses the keyguard, and rings or vibrates
 * according to the ringer mode. It fills in the name and number from the launching intent's extras
 * and writes a call log row. A 50-second countdown closes the screen with a missed-call
 * notification unless the user answers or rejects first. Answering stops the ring, plays the voice
 * player and runs an mm:ss timer that finishes once the elapsed seconds equal the stored talk
 * time. Pause and destroy stop the audio and store 0 under the currentrunnning key, while resume
 * and destroy release the wake locks.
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

public class Samsung40Activity extends AppCompatActivity {
	RelativeLayout AnswerParentLayout;
	LinearLayout ParentLayout;
	LinearLayout EndCallLayout;
	LinearLayout SpeakerLayout;
	ImageView callimageview;
	ImageView callimageview1;
	TextView chosenfakename, chosenfakename1;
	TextView chosenfakenumber, chosenfakenumber1;
	TextView rejectcall;
	TextView timer;
	/**
	 * mp rings while the call is incoming and mp1 plays the caller voice after answering; both are
	 * set to loop.
	 */
	private MediaPlayer mp;
	private MediaPlayer mp1;
	Vibrator v;
	ImageView speakerimage;
	/**
	 * Set to SystemClock.uptimeMillis() at the moment of answering; the timer runnable measures
	 * elapsed time from it.
	 */
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	/**
	 * Stays 0L here, so updatedTime equals timeInMilliseconds.
	 */
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * Set true on each countdown tick and false when the countdown finishes; the answer path uses
	 * it to decide whether to cancel.
	 */
	Boolean isRunning = false;
	SharedPreferences sharedpreferences;
	/**
	 * Preference file name followed by the keys read from it; currentrunnning is written as 0 on
	 * pause and destroy.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String calleruri = "calleruri";
	public String audiouri = "audiouri";
	public String currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String vibratemode = "vibratemode";
	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * True when the screen was off at creation, so the first onPause, which comes from the screen
	 * being switched on, leaves the media playing and only resets this flag.
	 */
	Boolean isScreenoff = false;
	private AudioManager amAudioManager;
	/**
	 * Talk time in seconds after answering; 15 unless a stored int overrides it.
	 */
	int callduration = 15;
	/**
	 * Rings for 50000 ms with 1000 ms ticks; if nobody answers or rejects, onFinish closes the
	 * screen and posts the missed-call notification.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
		public void onTick(long millisUntilFinished) {
			isRunning = true;
		}

		public void onFinish() {
			finish();
			generateNotification();
			isRunning = false;
		}
	};
	/**
	 * Reposts itself with zero delay, so the display refreshes on every pass of the main thread
	 * queue until onDestroy removes it.
	 */
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			// Example: updatedTime 75400 gives secs 75, then mins 1 and secs 15, which is shown as
			// "01:15".
			int secs = (int) (updatedTime / 1000L);
			int mins = secs / 60;
			secs %= 60;
			timer.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
			// secs has already been reduced modulo 60, so the minutes are added back. For example,
			// 75 s elapsed shows 01:15 and compares 75.
			if (mins * 60 + secs == callduration) {
				finish();

			}
			// Finishing does not stop this loop; it keeps rescheduling until onDestroy calls
			// removeCallbacks.
			customHandler.postDelayed(this, 0L);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samsung40);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
		amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The default ringtone serves as the fallback for both players when no URI is stored or
		// loading the stored one throws.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// A blank audiouri, or one that fails in setDataSource or prepare, falls back to
		// MediaPlayer.create, which returns an already prepared player.
		if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
			try {
				mp = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
				Log.e("Hello", "myUri1: " + myUri1);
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
		mp.setLooping(true);
		// Communication mode is set while still ringing, and again on answer.
		amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// calleruri holds the voice that mp1 plays once the call is answered, with the same
		// fallback rule as the ringtone.
		if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
			try {
				mp1 = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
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
		v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		try {
			// getInt returns 15 when talktime was never stored. The catch handles a talktime stored
			// as a non-int, which makes getInt throw ClassCastException.
			callduration = sharedpreferences.getInt(talktime, 15);
		} catch (Exception e) {
			e.printStackTrace();
			callduration = 15;
		}
		// Must follow the assignment of v and mp, and createWakeLocks must come first, because
		// wakeDevice acquires fullWakeLock and uses both v and mp.
		createWakeLocks();
		wakeDevice();
		ParentLayout = ((LinearLayout) findViewById(R.id.ParentLayout));
		EndCallLayout = ((LinearLayout) findViewById(R.id.EndCallLayout));
		SpeakerLayout = ((LinearLayout) findViewById(R.id.SpeakerLayout));
		AnswerParentLayout = ((RelativeLayout) findViewById(R.id.AnswerParentLayout));
		chosenfakename = ((TextView) findViewById(R.id.chosenfakename));
		chosenfakenumber = ((TextView) findViewById(R.id.chosenfakenumber));
		chosenfakename1 = ((TextView) findViewById(R.id.chosenfakename1));
		chosenfakenumber1 = ((TextView) findViewById(R.id.chosenfakenumber1));
		rejectcall = ((TextView) findViewById(R.id.rejectcall));
		timer = ((TextView) findViewById(R.id.timer));
		callimageview = ((ImageView) findViewById(R.id.callimageview));
		callimageview1 = ((ImageView) findViewById(R.id.callimageview1));
		speakerimage = ((ImageView) findViewById(R.id.speakerimage));

		// A stored image is shown in both views; otherwise the small view gets the unknown-caller
		// picture and the large one a looping frame animation.
		if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
			try {
				callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
				callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));

			} catch (Exception e) {
				e.printStackTrace();
				callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
				callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
				// Get the background, which has been compiled to an AnimationDrawable object.
				AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
				// Start the animation (looped playback by default).
				frameAnimation.start();

			}

		} else {
			callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
			callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
			// Get the background, which has been compiled to an AnimationDrawable object.
			AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
			// Start the animation (looped playback by default).
			frameAnimation.start();
		}
		// Both values come from the intent extras "myfakenumber" and "myfakename" and are null
		// when the intent has no extras.
		String callNumber = getContactNumber();
		String callName = getContactName();


		// The log row is written as the screen opens, before the user answers or rejects.
		insertPlaceholderCall(getContentResolver(), getContactNumber());
		countDownTimer.start();
		chosenfakename.setText(callName);
		chosenfakename1.setText(callName);
		chosenfakenumber.setText(callNumber);
		chosenfakenumber1.setText(callNumber);

		// stopMusic1 turns the speaker on before stopping the voice; onDestroy, which follows
		// finish, then sets normal mode and turns the speaker off.
		EndCallLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stopMusic1();
				finish();
			}
		});
		// Toggles the speakerphone and swaps the button image to match the new state.
		SpeakerLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (amAudioManager.isSpeakerphoneOn()) {
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
				} else {
					speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
					amAudioManager.setSpeakerphoneOn(true);
				}
			}
		});
		ParentLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean handled = true;
				switch (event.getAction()) {
					// ACTION_DOWN only highlights; ACTION_UP answers.
					case MotionEvent.ACTION_DOWN:
						ParentLayout.setBackgroundResource(R.drawable.gs3_big_blue);
						break;
					// Answer sequence: the ring is stopped and released, vibration cancelled, the
					// voice started, the in-call layout shown and the talk timer started from now.
					case MotionEvent.ACTION_UP:
						if (isRunning) {
							countDownTimer.cancel();
						}
						stopMusic();

						v.cancel();
						amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						amAudioManager.setSpeakerphoneOn(false);
						mp1.start();
						countDownTimer.cancel();
						AnswerParentLayout.setVisibility(View.VISIBLE);
						startTime = SystemClock.uptimeMillis();
						customHandler.postDelayed(updateTimerThread, 0L);

						break;
					default:
						// Other actions, such as moves, are not consumed.
						handled = false;
						break;
				}

				return handled;
			}
		});
		rejectcall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean handled = true;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					// Reject stops the ring, the countdown and the vibration, so no missed-call
					// notification is posted.
					case MotionEvent.ACTION_UP:
						stopMusic();
						countDownTimer.cancel();
						finish();
						v.cancel();
						break;
					default:
						handled = false;
						break;
				}

				return handled;
			}
		});

	}

	/**
	 * Stops and releases the voice player only when it is playing; a player that was never started
	 * is left as it is.
	 */
	private void stopMusic1() {

		amAudioManager.setSpeakerphoneOn(true);
		try {
			if (this.mp1 != null && this.mp1.isPlaying()) {
				this.mp1.stop();
				this.mp1.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the intent carries no extras.
	 */
	private String getContactNumber() {
		String number = null;
		Intent mIntent = getIntent();
		Bundle mBundle = mIntent.getExtras();
		if (mBundle != null) {
			number = mBundle.getString("myfakenumber");
		}
		return number;
	}

	private String getContactName() {
		String name = null;
		Intent mIntent = getIntent();
		Bundle mBundle = mIntent.getExtras();
		if (mBundle != null) {
			name = mBundle.getString("myfakename");
		}
		return name;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {

		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
		// The current time, truncated to int, is used as the request code so each notification
		// gets its own PendingIntent, which opens the call log view.
		PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);

		Notification.Builder n = new Notification.Builder(this)
				.setContentTitle("Missed call")

				.setContentText(getContactName() + " " + getContactNumber())
				.setSmallIcon(R.drawable.stat_notify_missed_call)
				.setContentIntent(pIntent)
				.setAutoCancel(true)
				.setLights(Color.RED, 1500, 1500);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		notificationManager.notify(0, n.build());


	}

	/**
	 * Adds a row with the number, the current time, duration 0, outgoing type and the new flag;
	 * without WRITE_CALL_LOG permission it returns after logging and inserts nothing.
	 */
	public void insertPlaceholderCall(ContentResolver contentResolver, String number) {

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
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

			return;
		}
		contentResolver.insert(CallLog.Calls.CONTENT_URI, values);

	}

	/**
	 * Records whether the screen was off at creation and builds both locks without acquiring them;
	 * the full lock wakes the screen when wakeDevice acquires it.
	 */
	protected void createWakeLocks() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (!powerManager.isScreenOn()) {
			isScreenoff = true;
		}
		this.fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
		this.partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isScreenoff) {
			if (this.isRunning) {
				this.countDownTimer.cancel();
			}
			stopMusic();
			stopMusic1();
			if (this.v.hasVibrator()) {
				this.v.cancel();
			}
			//save the current status
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt(currentrunnning, 0);
			editor.commit();
		} else {
			isScreenoff = false;
		}
		// Each pause holds the CPU awake so the countdown and playback go on with the screen off;
		// onResume or onDestroy releases it.
		partialWakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Releasing the full lock taken in wakeDevice lets the screen sleep normally once the
		// activity is in front.
		if (fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	public void wakeDevice() {
		this.fullWakeLock.acquire();
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();
		// Sixty steps of 1500 ms alternate wait and buzz; repeat index 1 makes the pattern loop
		// until v.cancel().
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++)
			pattern[i] = 1500;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Silent does nothing, vibrate mode only vibrates, and normal mode rings and vibrates;
		// vibration is skipped unless vibratemode is "ON", which is the default when unset.
		switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				try {

					if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
						v.vibrate(pattern, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				mp.start();
				try {
					if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
						v.vibrate(pattern, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}

	}

	/**
	 * super is not called, so Back silences the ring without closing the screen or posting the
	 * missed-call notification.
	 */
	@Override
	public void onBackPressed() {
		stopMusic();
		countDownTimer.cancel();
		if (v.hasVibrator()) {
			v.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Gives back the lock screen, the wake lock and normal audio that the call took.
		keyguardLock.reenableKeyguard();
		if (partialWakeLock.isHeld())
			partialWakeLock.release();
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);
		// stop the call timer so it does not keep running after the screen is gone
		customHandler.removeCallbacks(updateTimerThread);
		//save the current status
		SharedPreferences.Editor editor = sharedpreferences.edit();
		// Stores 0 under currentrunnning here, as onPause does.
		editor.putInt(currentrunnning, 0);
		editor.commit();
	}

	/**
	 * Stops and releases the ring player only when it is playing, so a second call after release
	 * is caught by the catch block.
	 */
	private void stopMusic() {

		try {
			if (this.mp != null && this.mp.isPlaying()) {
				this.mp.stop();
				this.mp.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
