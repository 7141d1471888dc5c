/*
 * Simulates an incoming call. On creation it wakes and unlocks the screen, rings and/or vibrates
 * according to the ringer mode, writes a call-log row and starts a 50 s ring countdown. Releasing
 * a touch on the answer area stops the ring, loops the second clip and drives an mm:ss timer until
 * callduration seconds have passed, then closes. Reject, end-call, back and countdown expiry each
 * stop some of the audio, and expiry also posts a missed-call notification. Settings come from the
 * "fakecall" preferences, and wake locks are taken in onCreate and onPause and released in
 * onResume and onDestroy.
 */
package com.dranoro.fakecall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

public class Samsung5360Activity extends Activity {

    RelativeLayout AnswerParentLayout, CallLayout;
    TextView incomingTV, nameTV, numberTV, timer;
    ImageView photoIV, speakerimage;
    /**
     * Used for the call audio mode and the speakerphone toggle, and reset to normal in onDestroy.
     */
    private AudioManager amAudioManager;
    LinearLayout EndCallLayout, RejectParentLayout, ParentLayout, samsung_240, SpeakerLayout;
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Ring player. It is started only in wakeDevice under normal ringer mode, and stopMusic stops
     * and releases it.
     */
    private MediaPlayer mp;

    /**
     * Answered-call player, started when the answer touch is released and stopped by stopMusic1.
     */
    private MediaPlayer mp1;
    /**
     * Uptime in ms at the moment of answering; the timer measures from here.
     */
    private long startTime = 0L;

    private Handler customHandler = new Handler();

    long timeInMilliseconds = 0L;

    long timeSwapBuff = 0L;

    long updatedTime = 0L;

    /**
     * Set true on every countdown tick and false when the countdown finishes.
     */
    Boolean isRunning = false;

    /**
     * Name of the preferences file; the fields below are the keys read from it.
     */
    public String mypreference = "fakecall";

    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    Vibrator v;
    SharedPreferences sharedpreferences;
    /**
     * Set in createWakeLocks when the screen was off at start, so the first onPause skips the
     * teardown.
     */
    Boolean isScreenoff = false;
    /**
     * Length in seconds of the answered call before the screen closes itself; defaults to 15.
     */
    int callduration = 15;

