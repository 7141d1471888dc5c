/*
 * Plays a fake incoming call. On start it wakes the screen, lifts the keyguard and rings and/or
 * vibrates according to the ringer mode. It shows the caller name and number from the intent
 * extras and writes a call-log row. It also starts a 50-second ring timer; if that timer runs out,
 * the screen closes and a missed-call notification is posted. Answering stops the ring, loops the
 * chosen "caller" audio and runs an elapsed-time display that ends the call after the stored talk
 * time. Rejecting, ending the call or pausing the screen tears things down, and teardown writes
 * currentrunnning as 0 to the shared preferences.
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

public class SamsungS3Activity extends ActionBarActivity {
    /**
     * mp is the looping ringtone heard before answering; mp1 is the looping caller audio started
     * only on answer.
     */
    private MediaPlayer mp, mp1;
    Vibrator v;
    TextView timer, textView1;
    /**
     * Stopwatch state for the answered call: startTime is set on answer, and updatedTime is the
     * elapsed milliseconds shown by the timer text.
     */
    private long startTime = 0;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    Boolean isRunning = false;
    /**
     * Name of the SharedPreferences file; the strings after it are keys read from that file.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    SharedPreferences sharedpreferences;
    private String networkCarrier;
    /**
     * Talk time in seconds after which an answered call closes itself.
     */
    int callduration = 15;
    /**
     * Set when the screen was off at launch, so that the pause caused by waking it is not taken as
     * leaving the call.
     */
    Boolean isScreenoff = false;
    /**
     * Ring timeout: 50 000 ms with a tick every 1000 ms, so an unanswered call rings for about 50
     * seconds.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        public void onTick(long millisUntilFinished) {
            Log.e("Hello","seconds remaining: " + millisUntilFinished / 1000);
            // isRunning turns true on the first tick, which comes as soon as the timer starts.
            isRunning = true;
        }

        public void onFinish() {
            // The activity is finished before the notification is posted; posting only needs this
            // context, not a visible screen.
            finish();
            generateNotification();
            isRunning = false;
        }
    };

    RelativeLayout AnswerLayout;
    RelativeLayout CallLayout;
    ImageView imageView2, imageView1, callimageview, RingingImageview, speakerimage;
    RelativeLayout ImageLayout2, ImageLayout3, ImageLayout1, ImageLayout;
    RelativeLayout AnswerParentLayout, CallParentLayout;
    LinearLayout SpeakerLayout, ParentLayout, Linearlayout;
    LinearLayout EndCallLayout;
    TextView answerCall, rejectCall;
    private AudioManager amAudioManager;
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Runs on the main thread from answer until onDestroy removes it, refreshing the mm:ss text.
     */
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            // Example: 75 400 ms elapsed gives secs 75, then mins 1 and secs 15, shown as "01:15".
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs %= 60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // The whole elapsed seconds are compared, so a talk time of 15 ends the call at 00:15
            // and one of 75 at 01:15.
            if (mins * 60 + secs == callduration) {
                finish();
            }
            // Reposting with no delay reruns this on every pass of the main looper, so each whole
            // second is seen and the equality check cannot jump past callduration.
            customHandler.postDelayed(this, 0);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced and the screen is kept on while the call screen is shown, so the wake
        // locks can be released on resume.
        setContentView(R.layout.activity_samsungs3);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference,Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // A blank or missing audiouri, or any failure while loading it, falls back to the default
        // ringtone.
        if (!sharedpreferences.getString(audiouri,"").trim().equalsIgnoreCase("")) {
            try {
                mp = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri,""));
                Log.e("Hello","myUri1: " + myUri1);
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
        // Looping keeps the ring going until stopMusic stops it or the ring timer ends the screen.
        mp.setLooping(true);
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The caller audio follows the same fallback as the ringtone: the default ringtone is used
        // when calleruri is blank or cannot be loaded.
        if (!sharedpreferences.getString(calleruri,"").trim().equalsIgnoreCase("")) {
            try {
                mp1 = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri,""));
                Log.e("Hello","myUri1: " + myUri1);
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
            // talktime is read as seconds. A missing key gives 15. A value stored under another
            // type throws, and 15 is used instead.
            callduration = sharedpreferences.getInt(talktime,15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // createWakeLocks must run before wakeDevice, which acquires the full wake lock that
        // createWakeLocks builds.
        createWakeLocks();
        wakeDevice();
        final TextView fakeName = (TextView) findViewById(R.id.chosenfakename);
        final TextView fakeNumber = (TextView) findViewById(R.id.chosenfakenumber);
        final TextView fakeName1 = (TextView) findViewById(R.id.chosenfakename1);
        final TextView fakeNumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
        timer = (TextView)findViewById(R.id.timer);
        textView1 = (TextView)findViewById(R.id.textView1);
        EndCallLayout =  (LinearLayout)findViewById(R.id.EndCallLayout);
        SpeakerLayout =  (LinearLayout)findViewById(R.id.SpeakerLayout);
        ParentLayout = (LinearLayout)findViewById(R.id.ParentLayout);
        Linearlayout =  (LinearLayout)findViewById(R.id.Linearlayout);
        ImageLayout2 =  (RelativeLayout)findViewById(R.id.ImageLayout2);
        ImageLayout3 =  (RelativeLayout)findViewById(R.id.ImageLayout3);
        AnswerLayout =  (RelativeLayout)findViewById(R.id.AnswerLayout);
        CallLayout =  (RelativeLayout)findViewById(R.id.CallLayout);
        ImageLayout1 =  (RelativeLayout)findViewById(R.id.ImageLayout1);
        ImageLayout =  (RelativeLayout)findViewById(R.id.ImageLayout);
        CallParentLayout =  (RelativeLayout)findViewById(R.id.CallParentLayout);
        AnswerParentLayout =  (RelativeLayout)findViewById(R.id.AnswerParentLayout);
        answerCall =  (TextView)findViewById(R.id.answercall);
        rejectCall =  (TextView)findViewById(R.id.rejectcall);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        callimageview = (ImageView) findViewById(R.id.callimageview);
        RingingImageview = (ImageView) findViewById(R.id.RingingImageview);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);
        // With no imageuri the layouts keep their layout-file visibility; with one, the photo
        // layouts are shown, and if setting the image throws, the plain layouts are shown instead.
        if (!sharedpreferences.getString(imageuri,"").trim().equalsIgnoreCase("")) {
            try {
                ImageLayout.setVisibility(View.VISIBLE);
                ImageLayout1.setVisibility(View.GONE);
                ImageLayout2.setVisibility(View.VISIBLE);
                ImageLayout3.setVisibility(View.GONE);
                imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri,"").trim()));
                imageView2.setImageURI(Uri.parse(sharedpreferences.getString(imageuri,"").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                ImageLayout.setVisibility(View.GONE);
                ImageLayout1.setVisibility(View.VISIBLE);
                ImageLayout2.setVisibility(View.GONE);
                ImageLayout3.setVisibility(View.VISIBLE);
            }
        }
        // The call icon's background is replaced with the frame animation, and the cast to
        // AnimationDrawable relies on that resource being an animation list.
        callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
        frameAnimation.start();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = tm.getNetworkOperatorName();
        String callNumber = getContactNumber();
        String callName = getContactName();
        // The row is written when the screen opens, before the user answers or rejects.
        insertPlaceholderCall(getContentResolver(), getContactNumber());
        countDownTimer.start();
        fakeName.setText(callName);
        fakeNumber.setText(callNumber);
        fakeName1.setText(callName);
        fakeNumber1.setText(callNumber);
        EndCallLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // stopMusic1 switches the speakerphone on; onDestroy switches it back off after
                // finish.
                stopMusic1();
                finish();

            }
        });
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the speakerphone and swaps the button icon to match the new state.
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                } else {
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });
        answerCall.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                boolean eventResult = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:// ACTION_DOWN
                        // Returning true on ACTION_DOWN is what makes Android deliver the later
                        // ACTION_UP to this listener; returning false would stop the answer step
                        // from ever running.
                        eventResult = true;
                        ParentLayout.setBackgroundResource(R.drawable.gs3_big_blue);
                        break;
                    case MotionEvent.ACTION_UP:// ACTION_UP
                        eventResult = true;
                        // The timer is cancelled again further down regardless, so the
                        // isRunning check does not change the outcome.
                        if (isRunning) {
                            countDownTimer.cancel();
                        }
                        // Answer sequence: silence the ring and vibration, route audio for a call
                        // with the speaker off, start the caller audio, swap to the in-call layout
                        // and start the stopwatch from now.
                        stopMusic();
                        v.cancel();
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        mp1.start();
                        countDownTimer.cancel();
                        CallParentLayout.setVisibility(View.GONE);
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        break;
                }
                return eventResult;
            }
        });
        rejectCall.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                boolean eventResult = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:// ACTION_DOWN
                        eventResult = true;
                        // Colors the reject area red while the finger is down, as feedback before
                        // the release acts.
                        Linearlayout.setBackgroundColor(Color.parseColor("#b82000"));
                        break;
                    case MotionEvent.ACTION_UP:// ACTION_UP
                        eventResult = true;
                        // Release rejects the call: ring, ring timer and vibration are stopped and
                        // the screen closes with no notification.
                        stopMusic();
                        countDownTimer.cancel();
                        finish();
                        v.cancel();
                        break;
                }
                return eventResult;
            }
        });
    }
    /**
     * Stops and frees the caller audio. A player that is not playing is left as is. Calling
     * isPlaying on an already released player throws, and the catch absorbs this when onPause
     * calls it again after a stop.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (mp1 != null) {
                if (mp1.isPlaying()) {
                    mp1.stop();
                    mp1.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the intent has no extras or no "myfakenumber"; setText and the
     * notification text then get null, which string concatenation prints as "null".
     */
    private String getContactNumber() {
        String contact = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if(extras !=null) {
            contact = extras.getString("myfakenumber");
        }
        return contact;
    }

    /**
     * Same lookup as getContactNumber, but for the "myfakename" extra.
     */
    private String getContactName() {
        String contactName = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if(extras !=null){
            contactName =  extras.getString("myfakename");
        }
        return contactName;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        // Tapping the notification opens the call-log view and then dismisses the notification
        // through auto-cancel.
        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // The request code comes from the current time cut to an int; notify always uses id 0, so
        // a newer missed call replaces the older notification.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);
            // build notification
        Notification.Builder n  = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() +" " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, n.build());
    }

    /**
     * Adds a call-log row for number with the current time, zero duration, the outgoing type and
     * the new flag set. Without the WRITE_CALL_LOG permission it does nothing and gives no error.
     */
    public void insertPlaceholderCall(final ContentResolver contentResolver, String number) {
        final ContentValues values = new ContentValues();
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
    protected void createWakeLocks(){
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only records the screen state; the locks are created here, but the full lock is acquired
        // in wakeDevice and the partial lock in onPause.
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the full lock turn the screen on, even when the
        // device is asleep.
        fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }
    @Override
    protected void onPause() {
        super.onPause();
        // When the screen was on at launch, any pause ends the call. When it was off, the first
        // pause, which comes from the device waking, is skipped and the flag is cleared, so the
        // next pause does tear down.
        if(!isScreenoff){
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
        }else{
            isScreenoff = false;
        }
        // Keeps the CPU running while the activity is in the background; onResume or onDestroy
        // releases the lock.
        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the screen is visible the wake locks are dropped; the screen stays on through the
        // keep-screen-on window flag.
        if (fullWakeLock.isHeld())
            fullWakeLock.release();
        if (partialWakeLock.isHeld())
            partialWakeLock.release();
    }
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
        // A pattern of 60 steps of 1500 ms: the first step is a wait before the buzz. The repeat
        // index 1 loops the buzz and pause steps until v.cancel().
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }
        AudioManager am= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent mode gives neither sound nor vibration. Normal mode rings and vibrates, and
        // vibrate mode only vibrates. In both, vibration needs vibratemode to be "ON", which is
        // the default when it is unset.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mp.start();
                try {
                    if(sharedpreferences.getString(vibratemode,"ON").equalsIgnoreCase("ON")){
                        v.vibrate(pattern, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    if(sharedpreferences.getString(vibratemode,"ON").equalsIgnoreCase("ON")){
                        v.vibrate(pattern, 1);
                    }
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
        // commit writes synchronously, so the reset is stored before the activity is gone.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
    }
    /**
     * Stops and frees the ringtone. It has the same rules as stopMusic1, but leaves the
     * speakerphone as it is.
     */
    private void stopMusic(){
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
