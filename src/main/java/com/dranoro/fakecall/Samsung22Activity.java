/*
 * Simulates an incoming phone call. onCreate prepares a ringtone player and an answer-audio player
 * from stored URIs, wakes the device, disables the keyguard, rings or vibrates by ringer mode,
 * writes a call log row and shows the caller name and number from intent extras. A 50-second
 * CountDownTimer is the ring timeout; when it finishes the screen closes and a missed-call
 * notification is posted. Answering stops the ringing, plays the second player and starts a
 * Runnable that updates the elapsed-time label until it reaches the stored talk time. onPause and
 * onDestroy store 0 under the currentrunnning key, and onDestroy also restores the keyguard, audio
 * mode and wake lock.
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
import android.content.SharedPreferences.Editor;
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

public class Samsung22Activity extends AppCompatActivity {
TextView answercall,chosenfakenumber,chosenfakenumber1,timer;
    RelativeLayout AnswerParentLayout;
    ImageView callimageview,callimageview1,speakerimage;
    TextView chosenfakename,chosenfakename1,rejectcall;
    LinearLayout EndCallLayout,SpeakerLayout;
    /**
     * mp is the ringtone played while the call rings; mp1 is the audio played once the call is
     * answered.
     */
    private MediaPlayer mp;
    private MediaPlayer mp1;
    Vibrator v;
    private AudioManager amAudioManager;

    /**
     * startTime is set when the call is answered; the label shows timeSwapBuff plus the time since
     * then.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Becomes true on the first tick of the ring timeout and false when it finishes; the answer
     * and pause paths check it before cancelling.
     */
    Boolean isRunning =false;
    SharedPreferences sharedpreferences;
    /**
     * Name of the private preferences file, followed by the keys read from it.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    /**
     * Set by createWakeLocks when the screen was off at launch; the next onPause then skips its
     * teardown and only clears this flag.
     */
    Boolean isScreenoff = false;
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Talk time in seconds, compared against whole elapsed seconds in updateTimerThread.
     */
    int callduration = 15;
    /**
     * Runs 50000 ms with a tick every 1000 ms, so an unanswered call rings for up to 50 seconds
     * before it counts as missed.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        @Override
        public void onFinish() {
            // Reached only if neither answer, reject nor back cancelled the timer first.
            finish();
            generateNotification();
            isRunning = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung22);     getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The default ringtone is the fallback for both players when a stored URI is blank or
        // fails to load.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // A stored value that is empty or only whitespace counts as no chosen sound.
        if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")){
            try {
                mp = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri,""));
                Log.e("Hello", "myUri1: " + myUri1);

                // The stream type is set before setDataSource and prepare, since MediaPlayer
                // applies it only before preparation.
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(getApplicationContext(), myUri1);

                mp.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                mp = MediaPlayer.create(getApplicationContext(), notification);
            }
        }else {
            mp = MediaPlayer.create(getApplicationContext(), notification);
        }
        mp.setLooping(true);
        // Puts audio into in-communication mode for the whole screen; onDestroy sets it back to
        // normal.
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")){
            try {
                mp1 = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri,""));
                Log.e("Hello", "myUri1: " + myUri1);
                mp1.setDataSource(getApplicationContext(), myUri1);
                mp1.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                mp1 = MediaPlayer.create(getApplicationContext(), notification);
            }
        }else {
            mp1 = MediaPlayer.create(getApplicationContext(), notification);
        }

        mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp1.setLooping(true);



        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        // getInt throws if the stored value is not an int, and then the duration falls back to 15.
        // A missing key yields 15 too.
        try {
            callduration = sharedpreferences.getInt(talktime,15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // createWakeLocks must run first because wakeDevice acquires fullWakeLock; wakeDevice also
        // needs v, mp and sharedpreferences, which are set above.
        createWakeLocks();
        wakeDevice();

        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        chosenfakename = (TextView)findViewById(R.id.chosenfakename);
        chosenfakenumber = (TextView)findViewById(R.id.chosenfakenumber);
        chosenfakename1 = (TextView)findViewById(R.id.chosenfakename1);
        chosenfakenumber1 = (TextView)findViewById(R.id.chosenfakenumber1);
        answercall = (TextView)findViewById(R.id.answercall);
        rejectcall = (TextView)findViewById(R.id.rejectcall);
        timer = (TextView)findViewById(R.id.timer);
        callimageview  =(ImageView)findViewById(R.id.callimageview);
        callimageview1  =(ImageView)findViewById(R.id.callimageview1);
        speakerimage  =(ImageView)findViewById(R.id.speakerimage);
        // With a stored image URI both views show that picture; when it is blank or setting it
        // throws, the views get the unknown-caller picture and the animated drawable.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase(""))
        try {
            callimageview.setImageURI (Uri.parse(sharedpreferences.getString(imageuri,"").trim()));
            callimageview1.setImageURI (Uri.parse(sharedpreferences.getString(imageuri,"").trim()));
        } catch (Exception e) {
            e.printStackTrace();
            callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
            // The cast requires the background resource to be an AnimationDrawable; start() runs
            // its frames.
            AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
            frameAnimation.start();
        }else {
            callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
            frameAnimation.start();
        }
        // Both values are null when the intent has no extras or lacks the key.
        final String callNumber = getContactNumber();
        final String  callName = getContactName();
        // Writes the call log row as the ring starts, before the timeout runs.
        insertPlaceholderCall(getContentResolver(), getContactNumber());
        countDownTimer.start();
        chosenfakename.setText(callName);
        chosenfakename1.setText(callName);
        chosenfakenumber.setText(callNumber);
        chosenfakenumber1.setText(callNumber);

        // Ending an answered call stops the answer audio and closes; onDestroy then stops the
        // timer and restores audio.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });

        // Toggles the speakerphone and swaps the button icon to match its new state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amAudioManager.isSpeakerphoneOn()){
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                }
                else {
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });

        // Returning true on ACTION_DOWN keeps the touch stream coming to this view, so the answer
        // runs when the finger lifts.
        answercall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        return true;

                    case MotionEvent.ACTION_UP: {
                        if (isRunning)
                            countDownTimer.cancel();
                        stopMusic();
                        v.cancel();
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        // Answer audio starts in earpiece mode because speakerphone was just
                        // switched off.
                        mp1.start();
                        countDownTimer.cancel();
                        // Reveals the in-call layout over the ringing screen.
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        startTime = SystemClock.uptimeMillis();
                        // A zero delay makes the first label update run on the next pass of the
                        // main loop.
                        customHandler.postDelayed(updateTimerThread, 0);

                        return true;
                    }

                }
                return false;
            }
        });

        // Same down-then-up handling as answer; cancelling the timeout before finish means no
        // missed-call notification is posted.
        rejectcall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        return true;

                    case MotionEvent.ACTION_UP: {
                        stopMusic();
                        countDownTimer.cancel();
                        finish();
                        v.cancel();

                        return true;
                    }

                }
                return false;
            }
        });

    }
    /**
     * Turns the speakerphone on, then stops and releases mp1 only while it is playing; a player
     * that was never started is left as is.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (mp1!=null && mp1.isPlaying()) {
                mp1.stop();
                mp1.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the myfakenumber extra from the launching intent.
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
    /**
     * Reads the myfakename extra from the launching intent.
     */
    private String getContactName() {
        String contactName = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras != null) {
            contactName = extras.getString("myfakename");
        }
        return contactName;
    }
    /**
     * Builds a notification whose tap opens the call log list; the request code is the current
     * time cut to an int, and the fixed id 0 makes a later notification replace an earlier one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {

        Intent showCallLog = new Intent();

        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);

        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);

        Notification.Builder n  = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(0, n.build());
    }

    /**
     * Fills a call log row with the given number, the current time and zero duration, marked as
     * new.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver, String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        values.put(CallLog.Calls.NEW, 1); /* 1 stands for unseen by the user */
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        Log.e("Hello","Inserting call log placeholder for " + number);

        // Without WRITE_CALL_LOG granted, nothing is inserted and no error is raised.
        if (ActivityCompat.checkSelfPermission( this,Manifest.permission.WRITE_CALL_LOG)== PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }

    }

    /**
     * Records whether the screen was off and builds two wake locks: a full one whose acquire turns
     * the screen on, and a partial one that keeps the CPU running.
     */
    protected void createWakeLocks(){
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn())
            isScreenoff = true;

        @SuppressWarnings("deprecation")
        int levelAndFlag = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        fullWakeLock = pm.newWakeLock(levelAndFlag, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }
    /**
     * When the screen was on at launch, a pause stops the timeout, both players and the vibration,
     * and stores 0 under currentrunnning; the partial wake lock is acquired on every pause and
     * released in onResume or onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isScreenoff){
            if (isRunning)
                countDownTimer.cancel();
            stopMusic();
            stopMusic1();
            if(v.hasVibrator())
                v.cancel();
            Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning, 0);
            editor.commit();
        }else
        {
            isScreenoff = false;
        }
        partialWakeLock.acquire();
    }
    /**
     * Releases whichever wake locks are held, so the full lock taken in wakeDevice lasts only
     * until the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (fullWakeLock.isHeld())
            fullWakeLock.release();
        if (partialWakeLock.isHeld())
            partialWakeLock.release();

    }
    /**
     * Acquires the full wake lock, disables the keyguard and starts ringing or vibrating according
     * to the ringer mode.
     */
    public void wakeDevice(){
        fullWakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
        // Sixty entries of 1500 ms; a vibration pattern starts with a delay and then alternates on
        // and off, and repeat index 1 loops from the second entry, so the phone buzzes 1500 ms on
        // and 1500 ms off until cancelled.
        long[] pattern = new long[60];
        for(int i=0;i<pattern.length;i++) {
            pattern[i] = 1500;
        }
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // Vibrate mode only vibrates, silent mode does neither, and normal mode plays the ringtone
        // and vibrates; vibration is skipped unless vibratemode is ON, which is also the default.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
                        v.vibrate(pattern, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mp.start();
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
                    v.vibrate(pattern, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }
    /**
     * super is not called, so back does not close the screen; it only silences the ringing and
     * cancels the timeout.
     */
    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();
        if(v.hasVibrator())
        v.cancel();
    }
    /**
     * Runs when the screen closes by any path.
     */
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
        Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
    }
    /**
     * Stops and releases the ringtone only while it is playing, so a second call after release
     * does nothing.
     */
    private void stopMusic() {
        try {
            if (mp!=null && mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Recomputes the label from uptime each run. Example: 75400 ms elapsed gives 75 seconds, then
     * mins 1 and secs 15, shown as 01:15.
     */
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
            // This check uses the whole elapsed seconds. With callduration 15, the screen closes
            // when the label reaches 00:15.
            if (mins * 60 + secs == callduration)
                finish();
            // Reposting with zero delay runs this again on each main loop pass until onDestroy
            // removes it.
            customHandler.postDelayed(this, 0);
        }
    };

}
