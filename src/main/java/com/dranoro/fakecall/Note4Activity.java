/*
 * Shows a full-screen incoming-call screen for a name and number taken from intent extras, ringing
 * with a stored or default ringtone and vibrating according to the ringer mode. onCreate prepares
 * two looping players, mp for ringing and mp1 for audio after answering, wakes the device and
 * starts a 50-second countdown. If the countdown ends first, the screen closes and posts a
 * missed-call notification. Touching the answer view stops ringing, plays mp1 and runs an
 * elapsed-time display that closes the screen at the stored talk time. Shared preferences named
 * "fakecall" supply the audio, image, talk time and vibrate settings.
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

public class Note4Activity extends ActionBarActivity {

	LinearLayout ParentLayout,EndCallLayout,SpeakerLayout;
	TextView textView1;
	private AudioManager amAudioManager;
	private MediaPlayer mp,mp1;

	private long startTime = 0L;

	private Handler customHandler = new Handler();

	/**
	 * Elapsed-time state for the answered call: startTime is set on answer, and updatedTime is
	 * timeSwapBuff plus the uptime passed since then.
	 */
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * Becomes true on the first countdown tick and false when it finishes, so the answer and pause
	 * paths cancel the countdown only once it has ticked.
	 */
	Boolean isRunning=false;
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String calleruri = "calleruri";
	public String currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String vibratemode = "vibratemode";

	/**
	 * Set when the screen was off at creation; the next onPause then skips stopping audio and
	 * clears the flag, so only later pauses tear the call down.
	 */
	Boolean isScreenoff=false;
	// SharedPreferences
	SharedPreferences sharedpreferences;


	ImageView imageView,imageView1,imageView2,RingingImageview,speakerimage;

	RelativeLayout AnswerLayout,CallLayout,ImageLayout,ImageLayout1,RejectMessageLayout;

	TextView answerCall,rejectCall,timer;

	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardManager.KeyguardLock kl;

	Vibrator v;

	private String networkCarrier;

	/**
	 * Seconds an answered call lasts before the screen closes, read from the talktime preference.
	 */
	int callduration=15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note4);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sharedpreferences = getSharedPreferences(mypreference,   
				Context.MODE_PRIVATE);


		amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		// A blank audiouri uses the default ringtone, and a stored uri that fails to parse or
		// prepare falls back to it too.
		if(!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")){
			try{
				mp = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
				Log.e("Hello", "myUri1: "+myUri1);
				mp.setDataSource(getApplicationContext(),
						myUri1);
				mp.prepare();
			}catch(Exception e){
				e.printStackTrace();
				mp= MediaPlayer.create(getApplicationContext(),
						notification);
			}
		}else{
			mp = MediaPlayer.create(getApplicationContext(),
					notification);
		}
		
		// Both players loop, so ringing and call audio continue until stopMusic or stopMusic1
		// stops them.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setLooping(true);
		amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		if(!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")){
			try{
				mp1 = new MediaPlayer();
				Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
				Log.e("Hello", "myUri1: "+myUri1);
				mp1.setDataSource(getApplicationContext(),
						myUri1);
				mp1.prepare();
			}catch(Exception e){
				e.printStackTrace();
				mp1 = MediaPlayer.create(getApplicationContext(),
						notification);
			}
		}else{
			mp1 = MediaPlayer.create(getApplicationContext(),
					notification);
		}
		

		mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp1.setLooping(true);
		v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		try{
			// The default is 15 when nothing is stored. The catch covers a value stored under
			// another type and falls back to 15.
			callduration=sharedpreferences.getInt(talktime, 15);
		}catch(Exception e){
			e.printStackTrace();
			callduration=15;
		}
		

		// Must run after mp and v are set, because wakeDevice acquires the full wake lock created
		// here and may start mp and the vibrator.
		createWakeLocks();
		wakeDevice();


		TextView fakeName = (TextView) findViewById(R.id.chosenfakename);
		TextView fakeNumber = (TextView) findViewById(R.id.chosenfakenumber);

		timer=(TextView) findViewById(R.id.timer);
		textView1=(TextView) findViewById(R.id.textView1);

		EndCallLayout=(LinearLayout) findViewById(R.id.EndCallLayout);

		SpeakerLayout=(LinearLayout) findViewById(R.id.SpeakerLayout);

		ParentLayout=(LinearLayout) findViewById(R.id.ParentLayout);
		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
		AnswerLayout=(RelativeLayout) findViewById(R.id.AnswerLayout);
		CallLayout=(RelativeLayout) findViewById(R.id.CallLayout);
		ImageLayout1=(RelativeLayout) findViewById(R.id.ImageLayout1);
		ImageLayout=(RelativeLayout) findViewById(R.id.ImageLayout);
		RejectMessageLayout=(RelativeLayout) findViewById(R.id.RejectMessageLayout);
		answerCall=(TextView) findViewById(R.id.answercall);
		rejectCall=(TextView) findViewById(R.id.rejectcall);

		imageView2=(ImageView) findViewById(R.id.imageView2);
		imageView=(ImageView) findViewById(R.id.imageView);
		imageView1=(ImageView) findViewById(R.id.imageView1);
		RingingImageview=(ImageView) findViewById(R.id.RingingImageview);
		speakerimage=(ImageView) findViewById(R.id.speakerimage);

		// The stored image is shown only when imageuri is non-blank; if setting it throws, the
		// fallback layout is shown instead.
		if(!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")){
			try{
				ImageLayout.setVisibility(View.VISIBLE);
				ImageLayout1.setVisibility(View.GONE);
				imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
			}catch(Exception e){
				e.printStackTrace();
				ImageLayout.setVisibility(View.GONE);
				ImageLayout1.setVisibility(View.VISIBLE);
			}
		}


		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		networkCarrier = tm.getNetworkOperatorName();

		String callNumber=getContactNumber();
		String callName = getContactName();
		
		// Adds a call log entry for the number extra; insertPlaceholderCall writes it only when
		// WRITE_CALL_LOG is granted.
		insertPlaceholderCall(getContentResolver(), getContactNumber());

		countDownTimer.start();

		fakeName.setText(callName);
		fakeNumber.setText(callNumber);


		// Ending the call stops mp1; finish then leads to onDestroy, which restores normal audio
		// mode and the speaker.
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
				if(amAudioManager.isSpeakerphoneOn()){
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage.setImageResource(R.drawable.note_spearker);
				}else{
					amAudioManager.setSpeakerphoneOn(true);
					speakerimage.setImageResource(R.drawable.s6_speak_on);
				}
			}
		});


		answerCall.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v1, MotionEvent event) {
				switch ( event.getAction() )
				{
				// Returning true on the press makes the view receive the later ACTION_UP that
				// answers the call.
				case MotionEvent.ACTION_DOWN:
					ParentLayout.setBackgroundResource(R.drawable.s5_jog_tab_left_bg_press);
					imageView.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
					return true;
				// Release answers: cancel the countdown so no missed-call notice follows, stop
				// ringing and vibration, play mp1 with the speaker off, switch to the answered
				// layout and start the timer.
				case MotionEvent.ACTION_UP:
				{

					if(isRunning){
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
					startTime = SystemClock.uptimeMillis();
					customHandler.postDelayed(updateTimerThread, 0);


					return true;

				}
				}

				// Other touch actions, such as moves, are not consumed.
				return false;
			}
		});


		// Cancelling the countdown here keeps onFinish from posting a missed-call notification
		// after rejecting.
		rejectCall.setOnClickListener(new View.OnClickListener() {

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
	 * Returns the "myfakenumber" extra, or null when there are no extras or the key is absent.
	 */
	private String getContactNumber() {
		String contact=null;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		if (extras != null) {
			contact= extras.getString("myfakenumber");
		}
		return contact;
	}

	/**
	 * Returns the "myfakename" extra, or null when there are no extras or the key is absent.
	 */
	private String getContactName() {
		String contactName=null;
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		if (extras != null) {
			contactName= extras.getString("myfakename");
		}
		return contactName;
	}

	/**
	 * Runs on the main thread and reposts itself, so it keeps updating until onDestroy removes it.
	 */
	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			// Whole seconds split into minutes and seconds: 75,400 ms gives 75 s, shown as
			// "01:15".
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;

			timer.setText(""+String.format("%02d", mins) + ":"+ String.format("%02d", secs));

			// The call screen closes when the whole elapsed seconds reach the stored talk time. The
			// default of 15 closes it at 00:15.
			if(mins*60+secs==callduration){
				finish();
			}

			// A zero delay re-runs the check many times a second, so the exact-second match in the
			// check above is not skipped.
			customHandler.postDelayed(this, 0);
		}

	};


	/**
	 * Ring window of 50,000 ms with a tick each second; nothing but isRunning and a log line
	 * happens per tick.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

		public void onTick(long millisUntilFinished) {
			Log.e("Hello", "seconds remaining: " + millisUntilFinished / 1000);
			isRunning=true;

		}

		// Unanswered after 50 s: the screen closes and a missed-call notification shows the name
		// and number extras.
		public void onFinish() {

			finish();
			generateNotification();
			isRunning=false;
		}
	};

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {

		Intent showCallLog = new Intent();
		showCallLog.setAction(Intent.ACTION_VIEW);
		showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
		// The request code comes from the current time, and the intent opens the call log list
		// when the notification is tapped.
		PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);

		Notification.Builder n  = new Notification.Builder(this)
		.setContentTitle("Missed call")
		.setContentText( getContactName()+" "+getContactNumber())
		.setSmallIcon(R.drawable.stat_notify_missed_call)
		.setContentIntent(pIntent)
		.setAutoCancel(true)
		.setLights(Color.RED, 1500, 1500);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The fixed id 0 means a new missed-call notice replaces the previous one.
		notificationManager.notify(0, n.build());
	}
	

	/**
	 * Writes an outgoing entry dated now with zero duration, marked new, with empty cached name
	 * and label; without the permission nothing is inserted.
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
		Log.e("Hello","Inserting call log placeholder for " + number);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
				== PackageManager.PERMISSION_GRANTED) {
			contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
		
	}
	
	
	protected void createWakeLocks(){
		// One wake lock turns the screen on at full brightness,
		// the other keeps the CPU running while the screen is off.

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Records that the screen was off before the wake lock turns it on, for the first onPause
		// to see.
		if(!pm.isScreenOn()){
			isScreenoff=true;
		}

		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on instead of only
		// keeping it on.
		fullWakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP		
				, "Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
	}


	@Override
	protected void onPause() {

		super.onPause();

		// Normal pause ends the call: countdown, both players and vibration stop, and
		// currentrunnning is set to 0.
		if(!isScreenoff){
			if(isRunning){
				countDownTimer.cancel();
			}
			stopMusic();
			stopMusic1();
			if(v.hasVibrator()){
				v.cancel();
			}		
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt(currentrunnning, 0);
			editor.commit();
		}else{
			isScreenoff=false;
		}

		// Keeps the CPU awake while paused; onResume or onDestroy releases it.
		partialWakeLock.acquire();
	}


	/**
	 * Once the screen is visible again, both wake locks are released if held.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (fullWakeLock.isHeld()){
			fullWakeLock.release();
		}

		if (partialWakeLock.isHeld()){
			partialWakeLock.release();
		}
	}


	/**
	 * Acquires the full wake lock to turn the screen on, disables the keyguard, then rings and
	 * vibrates by ringer mode: silent does neither, vibrate only vibrates, normal rings and
	 * vibrates.
	 */
	public void wakeDevice() {

		fullWakeLock.acquire();

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("TAG");
		kl.disableKeyguard();

		// Sixty 1500 ms entries form an even on/off vibration pattern; repeat index 1 loops it
		// from the second entry until cancelled.
		int count = 60;
		long[] pattern = new long[count];
		for (int i = 0; i < count; i++) {
			pattern[i] = 1500;
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			try{
				// Vibration runs unless vibratemode holds something other than "ON"; a missing
				// value counts as "ON".
				if(sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")){
					v.vibrate(pattern, 1);
				}
			}catch(Exception e){
				e.printStackTrace(); 
			}

			break;
		case AudioManager.RINGER_MODE_NORMAL:			
			mp.start();
			try{
				if(sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")){
					v.vibrate(pattern, 1);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * super is not called, so Back leaves the screen open; it only stops ringing, the countdown
	 * and vibration.
	 */
	@Override
	public void onBackPressed() {
		stopMusic();
		countDownTimer.cancel();
		if(v.hasVibrator()){
			v.cancel();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Gives back what the call took: its timer, the lock screen, the wake lock and normal audio.
		customHandler.removeCallbacks(updateTimerThread);
		// Restores the keyguard that wakeDevice disabled through kl.
		kl.reenableKeyguard();
		if (partialWakeLock.isHeld())
			partialWakeLock.release();
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);


		// Marks no call as running in the shared preferences when the screen goes away.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(currentrunnning, 0);
		editor.commit();

	}

	/**
	 * Stops and releases the ringing player only while it is playing; exceptions are logged.
	 */
	private void stopMusic() {
		try{
			if (mp!= null){
				if (mp.isPlaying()) {
					mp.stop();
					mp.release();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	private void stopMusic1() {
		// The speakerphone is switched on before stopping mp1; mp1 is stopped and released only
		// while it is playing.
		amAudioManager.setSpeakerphoneOn(true);
		try{
			if (mp1!= null){
				if (mp1.isPlaying()) {
					mp1.stop();
					mp1.release();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
