/*
 * Simulates an incoming phone call screen. On creation it loads a ringtone and a caller audio clip
 * from stored preference URIs, wakes and unlocks the device, rings or vibrates according to the
 * ringer mode, and writes a call-log row when permission allows. A 50-second countdown closes the
 * screen with a missed-call notification unless the user answers or declines first. Answering
 * stops the ringing, swaps the layout to in-call controls, loops the caller clip and runs a
 * handler-driven elapsed timer that closes the screen once it reaches the stored talk time. Pause,
 * resume and destroy share the wake locks, keyguard lock, audio mode and a running flag in
 * preferences.
 */
package com.dranoro.fakecall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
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
import android.provider.CallLog.Calls;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HtcActivity extends AppCompatActivity {
	/**
	 * wakeDevice acquires the full lock to turn the screen on, and the next onResume releases it;
	 * the partial lock is taken on every pause and released on resume or destroy.
	 */
	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardLock keyguardLock;
	Vibrator v;
	RelativeLayout mute_layout;
	Button end_call;
	ImageView SpeakerLayout;
	private AudioManager amAudioManager;
	SharedPreferences sharedpreferences;
	private MediaPlayer mp;
	private MediaPlayer mp1;
	ImageView photoIV;
	TextView timer, nameTV, numberTV,incoming_call_text;

	Button people, board, wait_answer, wait_endcall;

	/**
	 * Uptime in milliseconds at the moment the call was answered; stays zero until then.
	 */
	private long startTime = 0L;
	private Handler customHandler = new Handler();

	long timeInMilliseconds = 0L;
	/**
	 * Added to the elapsed time but never changed in this class, so updatedTime equals the time
	 * since answering.
	 */
	long timeSwapBuff = 0L;
	long updatedTime = 0L;

	/**
	 * Set true by each countdown tick and false when the countdown finishes; answering and pausing
	 * check it before cancelling.
	 */
	Boolean isRunning = false;

	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String calleruri = "calleruri";
	public String audiouri = "audiouri";
	public String currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String vibratemode = "vibratemode";

	/**
	 * Set in createWakeLocks when the screen was off at launch, so the next onPause skips its
	 * teardown once and clears the flag.
	 */
	Boolean isScreenoff = false;

	/**
	 * Talk time in seconds after answering; the timer runnable closes the screen when the elapsed
	 * whole seconds equal it.
	 */
	int callduration = 15;

	/**
	 * A 50-second ring window with one-second ticks; if neither button ends it first, onFinish
	 * closes the screen and posts the missed-call notification.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50 * 1000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {

			isRunning = true;
		}

		@Override
		public void onFinish() {

			finish();
			generateNotification();
			isRunning = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_htc);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
		amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		// A blank stored URI, or one that fails to load, falls back to the default system
		// ringtone.
		if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
			try {
				mp = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
				Log.e("Hello", "myUri1: "+myUri1);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(getApplicationContext(), myUri1);
				mp.prepare();

			} catch (Exception e)

			{
				e.printStackTrace();
				mp = MediaPlayer.create(getApplicationContext(), notification);
			}
		} else {
			mp = MediaPlayer.create(getApplicationContext(), notification);
		}

		// Looping keeps the ringtone going until stopMusic runs.
		mp.setLooping(true);

		amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		// mp1 holds the clip heard after answering; it uses the same fallback to the default
		// ringtone as mp.
		if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
			try {
				mp1 = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
				Log.e("Hello", "myUri1: "+myUri1);
				mp1.setDataSource(getApplicationContext(), myUri1);
				mp1.prepare();

			} catch (Exception e)

			{
				e.printStackTrace();
				mp1 = MediaPlayer.create(getApplicationContext(), notification);
			}
		} else {
			mp1 = MediaPlayer.create(getApplicationContext(), notification);
		}
		mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp1.setLooping(true);

		v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// The wake locks must exist before wakeDevice acquires the full one.
		createWakeLocks();
		wakeDevice();
		
		photoIV = (ImageView) findViewById(R.id.photoIV);
		nameTV = (TextView) findViewById(R.id.nameTV);
		numberTV = (TextView) findViewById(R.id.numberTV);
		incoming_call_text = (TextView) findViewById(R.id.incoming_call_text);
		timer = (TextView) findViewById(R.id.timer);
		wait_answer = (Button) findViewById(R.id.wait_answer);
		wait_endcall = (Button) findViewById(R.id.wait_endcall);
		board = (Button) findViewById(R.id.board);
		people = (Button) findViewById(R.id.people);
		end_call = (Button) findViewById(R.id.end_call);
		SpeakerLayout = (ImageView) findViewById(R.id.SpeakerLayout);
		mute_layout = (RelativeLayout) findViewById(R.id.mute_layout);

		if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {

			try {
				photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
			} catch (Exception e) {
				e.printStackTrace();
				photoIV.setBackgroundResource(R.drawable.phone_default_300_htc);
			}

		} else {
			photoIV.setBackgroundResource(R.drawable.phone_default_300_htc);
		}

		String callNumber = getContactNumber();
		String callName = getContactName();


			// The number is read from the intent again; the row is written only if call-log write
			// permission is granted.
			insertPlaceholderCall(getContentResolver(), getContactNumber());


		countDownTimer.start();

		try {
			// Defaults to 15 when nothing is stored; a stored value of another type throws
			// ClassCastException and falls back to 15.
			callduration = sharedpreferences.getInt(talktime, 15);
		} catch (Exception e) {
			e.printStackTrace();
			callduration = 15;
		}

		nameTV.setText(callName);
		numberTV.setText(callNumber);
		end_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg) {

				stopMusic1();
				finish();

			}
		});
		SpeakerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg) {

				if (amAudioManager.isSpeakerphoneOn()) {
					SpeakerLayout.setImageResource(R.drawable.speaker_on_disable_htc);
					SpeakerLayout.setBackgroundResource(R.drawable.htc_waitcall_but_backg);
					amAudioManager.setSpeakerphoneOn(false);
				} else {
					SpeakerLayout.setImageResource(R.drawable.speaker_on_on);
					SpeakerLayout.setBackgroundResource(R.drawable.htc_recive_call_but_backg_on);
					amAudioManager.setSpeakerphoneOn(true);
				}

			}
		});
		wait_answer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg, MotionEvent motion) {

				// ACTION_DOWN returns true so the view keeps receiving the gesture and later gets
				// ACTION_UP, where the call is answered.
				boolean handled = false;
				switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					handled = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_UP:
					if (isRunning) {
						// Cancelling the countdown here keeps the missed-call notification from
						// being posted.
						countDownTimer.cancel();
					}
					stopMusic();

					v.cancel();

					amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					amAudioManager.setSpeakerphoneOn(false);
					mp1.start();
					countDownTimer.cancel();
					wait_answer.setVisibility(View.GONE);
					wait_endcall.setVisibility(View.GONE);
					mute_layout.setVisibility(View.VISIBLE);
					board.setVisibility(View.VISIBLE);
					people.setVisibility(View.VISIBLE);
					end_call.setVisibility(View.VISIBLE);
					incoming_call_text.setVisibility(View.GONE);
					timer.setVisibility(View.VISIBLE);
					// The timer runnable measures elapsed time from this value on every run.
					startTime = SystemClock.uptimeMillis();
					customHandler.postDelayed(updateTimerThread, 0);
					handled = true;
					break;

				default:
					break;
				}

				return handled;

			}
		});
		wait_endcall.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg, MotionEvent motion) {

				boolean handled = false;
				switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					handled = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_UP:
					// Declining also cancels the countdown, so no missed-call notification
					// appears, then closes the screen.
					stopMusic();
					countDownTimer.cancel();
					finish();
					v.cancel();

					handled = true;
					break;

				default:
					break;
				}

				return handled;

			}
		});

	}

	/**
	 * Returns the "myfakenumber" extra, or null when the intent has no extras or lacks that key.
	 */
	private String getContactNumber() {

		String mynumber = null;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		if (extras != null) {
			mynumber = extras.getString("myfakenumber");
		}

		return mynumber;
	}

	private String getContactName() {

		// Same lookup as getContactNumber, for the "myfakename" extra.
		String myname = null;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		if (extras != null) {
			myname = extras.getString("myfakename");
		}

		return myname;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		intent.setType(CallLog.Calls.CONTENT_TYPE);

		// The request code is the current time truncated to int, so each notification gets its own
		// pending intent that opens the call log.
		PendingIntent pIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), intent, 0);

		Notification.Builder n = new Notification.Builder(this)
				.setContentTitle("Missed call")
				.setContentText(
						getContactName() + " " + getContactNumber())
				.setSmallIcon(R.drawable.stat_notify_missed_call)
				.setContentIntent(pIntent)
				.setAutoCancel(true)
				.setLights(Color.RED,1500,1500);

		// gets a builder and returns you an instance of Notification

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 0 means a newer missed-call notification replaces an earlier one.
		notificationManager.notify(0, n.build());

	}

	/**
	 * Builds an outgoing call-log row for the given number with zero duration, the current
	 * timestamp, the new flag set, and an empty cached name and label. Without WRITE_CALL_LOG
	 * permission nothing is inserted and no error is raised.
	 */
	public void insertPlaceholderCall(ContentResolver contentResolver,
									  String number) {
		ContentValues values = new ContentValues();

		values.put(Calls.NUMBER, number);
		values.put(Calls.DATE, System.currentTimeMillis());
		values.put(Calls.DURATION, 0);
		values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
		values.put(Calls.NEW, 1);

		values.put(Calls.CACHED_NAME, "");
		values.put(Calls.CACHED_NUMBER_TYPE, 0);
		values.put(Calls.CACHED_NUMBER_LABEL, "");


		Log.e("Hello", "Inserting call log placeholder for " + number);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
			contentResolver.insert(Calls.CONTENT_URI, values);
		}

	}


	protected void createWakeLocks() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Records whether the screen was off before the full wake lock turns it on.
		if (!pm.isScreenOn()) {
			isScreenoff = true;
		}

		fullWakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Loneworker - PARTIAL WAKE LOCK");
	}

	/**
	 * Switches speakerphone on, then stops and releases the caller clip only while it is playing;
	 * a player that never started is left as is.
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

	@Override
	protected void onPause() {

		super.onPause();

		// When the screen was on at launch, pausing stops the countdown, both players and the
		// vibration, and marks the call as not running.
		if(!isScreenoff){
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

		// Acquired on every pause; onResume or onDestroy releases it if held.
		partialWakeLock.acquire();
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (fullWakeLock.isHeld())
			fullWakeLock.release();

		if (partialWakeLock.isHeld())
			partialWakeLock.release();
	}

	public void wakeDevice() {
		fullWakeLock.acquire();
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();

		// Every entry is 1500 ms, so off and on phases each last 1.5 s; repeat index 1 makes the
		// pattern loop from its second entry until v.cancel().
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Silent mode neither rings nor vibrates; vibrate mode only vibrates; normal mode rings
		// and vibrates. Vibration needs the vibratemode preference to be "ON", which is also the
		// default.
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

	// Timer thread for showing time in timer textview
	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			// For 9,400 ms elapsed, integer division gives 9 seconds and 0 minutes, shown as
			// 00:09.
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;

			timer.setText("" + String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));

			// The whole elapsed seconds are matched, minutes included; 75 s elapsed shows 01:15
			// and compares 75.
			if(mins * 60 + secs == callduration){
				finish();
			}

			// Reposted with no delay, so it runs again on the next pass of the message loop until
			// onDestroy removes it.
			customHandler.postDelayed(this, 0);
		}

	};

	@Override
	public void onBackPressed() {

		// Back silences the ringing and vibration and stops the countdown.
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
		// Restores the lock screen that wakeDevice disabled.
		keyguardLock.reenableKeyguard();
		if (partialWakeLock.isHeld())
			partialWakeLock.release();
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);

		// Marks the fake call as no longer running, matching what onPause writes.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(currentrunnning, 0);
		editor.commit();

	}

	/**
	 * Stops and releases the ringtone only while it is playing, so repeat calls from several
	 * handlers skip a player already stopped.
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
