/*
 * Simulates an incoming phone call on a portrait screen that wakes the device, plays a ringtone
 * and vibrates according to the ringer mode, and shows a name and number taken from the launching
 * intent's extras. Settings such as the ringtone, the audio played once answered, the photo, the
 * talk time and vibration are read from the "fakecall" preferences in onCreate. Answering stops
 * the ringing, loops the answer audio and runs an on-screen timer that closes the call after the
 * stored talk time. Declining closes it. If the call is left unanswered, a 50-second countdown
 * closes it and posts a missed-call notification. Wake locks, the keyguard lock and the audio mode
 * are taken in onCreate and given back in onResume and onDestroy.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SonyActivity extends AppCompatActivity {

    TextView nameTV,numberTV,incomingTV,timer;
    ImageView photoIV,sony_answer,sony_decline,sony_speaker_off;
    RelativeLayout sony_answer_layout,sony_handle;
    LinearLayout sony_endcall,sony_endcall_layout,SpeakerLayout;
    Vibrator v;
    /**
     * mp rings before the call is answered; mp1 loops the answer audio after the call is answered.
     * Both loop until stopped.
     */
    private MediaPlayer mp,mp1;
    private AudioManager amAudioManager;
    PowerManager.WakeLock partialWakeLock,fullWakeLock;
    KeyguardManager.KeyguardLock kl;

    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    SharedPreferences sharedpreferences;

    /**
     * Records whether the screen was off when the call started, so that onPause can skip the
     * teardown once while the screen wakes.
     */
    Boolean isScreenoff = false;

    /**
     * Talk time in seconds once answered, compared against the elapsed seconds in
     * updateTimerThread.
     */
    int callduration = 15;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sony);
        // Keeps the screen lit for as long as this window is visible, on top of the wake lock
        // taken in wakeDevice.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // A blank or missing audiouri means the device's default ringtone is used. A stored URI
        // that fails to load falls back to that ringtone as well.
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

            mp = MediaPlayer.create(getApplicationContext(),notification);
        }

        mp.setLooping(true);
        // Puts audio into communication mode for the call. onDestroy sets it back to MODE_NORMAL.
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Same fallback rule as the ringtone: with no calleruri, or one that fails to load, the
        // answered call plays the default ringtone.
        if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {

            try {

                mp1 = new MediaPlayer();

                Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
                Log.e("Hello", "myUri1: " + myUri1);

                mp1.setDataSource(getApplicationContext(), myUri1);
                mp1.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                mp1 = MediaPlayer.create(getApplicationContext(),notification);
            }
        }else {
            mp1 = MediaPlayer.create(getApplicationContext(),notification);
        }

        mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp1.setLooping(true);

        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // The default of 15 applies when nothing is stored. The catch covers a value stored
            // under another type, using 15 too.
            callduration = sharedpreferences.getInt(talktime,15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration=15;
        }

        // createWakeLocks must run first, because wakeDevice acquires fullWakeLock and uses v,
        // which is assigned above.
        createWakeLocks();
        wakeDevice();

        nameTV = (TextView) findViewById(R.id.nameTV);
        numberTV = (TextView) findViewById(R.id.numberTV);
        incomingTV = (TextView) findViewById(R.id.incomingTV);
        timer = (TextView) findViewById(R.id.timer);

        photoIV = (ImageView) findViewById(R.id.photoIV);
        sony_answer = (ImageView) findViewById(R.id.sony_answer);
        sony_decline = (ImageView) findViewById(R.id.sony_decline);
        sony_speaker_off = (ImageView) findViewById(R.id.sony_speaker_off);

        sony_answer_layout = (RelativeLayout) findViewById(R.id.sony_answer_layout);
        sony_handle = (RelativeLayout) findViewById(R.id.sony_handle);

        sony_endcall = (LinearLayout) findViewById(R.id.sony_endcall);
        sony_endcall_layout = (LinearLayout) findViewById(R.id.sony_endcall_layout);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);

        // With no stored image, the layout's own photo is kept. A URI that throws falls back to
        // the unknown-caller picture.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {


            try {

                photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                photoIV.setBackgroundResource(R.drawable.picture_unknown_44);
            }
        }

        String callNumber = getContactNumber();
        String callName = getContactName();

        // Writes the call-log entry once, when the call screen opens, whatever the user then does.
        insertPlaceholderCall(getContentResolver(),getContactNumber());

        // Starts the 50-second ring limit. Answering, declining or pressing back cancels it.
        countDownTimer.start();
        nameTV.setText(callName);
        numberTV.setText(callNumber);


        sony_endcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopMusic1 switches the speakerphone on, and onDestroy then switches it off
                // again after finish.
                stopMusic1();
                finish();
            }
        });

        // Toggles the speakerphone, switching the icon to match the state it is about to set.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(amAudioManager.isSpeakerphoneOn()){
                    sony_speaker_off.setBackgroundResource(R.drawable.sony_off);
                    amAudioManager.setSpeakerphoneOn(false);

                }else {
                    sony_speaker_off.setBackgroundResource(R.drawable.sony_on);
                    amAudioManager.setSpeakerphoneOn(true);

                }

            }
        });

        sony_answer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean eventconsumed =false;
                switch (motionEvent.getAction()){
                    // ACTION_DOWN must be consumed, or the view would not receive the matching
                    // ACTION_UP that answers the call.
                    case MotionEvent.ACTION_DOWN :
                        eventconsumed = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (isRunning) {
                            countDownTimer.cancel();
                        }

                        stopMusic();
                        v.cancel();
                        // Sets communication mode again and routes the answer audio to the
                        // earpiece rather than the speaker.
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);

                        mp1.start();

                        eventconsumed = true;
                        countDownTimer.cancel();
                        sony_answer_layout.setVisibility(View.GONE);
                        sony_handle.setVisibility(View.GONE);
                        incomingTV.setVisibility(View.GONE);

                        sony_endcall_layout.setVisibility(View.VISIBLE);

                        timer.setVisibility(View.VISIBLE);
                        // The timer measures from this moment with uptimeMillis, so time spent in
                        // deep sleep is not counted.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);

                        break;
                    default:
                        break;
                }
                return eventconsumed;
            }
        });

        sony_decline.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean eventconsumed =false;
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN :
                        eventconsumed = true;
                        // Pressing down only changes the label. The call ends on release.
                        incomingTV.setText("End Call");
                        break;

                    case MotionEvent.ACTION_UP:

                        eventconsumed = true;
                        stopMusic();
                        countDownTimer.cancel();
                        finish();
                        v.cancel();
                        break;
                    default:
                        break;
                }
                return eventconsumed;
            }
        });

    }

    /**
     * Stops and releases mp1 only while it is playing. A player that was never started is left as
     * it is.
     */
    private  void stopMusic1(){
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

    //    RUN UI SO START TIMER USING HANDLER
    private long startTime = 0L;

    private Handler customHandler = new Handler();

    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Returns null when the intent has no extras or no "myfakenumber" string.
     */
    private String getContactNumber(){

        String contact = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras!=null){
            contact = extras.getString("myfakenumber");
        }

        return contact;
    }

    /**
     * Returns null when the intent has no extras or no "myfakename" string.
     */
    private String getContactName(){

        String contactName = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras!=null){
            contactName = extras.getString("myfakename");
        }
        return contactName;
    }

    Boolean isRunning = false;
    /**
     * An unanswered call rings for 50 s, ticking once a second. isRunning turns true on the first
     * tick.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        @Override
        public void onFinish() {

            // Closes the screen first, then leaves a missed-call notification for the unanswered
            // call.
            finish();
            generateNotification();
            isRunning = false;
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {

        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // Using the current time as the request code gives each missed call its own PendingIntent.
        // Tapping the notification opens the call log.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);


        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(""+getContactName()+" "+getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED,1500,1500);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes a newer missed-call notification replace the previous one instead
        // of stacking.
        notificationManager.notify(0, builder.build());
    }


    /**
     * Runs on the main thread through customHandler and reposts itself with no delay, so it keeps
     * running until onDestroy removes it.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Splits the elapsed milliseconds into minutes and seconds. For example, 75300 ms
            // gives secs 75, then mins 1 and secs 15, shown as "01:15".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText(String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));

            // secs is the seconds within the current minute (0–59) after the modulo, so the
            // minutes are added back and the call ends when the whole elapsed seconds equal
            // callduration. With 15 it ends at 00:15.
            if(mins * 60 + secs == callduration){
                finish();
            }
            customHandler.postDelayed(this, 0);
        }

    };


    /**
     * Builds an entry of outgoing type with zero duration, marked new, with the current time as
     * its date and a blank cached name and label.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver,String number) {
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
        // Without WRITE_CALL_LOG permission it returns quietly, after logging, and no entry is
        // written.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    protected void createWakeLocks(){

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Detects a start with the screen already off, which onPause treats as a special case.
        if (!pm.isScreenOn()) {

            isScreenoff = true;

        }
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on. The partial lock
        // only keeps the CPU running while the activity is paused.
        fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }
    @Override
    protected void onPause() {
        super.onPause();

        // When the call started with the screen on, a pause ends the ringing, the answer audio and
        // the vibration, and clears the running flag.
        if (!isScreenoff) {

            if (isRunning) {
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

        } else {

            // Skips the teardown for this one pause after a screen-off start and clears the flag,
            // so later pauses do the full teardown.
            isScreenoff = false;
        }
        // Taken on every pause, and released again by onResume or onDestroy.
        partialWakeLock.acquire();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both locks are released as soon as the screen is back in the foreground. From then on
        // FLAG_KEEP_SCREEN_ON keeps the display lit.
        if(fullWakeLock.isHeld()){
            fullWakeLock.release();
        }
        if(partialWakeLock.isHeld()){
            partialWakeLock.release();
        }
    }

    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // Dismisses the lock screen so the call shows over it. onDestroy re-enables it.
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
        //vibrate phone
        long[] pattern = new long[60];
        // Fills 60 entries of 1500 ms. The first entry is the initial delay, then vibration and
        // pauses alternate at 1500 ms each.
        for (int i=0;i<60;i++){
            pattern[i]=1500;
        }
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Normal mode rings and may vibrate, vibrate mode only vibrates, and silent mode does
        // neither. Any other mode value also does nothing.
        switch( audio.getRingerMode() ){
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    // Vibration is on by default and stays on unless the stored value is something
                    // other than "ON". Repeat index 1 loops the pattern from its second entry
                    // until cancelled.
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        v.vibrate(pattern, 1);
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case AudioManager.RINGER_MODE_SILENT:

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mp.start();

                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        v.vibrate(pattern, 1);
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Does not call super, so back silences the ringing, the vibration and the ring limit but
     * leaves the call screen open.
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
        // Requires wakeDevice to have run in onCreate, since kl is only assigned there.
        kl.reenableKeyguard();
        if (partialWakeLock.isHeld())
            partialWakeLock.release();
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // commit writes the cleared running flag synchronously before the activity goes away.
        editor.putInt(currentrunnning, 0);
        editor.commit();
    }

    /**
     * Stops and releases the ringtone only while it is playing. Calling it again after a release
     * is caught by the try block.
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
