/*
 * Shows a simulated incoming-call screen whose caller name and number come from intent extras,
 * ringing with a sound chosen in shared preferences (or the system default ringtone) and vibrating
 * according to the ringer mode. onCreate prepares two looping media players, wake locks, the views
 * and a 50-second countdown, then wires touch listeners through which dragging the animated handle
 * or touching the decline, answer or message targets ends the call, answers it or resets the
 * screen. Answering stops the ring, plays the second player and starts a handler loop that shows
 * elapsed time and finishes at callduration seconds. If the countdown expires unanswered, the
 * activity finishes and posts a missed-call notification. onPause, onDestroy and the two stop
 * helpers release audio, vibration, the lock screen and wake locks and reset the currentrunnning
 * preference.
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
import android.graphics.Rect;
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MotoGXActivity extends AppCompatActivity {
    RelativeLayout MessageParentLayout, AnswerParentLayout, DeclineParentLayout, Layout1;
    ImageView userimg, messagebtn, declinebtn, answerbtn, DeclineHover, AnswerbtnHover, MessageHover, animatedimageview, callimageview, button_40_speak, SpeakerLayout;
    TextView fakename, fakenumber, idincomingTV;
    private String networkCarrier;
    LinearLayout incall_receive_linear, EndCallLayout;
    RelativeLayout CallLayout;
    RelativeLayout Layout2;
    /**
     * mp rings before the call is answered and mp1 plays during the answered call; onCreate sets
     * both to loop, so they run until stopped.
     */
    private MediaPlayer mp, mp1;
    /**
     * startTime is set from SystemClock.uptimeMillis() when the call is answered; the displayed
     * time is timeSwapBuff plus uptime elapsed since then.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Set on each countdown tick; onPause cancels the countdown only when this is true.
     */
    Boolean isRunning = false;
    private AudioManager amAudioManager;
    PowerManager.WakeLock partialWakeLock;
    PowerManager.WakeLock fullWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    SharedPreferences sharedpreferences;
    /**
     * Name of the private preference file; the strings below are the keys read from or written to
     * it.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    TextView timer;
    Vibrator v;

    /**
     * Scratch buffers shared by every inViewInBounds call; each call overwrites them before
     * reading.
     */
    Rect outRect = new Rect();
    int[] location = new int[2];

    AnimationDrawable frameAnimation;
    /**
     * Set when the screen was off at creation, so the next onPause leaves the call running and
     * only clears the flag.
     */
    Boolean isScreenoff = false;
    /**
     * Talk time in seconds after answering; 15 unless the talktime preference holds an int.
     */
    int callduration = 15;

    /**
     * 50000 ms with 1000 ms ticks, so an unanswered call lasts about 50 seconds; decline, answer,
     * back press and onPause cancel it before onFinish can post the missed call.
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

    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            // Example: answered at uptime 100000 ms and run at 175500 ms gives 75500 ms, so secs
            // 75, mins 1, secs 15, shown as "01:15".
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // The whole elapsed seconds, minutes included, are compared with callduration.
            if (mins * 60 + secs == callduration) {

                finish();
            }

            // Re-posts itself with no delay, so the display keeps updating until onDestroy removes
            // the callback.
            customHandler.postDelayed(this, 0);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_moto_gx);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Default ringtone URI, used by both players when no custom sound is set or loading it
        // fails.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // A blank audiouri, or any exception from parsing, setDataSource or prepare, falls back to
        // the default ringtone.
        if (!sharedpreferences.getString(audiouri, "").trim()
                .equalsIgnoreCase("")) {
            try {
                mp = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences
                        .getString(audiouri, ""));
                Log.e("Hello", "myUri1: " + myUri1);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(getApplicationContext(), myUri1);
                mp.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                mp = MediaPlayer.create(getApplicationContext(),
                        notification);

            }
        } else {

            mp = MediaPlayer.create(getApplicationContext(),
                    notification);

        }

        mp.setLooping(true);
        // Communication mode is set before ringing begins; onDestroy restores MODE_NORMAL.
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Same fallback rule as for the ring: a blank calleruri or a failed load uses the default
        // ringtone for the in-call audio.
        if (!sharedpreferences.getString(calleruri, "").trim()
                .equalsIgnoreCase("")) {
            try {
                mp1 = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences
                        .getString(calleruri, ""));
                Log.e("Hello", "myUri1: " + myUri1);

                mp1.setDataSource(getApplicationContext(), myUri1);
                mp1.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                mp1 = MediaPlayer.create(getApplicationContext(),
                        notification);

            }
        } else {

            mp1 = MediaPlayer.create(getApplicationContext(),
                    notification);

        }
        mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp1.setLooping(true);

        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // getInt throws ClassCastException when the stored value is not an int. In that case the
        // talk time resets to 15 s. A missing key yields 15 as well.
        try {
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;

        }
        // Order matters: v and sharedpreferences must be set before wakeDevice, and
        // createWakeLocks must create fullWakeLock before wakeDevice acquires it.
        createWakeLocks();
        wakeDevice();


        incall_receive_linear = (LinearLayout) findViewById(R.id.incall_receive_linear);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout = (ImageView) findViewById(R.id.SpeakerLayout);
        userimg = (ImageView) findViewById(R.id.userimg);
        button_40_speak = (ImageView) findViewById(R.id.button_40_speak);
        animatedimageview = (ImageView) findViewById(R.id.animatedimageview);
        callimageview = (ImageView) findViewById(R.id.callimageview);
        declinebtn = (ImageView) findViewById(R.id.declinebtn);
        messagebtn = (ImageView) findViewById(R.id.messagebtn);
        answerbtn = (ImageView) findViewById(R.id.answerbtn);
        DeclineHover = (ImageView) findViewById(R.id.DeclineHover);
        AnswerbtnHover = (ImageView) findViewById(R.id.AnswerbtnHover);
        MessageHover = (ImageView) findViewById(R.id.MessageHover);
        fakename = (TextView) findViewById(R.id.fakename);
        fakenumber = (TextView) findViewById(R.id.fakenumber);
        timer = (TextView) findViewById(R.id.timer);
        idincomingTV = (TextView) findViewById(R.id.idincomingTV);
        MessageParentLayout = (RelativeLayout) findViewById(R.id.MessageParentLayout);
        DeclineParentLayout = (RelativeLayout) findViewById(R.id.DeclineParentLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        Layout1 = (RelativeLayout) findViewById(R.id.Layout1);
        CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);
        final String callName;
        final String callNumber;

        // The caller picture is set only when imageuri is non-blank; otherwise the layout's own
        // image stays.
        if (!sharedpreferences.getString(imageuri, "").trim()
                .equalsIgnoreCase("")) {
            try {
                userimg.setImageURI(Uri.parse(sharedpreferences
                        .getString(imageuri, "").trim()));

            } catch (Exception e) {
                e.printStackTrace();
                userimg.setBackgroundResource(R.drawable.picture_unknown_44);

            }
        }

        // The frame animation on the drag handle is stopped on touch down and restarted when the
        // finger lifts outside the decline and answer targets.
        animatedimageview.setBackgroundResource(R.drawable.motog_call_animation);
        frameAnimation = (AnimationDrawable) animatedimageview.getBackground();
        frameAnimation.start();

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        networkCarrier = tm.getNetworkOperatorName();

        // Both values are null when the launching intent carries no extras.
        callNumber = getContactNumber();

        callName = getContactName();

        // A call-log entry is written before the countdown starts, so it exists even if the call
        // is never answered.
        insertPlaceholderCall(this.getContentResolver(),getContactNumber());
        countDownTimer.start();

        fakename.setText(callName);
        fakenumber.setText(callNumber);



        // Ends an answered call: stopMusic1 stops the in-call audio, and finish leads to
        // onDestroy, which restores normal audio mode.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });

        // Toggles speakerphone and keeps the speaker indicator visible exactly while it is on.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);

                    button_40_speak.setVisibility(View.GONE);
                } else {
                    button_40_speak.setVisibility(View.VISIBLE);
                    amAudioManager.setSpeakerphoneOn(true);
                }

            }
        });

        // Dragging the animated handle onto decline/answer/message targets
        animatedimageview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Raw coordinates are screen-absolute, matching inViewInBounds, which offsets each
                // view's rect by its location on screen.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    // Touch down hides the static call image and pauses the handle animation while
                    // dragging.
                    case MotionEvent.ACTION_DOWN:
                        callimageview.setVisibility(View.GONE);
                        frameAnimation.stop();
                        return true;
                    // The outcome depends on where the finger lifts: the decline target ends the
                    // call, the answer target switches to the in-call view, and anywhere else, the
                    // message target included, restores the idle ringing screen.
                    case MotionEvent.ACTION_UP:
                        if(inViewInBounds(DeclineParentLayout, x, y)){
                            countDownTimer.cancel();
                            v.cancel();
                            stopMusic();
                            finish();
                            return true;
                        } else if(inViewInBounds(AnswerParentLayout, x, y)){
                            countDownTimer.cancel();
                            v.cancel();
                            stopMusic();
                            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            amAudioManager.setSpeakerphoneOn(false);
                            mp1.start();
                            idincomingTV.setText("IN_CALL VIA");
                            CallLayout.setVisibility(View.GONE);
                            incall_receive_linear.setVisibility(View.VISIBLE);

                            startTime = SystemClock.uptimeMillis();
                            customHandler.postDelayed(updateTimerThread, 0);
                            timer.setVisibility(View.VISIBLE);
                            return true;
                        }else {
                            MessageHover.setVisibility(View.GONE);
                            callimageview.setVisibility(View.VISIBLE);
                            frameAnimation.start();
                            return true;
                        }
                    // While dragging, the decline target is tested first, then answer, then
                    // message; each branch resets the other targets' highlight and updates the
                    // label.
                    case MotionEvent.ACTION_MOVE:
                        if(inViewInBounds(DeclineParentLayout, x, y)){
                            // Hands the move event to the target's own listener, whose ACTION_MOVE
                            // branch shows its hover image.
                            DeclineParentLayout.dispatchTouchEvent(event);
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff4141"));
                            idincomingTV.setTextColor(Color.parseColor("#ffffff"));
                            idincomingTV.setText("END CALL");
                            AnswerbtnHover.setVisibility(View.GONE);
                            MessageHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);
                            return true;
                        } else if(inViewInBounds(AnswerParentLayout, x, y)){
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");
                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            MessageHover.setVisibility(View.GONE);
                            AnswerParentLayout.dispatchTouchEvent(event);
                            return true;
                        }else if(inViewInBounds(MessageParentLayout, x, y)){
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");
                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            AnswerbtnHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);
                            MessageParentLayout.dispatchTouchEvent(event);
                            return true;
                        }else {
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");
                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            AnswerbtnHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);
                            MessageHover.setVisibility(View.GONE);
                            return true;
                        }
                }
                // Actions other than down, up and move, such as cancel, are not consumed.
                return false;

            }

        });

        // A touch that starts on the decline target: down highlights it and shows END CALL, and
        // any up that reaches this listener ends the call the same way a drag release does.
        DeclineParentLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        DeclineHover.setVisibility(View.VISIBLE);
                        declinebtn.setBackgroundResource(R.drawable.ic_end_call40);
                        idincomingTV.setBackgroundColor(Color.parseColor("#ff4141"));
                        idincomingTV.setTextColor(Color.parseColor("#ffffff"));
                        idincomingTV.setText("END CALL");

                        return true;
                    case MotionEvent.ACTION_UP:
                        countDownTimer.cancel();
                        v.cancel();
                        stopMusic();
                        finish();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        DeclineHover.setVisibility(View.VISIBLE);
                        declinebtn.setBackgroundResource(R.drawable.ic_end_call40);

                        return true;
                }
                return false;
            }
        });





        // A touch that starts on the answer target: down and move highlight it, and up performs
        // the same answer steps as a drag release on it.
        AnswerParentLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                        idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                        idincomingTV.setText("Incoming Call");
                        answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_activated_41);
                        AnswerbtnHover.setVisibility(View.VISIBLE);

                        return true;
                    case MotionEvent.ACTION_UP:
                        countDownTimer.cancel();
                        v.cancel();
                        stopMusic();
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        mp1.start();
                        idincomingTV.setText("IN_CALL VIA");
                        CallLayout.setVisibility(View.GONE);
                        incall_receive_linear.setVisibility(View.VISIBLE);

                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        timer.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_activated_41);
                        AnswerbtnHover.setVisibility(View.VISIBLE);
                        return true;
                }
                return false;
            }
        });

        // The message target only toggles its hover image; on release it restores the idle ringing
        // screen without ending or answering the call.
        MessageParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                        idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                        idincomingTV.setText("Incoming Call");
                        MessageHover.setVisibility(View.VISIBLE);

                        return true;
                    case MotionEvent.ACTION_UP:
                        MessageHover.setVisibility(View.GONE);
                        callimageview.setVisibility(View.VISIBLE);
                        frameAnimation.start();

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        MessageHover.setVisibility(View.VISIBLE);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Switches speakerphone on, then stops and releases mp1 only if it is playing; a player that
     * is not playing is left as is, and an exception from a released player is caught and printed.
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
     * Example: a view with drawing rect (0,0)-(200,100) placed on screen at (50,800) becomes
     * (50,800)-(250,900), so raw point (120,850) is inside; right and bottom edges are excluded.
     */
    private boolean inViewInBounds(View view, int x, int y){
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    /**
     * Reads the "myfakenumber" extra, or null when there are no extras.
     */
    private String getContactNumber(){
        String contact = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras != null) {
            contact = extras.getString("myfakenumber");
        }
        return contact;
    }

    /**
     * Reads the "myfakename" extra, or null when there are no extras.
     */
    private String getContactName(){
        String contactName = null;
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras != null) {
            contactName = extras.getString("myfakename");
        }
        return contactName;
    }

    /**
     * Notification.Builder.build needs API level 16, which the annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification(){

        Notification n;
        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // The request code comes from the clock truncated to int; tapping the notification opens
        // the call log.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);

        // Content text joins name and number with a space, so a missing extra appears as the text
        // "null".
        n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Fixed id 0, so a later missed call replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(0, n);

    }

    /**
     * Adds an outgoing call of duration 0 at the current time, marked new, for the given number;
     * without the WRITE_CALL_LOG permission nothing is inserted and no error is raised.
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
     * Screen state is read before wakeDevice acquires the full lock, which turns the screen on
     * because of ACQUIRE_CAUSES_WAKEUP.
     */
    protected  void createWakeLocks(){
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isScreenOn()){
            isScreenoff = true;
        }
        fullWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Loneworker - PARTIAL WAKE LOCK");
    }

    @Override
    protected void onPause() {
        super.onPause();


        // The call is torn down on pause only when the screen was on at start; otherwise this
        // first pause just clears isScreenoff.
        if (!isScreenoff) {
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
        } else{
            isScreenoff = false;
        }
        // A partial wake lock is taken on every pause and released in onResume or onDestroy.
        partialWakeLock.acquire();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Releases the full wake lock taken by wakeDevice at the first resume, leaving
        // FLAG_KEEP_SCREEN_ON to hold the screen while visible.
        if (fullWakeLock.isHeld()){
            fullWakeLock.release();
        }
        if(partialWakeLock.isHeld()){
            partialWakeLock.release();
        }
    }

    /**
     * Acquires the full wake lock, disables the keyguard and starts ringing or vibration for the
     * current ringer mode; onDestroy re-enables the keyguard.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = myKM.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
        // Sixty 1500 ms entries; Vibrator reads them as alternating off and on durations, and
        // repeat index 1 loops from the second entry, giving 1.5 s on and 1.5 s off until cancel.
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }


        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Silent mode neither rings nor vibrates; vibrate mode only vibrates and normal mode rings
        // and vibrates, each vibration only while vibratemode is "ON", which is also the default.
        switch (am.getRingerMode()) {

            case AudioManager.RINGER_MODE_SILENT:

                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        v.vibrate(pattern, 1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                mp.start();
                try {
                if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                    v.vibrate(pattern, 1);
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;

        }

    }


    /**
     * super is not called, so the back key silences the ring, countdown and vibration but leaves
     * the screen open.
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
        // keyguardLock is created in wakeDevice, so onDestroy relies on onCreate having reached
        // that call.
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
     * Same as stopMusic1 for the ring player mp, but leaves the speakerphone setting unchanged.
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