    /**
     * Rings for at most 50 s, ticking each second. onTick marks it running. onFinish closes the
     * screen and posts a missed-call notification.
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
        setContentView(R.layout.activity_samsung5360);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Default ringtone URI, the fallback for both players when no URI is stored or a stored
        // one fails to load.
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // A blank stored URI uses the ringtone via MediaPlayer.create, which returns an already
        // prepared player; otherwise the custom URI is prepared synchronously.
        if (sharedpreferences.getString(audiouri, "")
                .trim().equalsIgnoreCase("")) {
            mp = MediaPlayer.create(getApplicationContext(),
                    notification);
        } else {

            try {

                mp = new MediaPlayer();
                Uri myUri1 = Uri.parse(
                        sharedpreferences.getString(audiouri, ""));
                Log.e("Hello", "myUri1: " + myUri1);
                // The stream type is set before setDataSource and prepare so the ring plays on the
                // music stream.
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(getApplicationContext(), myUri1);
                mp.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                mp = MediaPlayer.create(getApplicationContext(),
                        notification);
            }
        }
        mp.setLooping(true);

        // Puts audio into communication mode before ringing starts; answering sets it again.
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Same choice as for the ring, for the clip played after answering.
        if (sharedpreferences.getString(calleruri, "")
                .trim().equalsIgnoreCase("")) {
            mp1 = MediaPlayer.create(getApplicationContext(),
                    notification);
        } else {

            try {

                mp1 = new MediaPlayer();
                Uri myUri1 = Uri.parse(
                        sharedpreferences.getString(calleruri, ""));
                Log.e("Hello", "myUri1: " + myUri1);
                mp1.setDataSource(getApplicationContext(), myUri1);
                mp1.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                mp1 = MediaPlayer.create(getApplicationContext(),
                        notification);
            }
        }
        mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp1.setLooping(true);
        // Must be assigned before wakeDevice below, which vibrates through v.
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        try {
            // getInt throws ClassCastException if the key holds a non-int value, hence the
            // fallback to 15. An absent key yields 15 as well.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }

        // Must run before wakeDevice, which acquires the full wake lock created here.
        createWakeLocks();
        wakeDevice();
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        RejectParentLayout = (LinearLayout) findViewById(R.id.RejectParentLayout);
        ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
        samsung_240 = (LinearLayout) findViewById(R.id.samsung_240);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);
        photoIV = (ImageView) findViewById(R.id.photoIV);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);
        incomingTV = (TextView) findViewById(R.id.incomingTV);
        nameTV = (TextView) findViewById(R.id.nameTV);
        numberTV = (TextView) findViewById(R.id.numberTV);
        timer = (TextView) findViewById(R.id.timer);


        // An image URI that fails to load, or a blank one, falls back to the default head
        // drawable.
        if (!sharedpreferences.getString(imageuri, "")
                .trim().equalsIgnoreCase("")) {
            try {
                photoIV.setImageURI(Uri.parse(
                        sharedpreferences.getString(imageuri, "")
                                .trim()));
            }catch (Exception e){
                e.printStackTrace();
                photoIV.setBackgroundResource(R.drawable.samsung5360_head);
            }
        } else {
            photoIV.setBackgroundResource(R.drawable.samsung5360_head);
        }

        // Both come from intent extras and are null when absent.
        String callNumber = getContactNumber();
        String callName = getContactName();

        // Adds the call-log row at the moment the call starts; it is skipped silently without
        // WRITE_CALL_LOG.
        insertPlaceholderCall(getContentResolver(), getContactNumber());

        // Started only after ringing has begun in wakeDevice, so expiry marks an unanswered call.
        countDownTimer.start();
        nameTV.setText(callName);
        numberTV.setText(callNumber);
        // End call turns the speaker on and stops the answered clip via stopMusic1; onDestroy then
        // puts the audio back to normal.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }

        });

        // Flips the speakerphone state and shows the matching on/off image.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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

        // Answer area. Returning true on DOWN keeps the gesture so the later UP arrives here.
        ParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        ParentLayout
                                .setBackgroundResource(R.drawable.gs3_big_blue);
                        return true;

                    // On release, the ring, vibration and countdown stop, the answered clip plays
                    // with the speaker off, and the in-call layout with the timer replaces the
                    // incoming-call layout.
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
                        CallLayout.setVisibility(View.GONE);
                        incomingTV.setVisibility(View.GONE);
                        samsung_240.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.VISIBLE);

                        // Marks the answer time and runs the timer loop at once.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);

                        return true;


                }
                return false;
            }
        });

        // Reject area. The countdown is cancelled before finishing, so no missed-call notification
        // is posted.
        RejectParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        RejectParentLayout
                                .setBackgroundResource(R.drawable.gs3_big_red);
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
     * Returns the "myfakenumber" extra, or null when the intent has no extras or the key is
     * absent.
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
     * Switches the speaker on first, then stops and releases mp1 only if it is playing. Any
     * exception is printed and swallowed.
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
     * Returns the "myfakename" extra, or null when the intent has no extras or the key is absent.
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // The request code is the current time cut to an int, so each notification gets its own
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), showCallLog, 0);
        // build notification
        Notification.Builder n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent).setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0, so a later missed call replaces the earlier notification.
        notificationManager.notify(0, n.build());
    }

    /**
     * Writes a zero-length outgoing call row, dated now and marked new, with empty cached name and
     * label.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver,
                                      String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        Log.e("Hello",
                "Inserting call log placeholder for " + number);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    /**
     * Records whether the screen was off and creates both wake locks; only wakeDevice and onPause
     * acquire them.
     */
    protected void createWakeLocks() {
        // Here we create a new wake locks that will be used later to wake the
        // device.

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on
        fullWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Loneworker - FULL WAKE LOCK");

        // PARTIAL_WAKE_LOCK keeps the device from sleeping
        partialWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    /**
     * Also marks the call as no longer running in preferences; commit writes synchronously.
     */
    @Override
    protected void onPause() {
        // Stop ringing and playback unless the pause came from the screen
        // having been off at start, then keep the CPU awake until resumed.
        super.onPause();
        if (!isScreenoff) {
            if (isRunning) {
                countDownTimer.cancel();
            }
            stopMusic();
            stopMusic1();

            if (v.hasVibrator()) {
                v.cancel();
            }
            Editor editor = sharedpreferences.edit();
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
        // Release any wake locks still held
        super.onResume();
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }

    }

    @SuppressWarnings("deprecation")
    public void wakeDevice() {
        // Turn the screen on and dismiss the keyguard
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
        // Sixty entries of 1500 ms. Index 0 is the initial delay, then vibration alternates 1.5 s
        // on and 1.5 s off. Repeat index 1 loops this until v.cancel().
        int milliSeconds = 1500;
        long pattern[] = new long[60];
        Arrays.fill(pattern, milliSeconds);
        AudioManager am;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {

            // Silent mode: no ring and no vibration.
            case AudioManager.RINGER_MODE_SILENT:

                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                // Vibrate the Required Pattern

                try {

                    // Vibrates only when vibratemode is "ON", ignoring case; an absent key counts
                    // as "ON".
                    if (sharedpreferences.getString(vibratemode, "ON")
                            .equalsIgnoreCase("ON")) {
                        v.vibrate(pattern, 1);// repeat from index 1
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Normal mode starts the ring player and applies the same vibration rule.
            case AudioManager.RINGER_MODE_NORMAL:
                mp.start();
                try {
                    if (sharedpreferences.getString(vibratemode, "ON")
                            .equalsIgnoreCase("ON")) {
                        v.vibrate(pattern, 1);// repeat from index 1
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Reposts itself with zero delay, so it runs on every pass of the main thread until onDestroy
     * removes it.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            // Elapsed time since answering, e.g. 75,400 ms.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Continuing the example, 75,400 ms gives 75 s, shown as mins 1 and secs 15, i.e.
            // "01:15".
            int secs = (int) (updatedTime / 1000);

            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins)
                    + ":" + String.format("%02d", secs));

            // mins*60+secs is the whole seconds elapsed. With callduration 15, finish is requested
            // throughout the 15,000–15,999 ms window, possibly more than once before the activity
            // is destroyed.
            if (mins * 60 + secs == callduration) {
                finish();
            }

            customHandler.postDelayed(this, 0);
        }

    };

    /**
     * super is not called, so the screen stays open. Back silences the ring and vibration, and
     * cancelling the countdown also prevents the auto-close and the missed-call notification.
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
        // Undoes the communication mode set in onCreate and on answering.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
    }

    /**
     * Stops and releases the ring player only if it is playing; mp keeps its reference afterwards.
     * Exceptions are printed and swallowed.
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
