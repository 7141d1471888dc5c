/*
 * Shows a simulated incoming-call screen. The caller name and number come from the launching
 * intent's extras, and the ring audio, talk audio, caller image, talk time and vibrate setting
 * come from stored preferences. onCreate prepares two MediaPlayers, writes a call-log row, wakes
 * the device, starts ringing, and wires the answer, decline, speaker and end-call controls. If
 * nothing cancels the 50-second countdown first, it closes the screen and posts a missed-call
 * notification. Answering stops the ring, plays the second player and starts updateTimerThread,
 * which closes the screen once the elapsed seconds reach callduration; onPause, onBackPressed and
 * onDestroy silence sound and vibration and restore device state.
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

public class Android22Activity extends AppCompatActivity {
    TextView chosenfakename, chosenfakenumber, chosenfakename1, chosenfakenumber1;
    RelativeLayout AnswerParentLayout;
    TextView answercall, rejectcall, timer, indication;
    ImageView callimageview, callimageview1, speakerimage;
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    Vibrator v;
    SharedPreferences sharedpreferences;
    private MediaPlayer mp;
    private MediaPlayer mp1;
    private AudioManager amAudioManager;
    /**
     * Uptime in milliseconds at the moment the call is answered; updateTimerThread measures talk
     * time from it.
     */
    private long startTime = 0L;

    // drives updateTimerThread, which reposts itself on every run
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    /**
     * Added to the elapsed time in updateTimerThread; nothing here changes it from 0, so the shown
     * time is the time since answering.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Set true on each countdown tick and false when it finishes; the answer handler and onPause
     * check it before cancelling the countdown.
     */
    Boolean isRunning = false;

    /**
     * Name of the preference file, followed by the keys read from it; currentrunnning is written
     * as 0 whenever the call screen is torn down.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String talktime = "talktime";
    public String currentrunnning = "currentrunnning";
    public String vibratemode = "vibratemode";
    /**
     * Talk time in seconds after answering, before the screen closes by itself; 15 unless the
     * preference holds an int.
     */
    int callduration = 15;
    /**
     * True when the screen was off at launch, so the first onPause, which the wake-up itself can
     * cause, skips the teardown once and only clears this flag.
     */
    Boolean isScreenoff = false;
    LinearLayout SpeakerLayout, EndCallLayout;

    /**
     * Runs 50000 ms in 1000 ms ticks, about 50 ticks; if answer, decline, back or pause do not
     * cancel it, the unanswered call ends as a missed call.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android22);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Default ringtone URI, the fallback for both players when no URI is stored or loading the
        // stored one fails.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // A blank stored URI goes straight to the default; a failure in setDataSource or prepare
        // is caught and also falls back to the default ringtone.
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
        // Audio mode is switched to in-communication here; onDestroy sets it back to normal.
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


        // mp1 is the sound heard after answering, loaded with the same blank-or-failure fallback
        // as the ring player.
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

        String callNumber = getContactNumber();
        String callName = getContactName();

        // The number comes from the intent extras; the row is written only when the call-log write
        // permission is granted.
        insertPlaceholderCall(getContentResolver(), getContactNumber());

        v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // createWakeLocks must come before wakeDevice, which acquires fullWakeLock and may start
        // mp, so mp must already exist at this point.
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

        try {
            // getInt throws ClassCastException if the stored value is not an int; in that case 15
            // is used. A missing key gives 15 too.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }

        // A stored image URI goes to both image views; a blank URI or a failure shows the
        // unknown-caller picture and starts the frame animation on the incoming view instead.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
                callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
                AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
                frameAnimation.start();
            }
        } else {
            callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
            frameAnimation.start();
        }
        // Started after the views and players exist, since onFinish calls finish and posts a
        // notification.
        countDownTimer.start();
        chosenfakename.setText(callName);
        chosenfakename1.setText(callName);
        chosenfakenumber.setText(callNumber);
        chosenfakenumber1.setText(callNumber);
        // Ends an answered call by stopping the talk audio; onDestroy then restores audio mode,
        // the lock screen and the preference flag.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });

        // Toggles the speakerphone and swaps the button image to match its new state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                } else {
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });

        // Returning true on ACTION_DOWN keeps the gesture so that ACTION_UP reaches this listener;
        // other actions return false.
        answercall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                switch (motion.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        indication.setVisibility(View.VISIBLE);
                        indication.setText("Drag right to answer");
                        indication.setTextColor(Color.parseColor("#83c60e"));
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Pressing and lifting on the answer view counts as answering, whatever
                        // the distance dragged.
                        if (isRunning == true) {
                            countDownTimer.cancel();
                        }
                        stopMusic();
                        v.cancel();
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        mp1.start();
                        countDownTimer.cancel();
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        // Baseline for the talk timer; posting with no delay shows 00:00 at once
                        // and starts the repeating updates.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                }
                return false;
            }
        });

        // Declining cancels the countdown before finishing, so no missed-call notification is
        // posted.
        rejectcall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                switch (motion.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        indication.setVisibility(View.VISIBLE);
                        indication.setText("Drag left to decline");
                        indication.setTextColor(Color.parseColor("#db3030"));
                        return true;

                    case MotionEvent.ACTION_UP:
                        stopMusic();
                        amAudioManager.setSpeakerphoneOn(true);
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
     * Stops and releases mp1 only when it is playing; a player already released makes isPlaying
     * throw IllegalStateException, which the catch absorbs, so repeated calls from onPause and the
     * end-call button do no harm.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (mp1 != null) {
                if (mp1.isPlaying()) {
                    mp1.stop();
                    amAudioManager.setSpeakerphoneOn(true);
                    mp1.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 75500 ms after answering, secs is 75, mins is 1 and secs becomes 15, so the text
     * reads 01:15, and with callduration 75 the activity finishes. The runnable reposts itself
     * with no delay until onDestroy removes it.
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
            // The whole elapsed seconds, minutes included, are compared with callduration.
            if (mins * 60 + secs == callduration) {
                // The test is equality, so the match holds on every run during that whole second
                // and finish may be called more than once.
                finish();
            }
            customHandler.postDelayed(this, 0);
        }
    };


    /**
     * Returns the "myfakenumber" extra, or null when the intent has no extras or lacks that key.
     */
    private String getContactNumber() {
        String contact = null;

        Intent myIntent = getIntent();
        Bundle extras;

        extras = myIntent.getExtras();
        if (extras != null) {
            contact = extras.getString("myfakenumber");
        }
        return contact;
    }

    /**
     * Returns the "myfakename" extra, or null when the intent has no extras or lacks that key.
     */
    private String getContactName() {
        String contactName = null;

        Intent myIntent = getIntent();
        Bundle extras;

        extras = myIntent.getExtras();
        if (extras != null) {
            contactName = extras.getString("myfakename");
        }
        return contactName;
    }


    /**
     * Posts a missed-call notification whose tap opens the call-log view; called from the
     * countdown's onFinish.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // The request code is the current time cut down to an int, so each notification gets its
        // own pending intent.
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

        // Fixed id 0, so a newer missed-call notification replaces any earlier one from this
        // screen.
        notificationManager.notify(0, n.build());
    }

    /**
     * Builds a call-log row dated now, with duration 0, outgoing type, marked new and empty cached
     * name fields; without the permission nothing is written and no error is raised.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver, String number) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CallLog.Calls.NUMBER, number);
        contentValues.put(CallLog.Calls.DATE, System.currentTimeMillis());
        contentValues.put(CallLog.Calls.DURATION, 0);
        contentValues.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        contentValues.put(CallLog.Calls.NEW, 1);
        contentValues.put(CallLog.Calls.CACHED_NAME, "");
        contentValues.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        contentValues.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        Log.e("Hello", "Inserting call log placeholder for " + number);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, contentValues);
        }
    }

    /**
     * Reads the screen state before any wake lock is acquired, so isScreenoff reflects the state
     * at launch; ACQUIRE_CAUSES_WAKEUP makes fullWakeLock turn the screen on when acquired.
     */
    protected void createWakeLocks() {

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Boolean screenOn = pm.isScreenOn();

        if (screenOn == false) {
            isScreenoff = true;
        }
        fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    /**
     * Tears the call down unless the launch-time screen-off flag is set, in which case only the
     * flag is cleared so the next pause does tear down.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
        // Taken on every pause to keep the CPU running while in the background; onResume and
        // onDestroy release it if held.
        partialWakeLock.acquire();
    }

    /**
     * Releases fullWakeLock from wakeDevice once the activity is visible, and any partial lock
     * taken in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    /**
     * Wakes the screen, disables the keyguard, which onDestroy re-enables, and starts the ring and
     * vibration chosen by the ringer mode.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();

        keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();

        // Sixty entries of 1500 ms; vibrate with repeat index 1 loops the pattern from its second
        // entry, giving alternating 1.5 s buzzes and pauses until cancel is called.
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Normal mode rings and vibrates, vibrate mode only vibrates, and silent mode does
        // neither; vibration also needs the vibratemode preference to be "ON", its default.
        switch (am.getRingerMode()) {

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
        }
    }

    /**
     * Does not call super, so back does not close the screen; it only silences the ring and
     * vibration and cancels the countdown.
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
        // Gives back what the call took: its timer, the lock screen, the wake lock and normal audio.
        customHandler.removeCallbacks(updateTimerThread);
        keyguardLock.reenableKeyguard();
        if (partialWakeLock.isHeld())
            partialWakeLock.release();
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
    }

    /**
     * Stops and releases the ring player only while it plays; the catch absorbs the
     * IllegalStateException that isPlaying throws once mp has been released, so later calls do no
     * harm.
     */
    private void stopMusic() {
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
