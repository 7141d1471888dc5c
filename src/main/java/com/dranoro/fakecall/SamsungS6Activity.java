/*
 * Shows a simulated incoming-call screen. It rings and vibrates according to the ringer mode. Once
 * answered, it plays a second clip while a label counts up to the configured talk time. Settings
 * come from the "fakecall" shared preferences, and the caller name and number come from intent
 * extras. onCreate prepares two media players, wakes the device through createWakeLocks and
 * wakeDevice, writes a call-log row and starts a 50-second countdown; if that countdown ends
 * unanswered, the screen closes and posts a missed-call notification. The answer, reject, end,
 * back, pause and destroy paths each stop some of the sound, vibration, timers and locks, and
 * onDestroy puts audio mode and the keyguard back.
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SamsungS6Activity extends AppCompatActivity {
	ImageView EndCallLayout,imageView,imageView1,speakerimage;
	LinearLayout SpeakerLayout;
	TextView timer,chosenfakename,chosenfakename1,chosenfakenumber,chosenfakenumber1,rejectcall,answercall;
	RelativeLayout AnswerParentLayout,CallParentLayout;
	SharedPreferences sharedpreferences;
	/**
	 * Set true on every countdown tick and false when the countdown finishes; the answer handler
	 * and onPause check it before cancelling.
	 */
	Boolean isRunning = false;
	private MediaPlayer mp,mp1;
	Vibrator v; 
	private String networkCarrier;
	/**
	 * mypreference names the preferences file; the other strings are keys. currentrunnning is only
	 * written here, as 0, on pause and on destroy.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String calleruri = "calleruri";
	public String audiouri = "audiouri";
	public String currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String vibratemode = "vibratemode";
	/**
	 * startTime is uptime in milliseconds at the moment of answering; timeSwapBuff stays 0 in this
	 * class, so updatedTime is simply the time since answering.
	 */
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	PowerManager.WakeLock fullWakeLock, partialWakeLock;
	KeyguardManager.KeyguardLock kl;
	/**
	 * True when the screen was off at creation. The first onPause after that then skips the
	 * teardown and resets the flag, so only later pauses stop the call.
	 */
	Boolean isScreenoff = false;
	/**
	 * Talk time in whole seconds after which an answered call closes itself.
	 */
	int callduration = 15;
	private AudioManager amAudioManager;

	/**
	 * 50,000 ms with 1,000 ms ticks: unless something cancels it, an unanswered call ends about 50
	 * seconds after onCreate.
	 */
	CountDownTimer countDownTimer= new CountDownTimer(50000, 1000) {
		public void onTick(long millisUntilFinished) {
			isRunning = true;
		}
		
		public void onFinish() {
			// finish only schedules teardown, so the notification below is still posted.
			finish();
			generateNotification();
			isRunning = false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samsung_s6);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference,Context.MODE_PRIVATE);
		amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The default ringtone is the fallback for both players whenever a stored URI is blank or
		// fails to load.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// A missing key reads as "", so a blank audiouri uses the ringtone; a URI that throws in
		// setDataSource or prepare is caught and also falls back.
		if(!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase(""))
		{
			try{
				mp = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
				Log.e("Hello","myUri1: "+myUri1);
				// The stream type is set before prepare, which MediaPlayer requires for it to take
				// effect.
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(getApplicationContext(), myUri1);
				mp.prepare();
			}
			catch (Exception e) {
				e.printStackTrace();
				mp = MediaPlayer.create(getApplicationContext(), notification);
			}
		}
		else
		{
			mp = MediaPlayer.create(getApplicationContext(), notification);
		}
		mp.setLooping(true);
		// In-communication mode is set while still ringing; onDestroy returns it to MODE_NORMAL.
		amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


		// The second player holds the audio heard after answering, with the same blank and failure
		// fallbacks as the ringtone player.
		if(!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase(""))
		{
			try{
				mp1 = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
				Log.e("Hello","myUri1: "+myUri1);
				mp1.setDataSource(getApplicationContext(), myUri1);
				mp1.prepare();
			}
			catch (Exception e) {
				e.printStackTrace();
				mp1 = MediaPlayer.create(getApplicationContext(), notification);
			}
		}
		else
		{
			mp1 = MediaPlayer.create(getApplicationContext(), notification);
		}
		mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp1.setLooping(true);
		
		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE); 
		
		// createWakeLocks must run before wakeDevice, which acquires fullWakeLock; mp, v and
		// sharedpreferences must already be set because wakeDevice may start ringing and
		// vibrating.
		createWakeLocks();
		wakeDevice();
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		imageView = (ImageView)findViewById(R.id.imageView);
		speakerimage  = (ImageView)findViewById(R.id.speakerimage);
		EndCallLayout = (ImageView)findViewById(R.id.EndCallLayout);
		SpeakerLayout= (LinearLayout)findViewById(R.id.SpeakerLayout);
		timer = (TextView)findViewById(R.id.timer);
		chosenfakename1 = (TextView)findViewById(R.id.chosenfakename1);
		chosenfakename = (TextView)findViewById(R.id.chosenfakename);
		chosenfakenumber1 = (TextView)findViewById(R.id.chosenfakenumber1);
		chosenfakenumber = (TextView)findViewById(R.id.chosenfakenumber);
		rejectcall = (TextView)findViewById(R.id.rejectcall);
		answercall = (TextView)findViewById(R.id.answercall);
		AnswerParentLayout = (RelativeLayout)findViewById(R.id.AnswerParentLayout);
		CallParentLayout = (RelativeLayout)findViewById(R.id.CallParentLayout);
		try 
		{
			// getInt gives 15 when the key is absent. A stored value of another type throws, and 15
			// is used instead.
			callduration = sharedpreferences.getInt(talktime, 15);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			callduration = 15;
		}
		// Both avatar views show the stored image; a blank URI or one that throws hides both.
		if(!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase(""))
		{
			try {
		    imageView.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
		    imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
			}
			catch (Exception e) {
				e.printStackTrace();
				imageView.setVisibility(View.INVISIBLE);
				imageView1.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			imageView.setVisibility(View.INVISIBLE);
			imageView1.setVisibility(View.INVISIBLE);
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		networkCarrier = tm.getNetworkOperatorName();
		TextView titleBar = (TextView) findViewById(R.id.textView1);
		if(networkCarrier != null)
		{
			titleBar.setText("Incoming call");
		}
		else
		{
			titleBar.setText("Incoming call");	
		}

		// Both values are null when the intent has no extras; "myfakenumber" and "myfakename" are
		// the expected keys.
		String callNumber = getContactNumber();
		String callName = getContactName();
		// One call-log row is written per creation, and only when the permission is granted.
		insertPlaceholderCall(getContentResolver(),getContactNumber());
		countDownTimer.start();
		chosenfakename1.setText(callName);
	    chosenfakename.setText(callName);
	    chosenfakenumber.setText(callNumber);
	    chosenfakenumber1.setText(callNumber);
		
	    // Ends an answered call: stops the caller audio, then closes; onDestroy restores audio
	    // mode and the keyguard.
	    EndCallLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopMusic1();
				finish();
			}});
	    
	    // Flips the speakerphone and swaps the icon to match the new state.
	    SpeakerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(amAudioManager.isSpeakerphoneOn())
				{
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage.setImageResource(R.drawable.s6_speak);
				}
				else
				{
					amAudioManager.setSpeakerphoneOn(true);
					speakerimage.setImageResource(R.drawable.s6_speak_on);
				}
			}});

	    // ACTION_DOWN returns true so the view keeps receiving the gesture and gets the matching
	    // ACTION_UP, where the call is answered; other actions return false.
	    answercall.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					return true;
				case MotionEvent.ACTION_UP:

					if(isRunning)
					{
						countDownTimer.cancel();
					}
					// Ringing and vibration stop before the caller audio starts; then the answered
					// layout replaces the ringing one and the timer starts.
					stopMusic();
					v.cancel();
					amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					amAudioManager.setSpeakerphoneOn(false);
					mp1.start();
					CallParentLayout.setVisibility(View.GONE);
					AnswerParentLayout.setVisibility(View.VISIBLE);
					timer.setVisibility(View.VISIBLE);
					countDownTimer.cancel();
					startTime = SystemClock.uptimeMillis();
					// A zero delay makes the first label update run at once.
					customHandler.postDelayed(updateTimerThread, 0);
					return true;
				}

				return false;
			}
		});
	    
	    // Rejecting stops the ring, vibration and countdown and closes without posting a
	    // missed-call notification.
	    rejectcall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopMusic();
				finish();
				v.cancel();
				countDownTimer.cancel();
			}
		});
	
	}

	/**
	 * Turns the speaker on, then stops and releases the caller player only if it is playing; any
	 * exception is logged and ignored.
	 */
	private void stopMusic1()
	{
		amAudioManager.setSpeakerphoneOn(true);
		try
		{
			if(mp1!=null)
			{
				if(mp1.isPlaying())
				{
					mp1.stop();
					mp1.release();
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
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

	//Generate Notification
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification()
	{
		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
		// Tapping the notification opens the call log; the request code is taken from the current
		// time.
		PendingIntent pIntent = PendingIntent.getActivity(SamsungS6Activity.this, (int) System.currentTimeMillis(), showCallLog, 0);
		Notification.Builder n  = new Notification.Builder(this)
		.setContentTitle("Missed call")
		.setContentText(getContactName()+" "+getContactNumber())
		.setSmallIcon(R.drawable.stat_notify_missed_call)
		.setContentIntent(pIntent)
		.setAutoCancel(true)
		.setLights(Color.RED, 1500, 1500);
		NotificationManager notificationManager = 
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// With the fixed id 0, a newer missed-call notification replaces an earlier one.
		notificationManager.notify(0, n.build());
	}
	//Add call log
	public void insertPlaceholderCall(ContentResolver contentResolver, String number) {

		// Builds an outgoing-type row with the current time, zero duration, the new flag set and
		// empty cached name and label; without WRITE_CALL_LOG nothing is inserted.
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);

		values.put(CallLog.Calls.DATE, System.currentTimeMillis());

		values.put(CallLog.Calls.DURATION, 0);

		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);

		values.put(CallLog.Calls.NEW, 1);

		values.put(CallLog.Calls.CACHED_NAME, "");

		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);

		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
			contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
	}

	//Runnable for call timer
	private Runnable updateTimerThread = new Runnable() {
		public void run() {

			// Worked example: 75,400 ms since answering gives totalSecs 75, mins 1, secs 15, shown
			// as "01:15".
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;

			int totalSecs = (int) (updatedTime / 1000);
			int mins = totalSecs / 60;
			int secs = totalSecs % 60;
			timer.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
			// The whole elapsed seconds are compared. With callduration 15, the screen closes when
			// the label shows 00:15.
			if(mins*60+secs==callduration){
				// With callduration 0 this fires on the first run, since 0 ms after answering
				// gives 0 seconds.
				finish();
			}
			// The runnable reposts itself with no delay, so it keeps updating until onDestroy
			// removes it.
			customHandler.postDelayed(this, 0);
		}
	};

	/**
	 * Records whether the screen is off and creates both wake locks without acquiring them.
	 */
	protected void createWakeLocks() {
		// Here we create a Partial Wake Lock and a Full Wake Lock
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn()) {
			isScreenoff = true ;
		}
		Log.e("Hello","isScreenoff: "+isScreenoff);
		// ACQUIRE_CAUSES_WAKEUP makes acquiring the full lock turn the screen on.
		fullWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "Loneworker - PARTIAL WAKE LOCK");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A normal pause stops countdown, both players and vibration; they are not restarted on
		// resume.
		if(!isScreenoff)
		{
			if(isRunning)
			{
				countDownTimer.cancel();
			}
			stopMusic();
			stopMusic1();
			if(v.hasVibrator())
				v.cancel();
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt(currentrunnning, 0);
			editor.commit();
		}else
			isScreenoff = false;
		// Acquired on every pause and released in onResume or onDestroy, so the CPU stays awake
		// while the screen is in the background.
		partialWakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once the activity is in the foreground, the full wake lock is released
		if (fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}
		// The partial wake lock should be released
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	/**
	 * Wakes the screen, disables the keyguard and starts ringing as the current ringer mode
	 * allows.
	 */
	public void wakeDevice() {
		// Wake the screen
		fullWakeLock.acquire();
		// Disable the keyguard so the call screen shows above the lock screen.
		kl = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");
		kl.disableKeyguard();
		//Set up for vibration pattern
		long[] pattern = new long[60]; // make array of longs
		for (int x=0;x < pattern.length;x++) {
			pattern[x] = 1500;
		}
		// Start ringing
		final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent mode neither rings nor vibrates; vibrate mode only vibrates; normal mode rings
		// and also vibrates. An absent vibratemode key counts as "ON".
		switch( am.getRingerMode() ){
		case AudioManager.RINGER_MODE_SILENT:
			//Silent Mode
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			//Vibrate
			try {
					if(sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
							v.vibrate(pattern,1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			//Normal 
			mp.start();
			try {
				if(sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
					v.vibrate(pattern,1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	@Override
	public void onBackPressed() {
		stopMusic();
		countDownTimer.cancel();
		if(v.hasVibrator())
			v.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Gives back what the call took: its timer, the lock screen, the wake lock and normal audio.
		customHandler.removeCallbacks(updateTimerThread);
		// kl is never null here, since wakeDevice creates it during onCreate.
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
	 * Blanks imageuri and audiouri, which onCreate treats as unset, giving hidden avatars and the
	 * default ringtone.
	 */
	private void ResetImageUri()
	{
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(imageuri,"");
		editor.putString(audiouri,"");
		editor.commit();	
	}
	/**
	 * Stops and releases the ringtone player only if it is playing; exceptions are logged and
	 * ignored.
	 */
	private void stopMusic()
	{
		try
		{
			if(mp!=null)
			{
				if(mp.isPlaying())
				{
					mp.stop();
					mp.release();
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
