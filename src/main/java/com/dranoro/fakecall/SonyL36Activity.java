/*
 * Shows a simulated incoming-call screen for the name and number passed in the launching intent's
 * extras. onCreate builds two looping players from stored preferences: a ringtone (mp) and in-call
 * audio (mp1). It then wakes the screen, rings or vibrates by ringer mode, writes a call-log row
 * and starts a 50-second countdown. Answering swaps the ringtone for the in-call audio and starts
 * a stopwatch that finishes the activity at the stored talk time. Declining, ending or the
 * countdown running out finish it, and the last also posts a missed-call notification. The
 * "fakecall" preferences hold the media URIs, talk time, vibrate setting and a running flag that
 * onPause and onDestroy set to 0.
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

public class SonyL36Activity extends AppCompatActivity {
    TextView incomingTV, nameTV, numberTV, timer, sony_answer, sony_decline;
    LinearLayout SpeakerLayout;
    /**
     * Ringtone player, started only in normal ringer mode by wakeDevice and stopped by stopMusic.
     */
    private MediaPlayer mp;
    /**
     * In-call audio player, started when the call is answered and stopped by stopMusic1.
     */
    private MediaPlayer mp1;
    private String networkCarrier;
    private AudioManager amAudioManager;
    /**
     * Acquired in wakeDevice to turn the screen on and released in onResume. The partial lock
     * below is acquired on each onPause and released in onResume or onDestroy.
     */
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;

    LinearLayout sony_endcall, sony_endcall_layout, sony_handle;
    /**
     * Stopwatch state for the answered call. timeSwapBuff stays 0 in this class, so updatedTime is
     * just the time since answering.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    SharedPreferences sharedpreferences;
    /**
     * True from the countdown's first tick until it finishes; the touch and pause handlers check
     * it before cancelling.
     */
    Boolean isRunning = false;
    ImageView sony_menu_more, sony_speaker_off, photoIV, sony_no_pic;
    /**
     * Preference file name, followed by the keys read from and written to it.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";

    Vibrator v;
    /**
     * True when the screen was off at creation; it makes the next onPause skip its cleanup once
     * and is then cleared.
     */
    Boolean isScreenoff = false;
    /**
     * Talk time in seconds after answering, compared against the stopwatch in updateTimerThread.
     */
    int callduration = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sony_l36);
        // Keeps the screen lit for as long as this call screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // A blank or whitespace-only ringtone URI uses the default ringtone, and so does a stored
        // URI whose setDataSource or prepare throws.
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
        // Communication mode is set before any playback starts; onDestroy sets it back to normal.
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Same choice for the in-call audio: the stored URI, or the default ringtone if it is
        // blank or fails to load.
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
            // getInt returns 15 when talktime is unset. The catch covers a stored value of another
            // type, which makes getInt throw ClassCastException, and falls back to 15.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // Order matters: wakeDevice acquires the lock createWakeLocks builds, and it also uses mp,
        // v and the preferences set above.
        createWakeLocks();
        wakeDevice();

        sony_no_pic = (ImageView) findViewById(R.id.sony_no_pic);

        photoIV = (ImageView) findViewById(R.id.photoIV);
        sony_menu_more = (ImageView) findViewById(R.id.sony_menu_more);

        sony_speaker_off = (ImageView) findViewById(R.id.sony_speaker_off);
        nameTV = (TextView) findViewById(R.id.nameTV);
        numberTV = (TextView) findViewById(R.id.numberTV);

        timer = (TextView) findViewById(R.id.timer);
        sony_answer = (TextView) findViewById(R.id.sony_answer);
        sony_decline = (TextView) findViewById(R.id.sony_decline);
        incomingTV = (TextView) findViewById(R.id.incomingTV);

        sony_handle = (LinearLayout) findViewById(R.id.sony_handle);
        sony_endcall_layout = (LinearLayout) findViewById(R.id.sony_endcall_layout);
        sony_endcall = (LinearLayout) findViewById(R.id.sony_endcall);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);

        // Shows the stored photo, or the placeholder image when none is stored or loading it
        // throws.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                photoIV.setVisibility(View.VISIBLE);
                sony_no_pic.setVisibility(View.GONE);
                photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                photoIV.setVisibility(View.GONE);
                sony_no_pic.setVisibility(View.VISIBLE);
            }
        } else {
            photoIV.setVisibility(View.GONE);
            sony_no_pic.setVisibility(View.VISIBLE);
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = tm.getNetworkOperatorName();

        // Both values are null when the intent has no extras or lacks the keys.
        String callNumber = getContactNumber();
        String callName = getContactName();

        insertPlaceholderCall(getContentResolver(), getContactNumber());

        // Unless cancelled by answering, declining, back or pause, this ends the screen after 50
        // seconds as a missed call.
        countDownTimer.start();

        nameTV.setText(callName);
        numberTV.setText(callNumber);

        // Ending an answered call stops the in-call audio and closes the screen; onDestroy then
        // restores audio and the lock screen.
        sony_endcall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopMusic1();
                finish();

            }
        });

        // Toggles the speakerphone and swaps the icon to match its new state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    sony_speaker_off.setImageResource(R.drawable.sony_l36h_speaker_off);
                } else {
                    amAudioManager.setSpeakerphoneOn(true);
                    sony_speaker_off.setImageResource(R.drawable.sony_l36h_speaker_on);
                }
            }
        });
        // Returning true on ACTION_DOWN claims the gesture so the ACTION_UP that answers the call
        // is delivered here.
        sony_answer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (isRunning) {
                            // Stops the missed-call countdown so it cannot finish the screen
                            // during the answered call.
                            countDownTimer.cancel();
                        }
                        stopMusic();
                        v.cancel();
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        mp1.start();
                        countDownTimer.cancel();

                        incomingTV.setVisibility(View.GONE);
                        sony_handle.setVisibility(View.GONE);
                        sony_menu_more.setVisibility(View.VISIBLE);
                        sony_endcall_layout.setVisibility(View.VISIBLE);

                        timer.setVisibility(View.VISIBLE);
                        startTime = SystemClock.uptimeMillis();
                        // A zero delay starts the stopwatch loop on the next pass of the main
                        // thread.
                        customHandler.postDelayed(updateTimerThread, 0);
                        timer.setVisibility(View.VISIBLE);
                        return true;
                }
                return false;
            }
        });
        // Pressing shows "End Call" as feedback; releasing stops ringing, the countdown and
        // vibration and closes the screen.
        sony_decline.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        incomingTV.setText("End Call");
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
     * Turns the speakerphone on, then stops and releases the in-call player only when it is
     * playing. Errors are printed and ignored.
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
     * Reads the "myfakenumber" extra and returns null when there are no extras.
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
     * Reads the "myfakename" extra, with the same null result when extras are absent.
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
     * Runs 50 000 ms with ticks every 1000 ms; each tick only marks the countdown as running.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        // finish only schedules the close, so the notification is still posted from this same
        // call.
        public void onFinish() {
            finish();
            generateNotification();
            isRunning = false;
        }

    };

    /**
     * Posts a "Missed call" notification whose tap opens the call-log list. The request code comes
     * from the current time so each PendingIntent is distinct. Id 0 means a later notification
     * replaces the earlier one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);
        Notification.Builder n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, n.build());
    }

    /**
     * Writes one call-log row for the number: current time, duration 0, outgoing type, marked new,
     * with empty cached name and label. Without WRITE_CALL_LOG nothing is inserted and no error is
     * raised.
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
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    /**
     * Recomputes elapsed time since answering, shows it as mm:ss and reposts itself with no delay
     * until onDestroy removes it. For example, 75 400 ms gives secs 75, then mins 1 and secs 15,
     * shown as "01:15".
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
            // After the modulo, secs is only the seconds field (0–59), so the minutes are added
            // back; the call ends when the whole elapsed seconds equal callduration.
            if (mins * 60 + secs == callduration) {
                finish();
            }
            customHandler.postDelayed(this, 0);
        }
    };

    /**
     * Records whether the screen was off at creation and builds both wake locks without acquiring
     * them.
     */
    protected void createWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if (powerManager.isScreenOn() == false) {
            isScreenoff = true;
        }

        fullWakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");

        partialWakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK),
                "Loneworker - PARTIAL WAKE LOCK");
    }


    /**
     * With the screen on at creation, leaving this screen stops the countdown, both players and
     * vibration and sets the running flag to 0. If the screen was off at creation, this one pause
     * skips that and clears the flag. In both cases the partial wake lock is acquired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isScreenoff == false) {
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


        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Releases whichever locks are held, so coming back after a pause leaves no lock held.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    /**
     * Wakes the screen with the full lock and disables the keyguard; onDestroy re-enables it. Then
     * rings or vibrates according to the ringer mode.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();

        // Sixty 1500 ms segments. With repeat index 1, the pattern waits 1500 ms once, then
        // alternates 1500 ms on and off until cancelled.
        long[] pattern = new long[60];
        for (int i = 0; i < 60; ++i) {
            pattern[i] = 1500;
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent mode does nothing, and vibrate mode only vibrates. Normal mode rings and
        // vibrates. Vibration in either mode needs the vibratemode preference, which defaults to
        // "ON".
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
     * Stops ringing, the countdown and vibration without calling super, so Back leaves the screen
     * open.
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
        // Undoes the communication mode set in onCreate and turns off any speakerphone left on by
        // stopMusic1 or the toggle.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        // Marks the fake call as no longer running, as onPause does.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
    }

    /**
     * Stops and releases the ringtone player only when it is playing; on a second call the
     * isPlaying check throws on the released player and the error is printed.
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
