/*
 * Shows a full-screen fake incoming call. onCreate loads the ringtone and caller audio from the
 * "fakecall" preferences, wakes the screen, starts ringing and vibration, writes a call-log entry
 * and starts a 50-second ring timer. Touching the answer area stops the ringing, plays the caller
 * audio and runs an elapsed-time counter that closes the screen once the configured talk time is
 * reached. Reject, end and timeout also close the screen, and only the timeout posts a missed-call
 * notification. The players, vibrator and wake locks are fields shared by these callbacks, and
 * onPause, onResume and onDestroy undo the wake locks, keyguard change, audio mode and
 * currentrunnning flag.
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

public class Samsung23Activity extends AppCompatActivity{
    RelativeLayout AnswerParentLayout;
    LinearLayout RejectParentLayout, ParentCallLayout, EndCallLayout, SpeakerLayout;
    /**
     * mp plays the ringtone before answering and mp1 plays the caller audio after answering. Each
     * falls back to the default ringtone when its preference is blank or fails to load.
     */
    private MediaPlayer mp, mp1;
    /**
     * fullWakeLock is taken in wakeDevice to turn the screen on and is dropped in onResume.
     * partialWakeLock is taken on every pause and dropped on resume or destroy.
     */
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    /**
     * startTime is set when the call is answered. timeSwapBuff stays 0 in this class, so
     * updatedTime equals the time since answering.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Set on each timer tick and cleared in onFinish. The answer and pause paths check it before
     * cancelling the timer.
     */
    Boolean isRunning=false;
    TextView timer, chosenfakenumber, chosenfakenumber1;
    ImageView callimageview, callimageview1, speakerimage;
    TextView chosenfakename, chosenfakename1;
    SharedPreferences sharedpreferences;
    /**
     * Preference file name, followed by the key names read from it. All values are strings except
     * talktime, which is read as an int, and currentrunnning, which this class only ever writes as
     * 0.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    Vibrator v;
    private AudioManager amAudioManager;
    /**
     * True when the screen was off at creation, so that the first pause after a screen-off start
     * does not end the call.
     */
    Boolean isScreenoff = false;
    /**
     * Talk time in seconds after answering. Default is 15.
     */
    int callduration = 15;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung23);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Default ringtone URI, used as the fallback for both players.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // A custom ringtone URI is played on the music stream. If setting the source or preparing
        // throws, the default ringtone is used instead.
        if(!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")){
            try{
                mp = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri,""));
                Log.e("Hello", "myUri1: " + myUri1);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(getApplicationContext(), myUri1);
                mp.prepare();
            }catch (Exception e)
            {
                e.printStackTrace();
                mp = MediaPlayer.create(getApplicationContext(), notification);
            }

        }else{
            mp = MediaPlayer.create(getApplicationContext(), notification);
        }
        // Loops until stopMusic stops it, so the ringtone lasts as long as the ring.
        mp.setLooping(true);
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


        // Caller audio for the answered call, with the same fallback to the default ringtone.
        if(!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")){
            try{
                mp1 = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri,""));
                Log.e("Hello", "myUri1: " + myUri1);
                mp1.setDataSource(getApplicationContext(), myUri1);
                mp1.prepare();
            }catch (Exception e)
            {
                e.printStackTrace();
                mp1 = MediaPlayer.create(getApplicationContext(), notification);
            }

        }else{
            mp1 = MediaPlayer.create(getApplicationContext(), notification);
        }
        mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp1.setLooping(true);

        // v must be set before wakeDevice runs, because wakeDevice vibrates through it.
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // getInt throws ClassCastException if the key holds another type, hence the catch. A
        // missing key gives 15 too.
        try{
            callduration = sharedpreferences.getInt(talktime, 15);
        }catch (Exception e){
            e.printStackTrace();
            callduration = 15;
        }


        // Order matters: createWakeLocks builds fullWakeLock, which wakeDevice acquires.
        // wakeDevice also starts mp and v, so both must already exist.
        createWakeLocks();
        wakeDevice();
        RejectParentLayout = (LinearLayout) findViewById(R.id.RejectParentLayout);
        ParentCallLayout = (LinearLayout) findViewById(R.id.ParentCallLayout);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        chosenfakename = (TextView) findViewById(R.id.chosenfakename);
        chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);

        chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
        chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
        timer = (TextView) findViewById(R.id.timer);
        callimageview = (ImageView) findViewById(R.id.callimageview);
        callimageview1 = (ImageView) findViewById(R.id.callimageview1);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);
        // A saved picture is shown in both image views. With no picture, or if loading it throws,
        // a placeholder image and a frame animation are used, and the animation is started by
        // hand.
        if(!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")){
            try{
                callimageview.setImageURI(Uri.parse((sharedpreferences.getString(imageuri, "")).trim()));
                callimageview1.setImageURI(Uri.parse((sharedpreferences.getString(imageuri, "")).trim()));
            }catch (Exception e){
                e.printStackTrace();
                callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
                callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
                AnimationDrawable frameAnimation = (AnimationDrawable)callimageview.getBackground();
                frameAnimation.start();
            }

        }else{
            callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable)callimageview.getBackground();
            frameAnimation.start();
        }






        String callNumber = getContactNumber();
        String callName = getContactName();
        // Writes the call-log entry before ringing starts.
        insertPlaceholderCall(this
                        .getContentResolver(),
                getContactNumber());
        // Starts the 50-second ring window. If nothing cancels it, onFinish closes the screen and
        // posts a missed call.
        countDownTimer.start();
        chosenfakename.setText(callName);
        chosenfakename1.setText(callName);
        chosenfakenumber.setText(callNumber);
        chosenfakenumber1.setText(callNumber);

        // Ends an answered call by stopping the caller audio and closing. onDestroy then restores
        // the normal audio mode and turns the speaker off.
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
                if(amAudioManager.isSpeakerphoneOn()){
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                }else{
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });
        ParentCallLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                // ACTION_DOWN must return true or the view receives no ACTION_UP, so answering
                // happens on release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (isRunning) {
                            countDownTimer.cancel();
                        }
                        // Answering: ringtone and vibration stop and the caller audio plays with
                        // the speaker off. The ring timer is cancelled so no missed call is
                        // posted, the answered layout appears and the talk counter starts at
                        // 00:00.
                        stopMusic();
                        v.cancel();
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        mp1.start();
                        countDownTimer.cancel();
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        startTime = SystemClock.uptimeMillis();
                        // Delay 0 queues the first counter update at once, and updateTimerThread
                        // then re-posts itself.
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                }
                return false;
            }
        });
        RejectParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:

                        // Rejecting stops the ringing, timer and vibration and closes the screen
                        // without a missed-call notification.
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
     * Turns the speaker on, then stops and releases mp1 only while it is playing. A second call
     * after the release throws from isPlaying, and the catch swallows the exception.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try{
            if (mp1 != null) {
                if (mp1.isPlaying()) {
                    mp1.stop();
                    mp1.release();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 50000 ms of ringing with 1000 ms ticks. isRunning becomes true on the first tick.
     */
    CountDownTimer countDownTimer  = new CountDownTimer(50000,1000) {
        public void onTick(long millisUntilFinished) {
            isRunning=true;

        }
        @Override
        public void onFinish() {
            // Runs only if the timer was never cancelled, meaning 50 s passed unanswered. It
            // closes the screen, posts the missed-call notification and clears isRunning.
            finish();
            generateNotification();
            isRunning=false;

        }
    };

    /**
     * Reads the "myfakenumber" extra from the launching intent. Returns null when there are no
     * extras or no such key.
     */
    private String getContactNumber(){
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        String contact = null;
        if(extras != null) {
            contact = extras.getString("myfakenumber");
        }
        return contact;
    }
    /**
     * Reads the "myfakename" extra the same way. Returns null when it is absent.
     */
    private String getContactName(){
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        String contactName = null;
        if(extras != null) {
            contactName = extras.getString("myfakename");
        }
        return contactName;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // Using the current time as the request code keeps each PendingIntent distinct.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), showCallLog, 0);
        Notification.Builder n  = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName()+" "+getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Because the id is always 0, a newer missed-call notification replaces the older one.
        notificationManager.notify(0, n.build());
    }
    // Adds an entry for the fake call to the system call log, if permitted.
    public void insertPlaceholderCall(ContentResolver contentResolver, String number)
    {
        // The entry uses the current time, duration 0, the outgoing call type and the new flag 1,
        // with an empty cached name and label.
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
        // Without WRITE_CALL_LOG the values are built and logged, but nothing is inserted and no
        // error is raised.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
    }
    protected void createWakeLocks(){
        // Records whether the screen was off, then builds both locks without acquiring them.
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the full lock turn the screen on.
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        if(!powerManager.isScreenOn()){
            isScreenoff = true;
        }
        fullWakeLock =powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.FULL_WAKE_LOCK, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Loneworker - PARTIAL WAKE LOCK");
    }

    @Override
    protected void onPause()
    {
        // If the screen was on at start, any pause ends the call: the timer, both players and
        // vibration stop and currentrunnning is reset to 0. If the screen was off, the first pause
        // only clears the flag, so later pauses tear down. In both cases the partial lock is
        // acquired while paused.
        super.onPause();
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
            isScreenoff = false;
        }
        partialWakeLock.acquire();

    }
    @Override
    protected void onResume()
    {
        // Releases whichever locks are held, so the full lock from wakeDevice lasts only until the
        // screen first resumes.
        super.onResume();

        if(fullWakeLock.isHeld())
        {
            fullWakeLock.release();
        }
        if(partialWakeLock.isHeld())
        {
            partialWakeLock.release();
        }
    }
    public void wakeDevice() {
        // Acquires the full lock and disables the keyguard, which onDestroy re-enables, then rings
        // according to the ringer mode. Silent gives neither sound nor vibration, normal gives
        // ringtone and vibration, and vibrate gives vibration only. Vibration also needs
        // vibratemode "ON", which is the default.
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
        // The first value is a 1500 ms delay before starting, then 1500 ms on and off alternate.
        // Repeat index 1 loops from the first on-step until v.cancel().
        long[] pattern = new long[60];
        for(int i = 0 ; i < pattern.length ; i++ ){
            pattern[i] = 1500;
        }
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mp.start();
                try{
                    if(sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")){
                        v.vibrate(pattern, 1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                try{
                    if(sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")){
                        v.vibrate(pattern, 1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;

        }

    }
    @Override
    public void onBackPressed() {
        // Does not call super, so Back leaves the screen open. It only silences the ringtone,
        // timer and vibration, while the caller audio keeps playing.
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
     * Runs on the main thread through customHandler. It formats the elapsed time as mm:ss: for
     * example, 75000 ms gives secs 75, mins 1 and secs 15, shown as 01:15.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timer.setText(""+String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // This compares the whole elapsed seconds against callduration. With callduration 15
            // it finishes at 00:15.
            if(mins*60+secs==callduration){
                finish();
            }
            // Re-posting with delay 0 runs the update on every pass of the message loop, so the
            // exact-second check cannot skip a second. onDestroy removes the pending post.
            customHandler.postDelayed(this, 0);
        }

    };
    /**
     * Applies the same stop-and-release rule as stopMusic1 to the ringtone, without touching the
     * speaker.
     */
    private void stopMusic() {
        try{
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
