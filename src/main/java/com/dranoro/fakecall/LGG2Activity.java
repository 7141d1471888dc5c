/*
 * Shows an imitation incoming call screen styled after an LG G2 phone, ringing and vibrating until
 * the user answers, rejects, or a fifty-second countdown runs out. onCreate reads the "fakecall"
 * preferences (ring audio, caller voice audio, photo, talk time, vibrate mode), wakes the device,
 * fills name and number from the launching intent's extras, writes a call-log row and starts the
 * countdown. Answering stops the ring, loops the second clip and starts a ticking timer that
 * closes the screen at the configured talk time. A countdown that runs out closes the screen and
 * posts a missed-call notification, while the lifecycle methods stop sound and vibration, release
 * wake locks, re-enable the keyguard and reset "currentrunnning" to 0.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LGG2Activity extends AppCompatActivity {

    private AudioManager amAudioManager;
    /**
     * Acquired in wakeDevice to turn the screen on and released in onResume; partialWakeLock is
     * acquired in onPause and released in onResume or onDestroy.
     */
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    /**
     * Set in wakeDevice, which disables the lock screen so the call shows over it; onDestroy
     * re-enables it.
     */
    KeyguardManager.KeyguardLock kl;


    LinearLayout incall_receive_linear;
    LinearLayout receive_layout;
    LinearLayout EndCallLayout;
    LinearLayout endcall_layout;
    LinearLayout answerCall;
    LinearLayout SpeakerLayout;
    TextView nameTV;
    TextView numberTV;
    TextView incomingTV;
    TextView timer;
    ImageView photoIV;
    Vibrator v;
    private String networkCarrier;
    /**
     * startTime is taken with uptimeMillis when the call is answered; nothing here assigns
     * timeSwapBuff after its initial 0, so updatedTime equals the time since answering.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Checked before cancelling the countdown in the answer and pause paths.
     */
    Boolean isRunning = false;

    private MediaPlayer mp, mp1;
    /**
     * Preference file name and the keys read from it.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    SharedPreferences sharedpreferences;
    /**
     * Set by createWakeLocks when the screen was off at launch; the next onPause then only clears
     * it instead of stopping sound and resetting state.
     */
    Boolean isScreenoff=false;

    /**
     * Seconds of talk after answering before the screen closes; 15 unless the talktime preference
     * holds an int.
     */
    int callduration = 15;

    //************Count down timer of fifty seconds **********************//
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) { // adjust the milli seconds here

        // Marks the countdown as live.
        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        public void onFinish() {
            // finish only schedules the close, so the notification is still posted from this
            // activity afterwards.
            finish();
            generateNotification();
            isRunning =false ;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lgg2);
        // Keeps the screen lit while the call is shown and fixes the layout in portrait.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // An empty or whitespace audiouri uses the default ringtone; a URI that fails to load
        // lands in the catch and falls back to that ringtone too.
        if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase(""))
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
        else
            mp = MediaPlayer.create(getApplicationContext(), notification);

        // Loops the ring until stopMusic stops it.
        mp.setLooping(true);
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // mp1 is the voice heard after answering, with the same fallback rules as mp, so with no
        // calleruri the default ringtone plays instead.
        if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase(""))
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
            else
                mp1 = MediaPlayer.create(getApplicationContext(), notification);

        // Applied after either branch, so the fallback player also uses the music stream.
        mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp1.setLooping(true);


        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);


        try {
            // getInt returns 15 when the key is unset. A value stored under another type throws
            // ClassCastException, which lands in the catch and restores 15.
            callduration = sharedpreferences.getInt(talktime,15);
        }
        catch(Exception e){
            e.printStackTrace();
            callduration=15;

        }

        // Must follow the player and vibrator setup, because wakeDevice may start mp and vibrate v
        // right away.
        createWakeLocks();
        wakeDevice();

        incall_receive_linear = (LinearLayout) findViewById(R.id.incall_receive_linear);
        receive_layout = (LinearLayout) findViewById(R.id.receive_layout);

        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        endcall_layout = (LinearLayout) findViewById(R.id.endcall_layout);
        answerCall = (LinearLayout) findViewById(R.id.answerCall);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);

        nameTV = (TextView) findViewById(R.id.nameTV);
        numberTV = (TextView) findViewById(R.id.numberTV);
        timer = (TextView) findViewById(R.id.timer);

        incomingTV = (TextView) findViewById(R.id.incomingTV);
        photoIV = (ImageView) findViewById(R.id.photoIV);

        // The photo is only replaced when imageuri is non-empty; a failure shows the
        // unknown-caller picture as background.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                photoIV.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            }
        }


        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = tm.getNetworkOperatorName();

        String callNumber = getContactNumber();
        String callName = getContactName();
        // The call-log row is written before the countdown starts, so it exists whether the call
        // is later answered or missed.
        insertPlaceholderCall(getContentResolver(), getContactNumber());
        countDownTimer.start();


        nameTV.setText(callName);
        numberTV.setText(callNumber);




        // Hang-up button of the in-call view: stops the voice clip and closes the screen.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                stopMusic1();
                finish();
            }
        });


        SpeakerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {


                // Toggles the speakerphone and swaps the background drawable to match the new
                // state.
                if (amAudioManager.isSpeakerphoneOn()) {
                    SpeakerLayout.setBackgroundResource(R.drawable.lg_g2_message);
                    amAudioManager.setSpeakerphoneOn(false);
                } else {

                    SpeakerLayout.setBackgroundResource(R.drawable.lg_g2_message_pressed);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });

        // Answers on ACTION_UP; returning true for ACTION_DOWN is what lets the view receive the
        // later UP event.
        answerCall.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled = false;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:

                        handled = true;
                        if (isRunning)
                            countDownTimer.cancel();

                        stopMusic();
                        v.cancel();
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        mp1.start();

                        // Cancelled again without checking isRunning, so onFinish cannot fire even
                        // if no tick had set the flag yet.
                        countDownTimer.cancel();

                        // Swaps the ringing view for the in-call view, records the start time and
                        // posts the timer runnable at once.
                        receive_layout.setVisibility(View.GONE);
                        incall_receive_linear.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.VISIBLE);
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        break;
                }
                return handled;
            }

        });


        // Pressing shows a red "End Call" label as feedback; releasing rejects the call and closes
        // the screen.
        endcall_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled = false;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        handled = true;
                        incomingTV.setText("End Call");
                        incomingTV.setBackgroundColor(Color.parseColor("#db3030"));
                        break;
                    case MotionEvent.ACTION_UP:

                        handled = true;
                        stopMusic();
                        countDownTimer.cancel();
                        finish();
                        v.cancel();
                        break;
                }
                return handled;
            }

        });


    }


    /**
     * Turns the speakerphone on, then stops and releases the voice player only if it is playing;
     * any exception is logged and ignored.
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
     * Reads the "myfakenumber" extra; returns null when the intent has no extras.
     */
    private String getContactNumber()
    {
        String contact = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras  != null){contact  = extras.getString("myfakenumber"); }

        return contact;

    }


    //**************Getting Contact Name using intent******************//

    private String getContactName()
    {
        String contactName = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras  != null){
            contactName  = extras.getString("myfakename");

        }
        return contactName;

    }


    /**
     * Formats elapsed time as mm:ss, e.g. 75300 ms gives secs 75, mins 1, secs 15, shown as
     * "01:15". It reposts itself with zero delay, so it runs repeatedly until onDestroy removes
     * it.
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


            // Compares the whole elapsed seconds. With talk time 15, the call ends when the
            // display reads 00:15; with 75, at 01:15.
            if (mins * 60 + secs == callduration)
                finish();
            customHandler.postDelayed(this, 0);
        }

    };





    /**
     * Posts a missed-call notification whose tap opens the call log view; the request code comes
     * from the current time cast to int, and the fixed id 0 makes a newer notification replace an
     * older one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification(){

        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);



       // Content text is name then number separated by a space; a missing extra prints as "null"
       // through string concatenation. The LED blinks red 1500 ms on and off, and tapping removes
       // the notification.
       Notification.Builder n = new Notification.Builder(this)

                .setContentTitle("Missed call")
                .setContentText(getContactName()+" "+getContactNumber())

                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
               .setAutoCancel(true)
               .setLights(Color.RED,1500 ,1500);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, n.build());

    }

    /**
     * Builds a call-log row with the current time, zero duration, outgoing type, new flag and
     * empty cached name; it is inserted only when WRITE_CALL_LOG is granted, otherwise nothing is
     * written.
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

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }


    }

    //*************************Creating Wake Lock*******************************//


    protected void createWakeLocks(){
        // Get a Wake Lock from the Context power service so we can turn on the screen
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Remembers that the screen was off at launch so onPause can treat its next call
        // differently.
        if (!pm.isScreenOn())
        {
            isScreenoff = true;
        }

        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on rather than only keep
        // it on.
        int fullLockType = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        fullWakeLock = pm.newWakeLock(fullLockType, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");

    }


    /**
     * With the screen on at launch, stops the countdown, both players and vibration and commits
     * currentrunnning 0 synchronously; otherwise only clears isScreenoff. Either way it acquires
     * the partial lock so the CPU keeps running while paused.
     */
    protected void onPause(){
        super.onPause();
        //*******************Reset current running state****************//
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
        }
        else isScreenoff=false;




                partialWakeLock.acquire();

    }

    protected void onResume()
    {
        super.onResume();

        // Each lock is released only if held, since releasing a reference-counted wake lock that
        // is not held throws.
        if(fullWakeLock.isHeld()){
            fullWakeLock.release();
        }
        if(partialWakeLock.isHeld()){
            partialWakeLock.release();
        }
    }

    //*************************Wake device use for waking CPU and screen as well *************************//
    public void wakeDevice(){
        // Acquired without a timeout; it stays held until onResume releases it.
        fullWakeLock.acquire();

        // Disable screen lock
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();

        // Create a pattern, so that vibrator wont stop

        long pattern[] = new long[60];
        for(int i=0;i<60;i++)
            pattern[i]=1500;


        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent mode neither rings nor vibrates; vibrate mode vibrates only when vibratemode is
        // "ON" (the default when unset); normal mode rings and follows the same vibrate rule.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                //Silent

                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
                        v.vibrate(pattern, 1);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                mp.start();
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON"))
                        v.vibrate(pattern, 1);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * super is not called, so Back leaves the screen open; it only silences the ring and vibration
     * and stops the countdown.
     */
    @Override
    public void onBackPressed() {

        stopMusic();
        countDownTimer.cancel();
        if (v.hasVibrator())
            v.cancel();
    }


    protected void onDestroy(){
        super.onDestroy();
        // Gives back what the call took: its timer, the lock screen, the wake lock and normal audio.
        customHandler.removeCallbacks(updateTimerThread);
        // kl was set by wakeDevice during onCreate.
        kl.reenableKeyguard();
        if (partialWakeLock.isHeld())
            partialWakeLock.release();
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
    }
    //****************************Music Stopping  method**************************//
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
