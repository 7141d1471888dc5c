/*
 * Plays a staged incoming call on a locked or sleeping phone, then a staged conversation. onCreate
 * reads the ringtone, caller audio, photo and talk time from the "fakecall" preferences and the
 * name and number from the launching intent's extras. It then writes a call log row, wakes and
 * unlocks the device through createWakeLocks and wakeDevice, and starts a 50-second countdown.
 * Dragging the animated icon forwards move events to the decline, answer and message targets,
 * whose own listeners draw hover states. Releasing on answer swaps the ringtone for the caller
 * audio and starts updateTimerThread, which closes the screen once the talk time is reached.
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

/**
 * Full-screen fake incoming call. It rings and vibrates until the icon is dragged onto the answer
 * or decline target, or until 50 seconds pass with no answer. Answering plays the caller
 * audio and counts the talk time.
 */
public class GoogleNexusActivity extends AppCompatActivity {
    /**
     * Views looked up in onCreate from activity_moto_gx; the touch listeners swap the Hover images
     * and the _41 button backgrounds to show which target the finger is over.
     */
    ImageView callimageview, SpeakerLayout, userimg, animatedimageview, DeclineHover, AnswerbtnHover, MessageHover, button_40_speak, answerbtn, declinebtn, messagebtn;
    TextView fakename, fakenumber, idincomingTV;
    AnimationDrawable frameAnimation;
    RelativeLayout AnswerParentLayout, DeclineParentLayout, MessageParentLayout, Layout1, Layout2, CallLayout;
    LinearLayout incall_receive_linear, EndCallLayout;
    TextView timer;
    /**
     * Uptime in milliseconds at which the call was answered; updateTimerThread measures the talk
     * time from it.
     */
    private long startTime = 0L;

    /**
     * Runs updateTimerThread on the main thread, so the runnable may update the timer view
     * directly; onDestroy removes its pending posts.
     */
    private Handler customHandler = new Handler();

    /**
     * updatedTime, the value shown on the timer, is timeSwapBuff plus timeInMilliseconds, the time
     * elapsed since startTime.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Set on each countdown tick; onPause cancels the countdown only when this is true.
     */
    Boolean isRunning = false;
    /**
     * Both locks are built in createWakeLocks. wakeDevice takes the full one to turn the screen
     * on, and onPause takes the partial one to keep the CPU running; onResume releases whichever
     * is held.
     */
    PowerManager.WakeLock partialWakeLock;
    PowerManager.WakeLock fullWakeLock;
    /**
     * Created and disabled in wakeDevice and re-enabled in onDestroy, so wakeDevice must have run
     * before the activity is destroyed.
     */
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Name of the private preferences file and the keys read from it; currentrunnning is the only
     * key this class writes, always with 0.
     */
    public String mypreference = "fakecall";
    SharedPreferences sharedpreferences;
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    /**
     * Scratch buffers shared by every inViewInBounds call and overwritten each time.
     */
    Rect outRect = new Rect();
    int[] location = new int[2];
    /**
     * True when the screen was off as the activity started; onPause then skips its teardown once
     * and clears the flag.
     */
    Boolean isScreenoff = false;
    /**
     * mp plays the ringtone while the phone rings, and mp1 plays the caller audio after the call
     * is answered.
     */
    private MediaPlayer mp, mp1;
    private AudioManager amAudioManager;
    private String networkCarrier;
    Vibrator v;
    /**
     * Talk time in seconds after which an answered call ends; onCreate replaces it with the saved
     * talktime value.
     */
    int callduration = 15;

    // Unanswered call: close the screen and show a missed call notification
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        // Only marks the countdown as running; ringing itself needs no per-second work.
        @Override
        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        @Override
        public void onFinish() {
            // Reached only when nobody releases on decline or answer within 50 seconds, since both
            // cancel the countdown first. getIntent still works inside generateNotification
            // because finish does not tear the activity down at once.
            finish();
            generateNotification();
            isRunning = false;

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moto_gx);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // An empty or blank audiouri, or a source that cannot be opened or prepared, falls back to
        // the system default ringtone.
        if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
            try {
                mp = new MediaPlayer();
                Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                Log.e("Hello", "myUri1: " + myUri1);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(getApplicationContext(), myUri1);
                // prepare is synchronous, so mp is ready by the time wakeDevice calls start on it
                // further down.
                mp.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                mp = MediaPlayer.create(getApplicationContext(), notification);
            }
        } else {
            mp = MediaPlayer.create(getApplicationContext(), notification);
        }

        // Looping keeps the ring going until stopMusic stops it or the 50-second countdown closes
        // the screen.
        mp.setLooping(true);
        // Puts audio in communication mode before anything plays; answering sets it again, and
        // onDestroy returns it to normal.
        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Caller audio uses the same fallback, so with no usable calleruri the answered call plays
        // the default ringtone.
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
        // Stream type and looping are set after either branch, so the recording repeats for the
        // whole talk time.
        mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp1.setLooping(true);
        try {
            // getInt returns 15 when talktime was never saved. The catch covers a
            // ClassCastException when the key holds a non-int value, and falls back to 15 too.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // v, the wake locks and mp must all exist before wakeDevice runs, because it vibrates,
        // acquires fullWakeLock and may start mp.
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        createWakeLocks();
        wakeDevice();
        incall_receive_linear = (LinearLayout) findViewById(R.id.incall_receive_linear);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout = (ImageView) findViewById(R.id.SpeakerLayout);
        userimg = (ImageView) findViewById(R.id.userimg);
        animatedimageview = (ImageView) findViewById(R.id.animatedimageview);
        callimageview = (ImageView) findViewById(R.id.callimageview);
        declinebtn = (ImageView) findViewById(R.id.declinebtn);
        messagebtn = (ImageView) findViewById(R.id.messagebtn);
        answerbtn = (ImageView) findViewById(R.id.answerbtn);
        DeclineHover = (ImageView) findViewById(R.id.DeclineHover);
        AnswerbtnHover = (ImageView) findViewById(R.id.AnswerbtnHover);
        MessageHover = (ImageView) findViewById(R.id.MessageHover);
        button_40_speak = (ImageView) findViewById(R.id.button_40_speak);
        fakename = (TextView) findViewById(R.id.fakename);
        fakenumber = (TextView) findViewById(R.id.fakenumber);
        timer = (TextView) findViewById(R.id.timer);
        idincomingTV = (TextView) findViewById(R.id.idincomingTV);
        MessageParentLayout = (RelativeLayout) findViewById(R.id.MessageParentLayout);
        DeclineParentLayout = (RelativeLayout) findViewById(R.id.DeclineParentLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        Layout1 = (RelativeLayout) findViewById(R.id.Layout1);
        CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);

        // With no saved image the layout's own picture stays; a URI that fails to load switches to
        // the unknown-caller picture.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                userimg.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                userimg.setBackgroundResource(R.drawable.picture_unknown_44);
            }
        }
        // The pulsing call icon; frameAnimation stops while the icon is dragged and restarts if
        // the icon is dropped away from decline and answer.
        animatedimageview.setBackgroundResource(R.drawable.motog_call_animation);
        frameAnimation = (AnimationDrawable) animatedimageview.getBackground();
        frameAnimation.start();

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = tm.getNetworkOperatorName();
        // Name and number come from the intent extras and are null when it carries none; the call
        // log row is written before the countdown starts.
        String callNumber = getContactNumber();
        String callName = getContactName();
        insertPlaceholderCall(getContentResolver(), getContactNumber());

        // Starts the 50-second window that ends in a missed call notification.
        countDownTimer.start();

        fakename.setText(callName);
        fakenumber.setText(callNumber);

        // Ends an answered call by stopping the caller audio and closing; onDestroy then restores
        // normal audio.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });
        // Flips speakerphone; button_40_speak is shown when speakerphone is turned on and hidden
        // when it is turned off.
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
        // Dragging the call icon onto decline, answer or message targets
        animatedimageview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled;
                // Raw coordinates are screen-relative, matching the rectangles inViewInBounds
                // builds, so targets can be hit-tested while this view owns the drag.
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handled = true;
                        // Hides the static icon and freezes the animation for the duration of the
                        // drag.
                        callimageview.setVisibility(View.GONE);
                        frameAnimation.stop();

                        break;
                    case MotionEvent.ACTION_MOVE:

                        // The drag view receives every event, so a move is forwarded to the target
                        // under the finger to draw its hover state, and the other targets are
                        // reset. A forwarded event is a move, which never reaches a target's down
                        // branch, so the label is set here directly.
                        if (inViewInBounds(DeclineParentLayout, X, Y)) {
                            DeclineParentLayout.dispatchTouchEvent(event);
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff4141"));
                            idincomingTV.setTextColor(Color.parseColor("#ffffff"));
                            idincomingTV.setText("END CALL");
                            AnswerbtnHover.setVisibility(View.GONE);
                            MessageHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);
                        } else if (inViewInBounds(AnswerParentLayout, X, Y)) {
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");

                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            MessageHover.setVisibility(View.GONE);
                            AnswerParentLayout.dispatchTouchEvent(event);
                        } else if (inViewInBounds(MessageParentLayout, X, Y)) {
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");

                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            AnswerbtnHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);
                            MessageParentLayout.dispatchTouchEvent(event);
                        } else {
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");

                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            AnswerbtnHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);
                            MessageHover.setVisibility(View.GONE);
                        }
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:

                        // Release decides the outcome. On decline the call closes, and on answer
                        // it runs the same steps as AnswerParentLayout's own release. Anywhere
                        // else, the message target included, the icon and its animation come back.
                        if (inViewInBounds(DeclineParentLayout, X, Y)) {
                            countDownTimer.cancel();
                            v.cancel();
                            stopMusic();
                            finish();
                        } else if (inViewInBounds(AnswerParentLayout, X, Y)) {
                            countDownTimer.cancel();
                            v.cancel();
                            stopMusic();
                            // Countdown and vibration are cancelled and the ringtone stopped
                            // before the caller audio starts, so the missed call notification can
                            // no longer fire.
                            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            amAudioManager.setSpeakerphoneOn(false);
                            mp1.start();
                            idincomingTV.setText("IN_CALL VIA");
                            CallLayout.setVisibility(View.GONE);
                            incall_receive_linear.setVisibility(View.VISIBLE);
                            // Talk time counts from this moment; the first timer update runs on
                            // the next pass of the main loop.
                            startTime = SystemClock.uptimeMillis();
                            customHandler.postDelayed(updateTimerThread, 0);
                            timer.setVisibility(View.VISIBLE);
                        } else {
                            MessageHover.setVisibility(View.GONE);
                            callimageview.setVisibility(View.VISIBLE);
                            frameAnimation.start();
                        }
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        // Handles touches that start on the decline target itself as well as moves forwarded from
        // the drag; a release here closes the call.
        DeclineParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handled = true;
                        DeclineHover.setVisibility(View.VISIBLE);
                        declinebtn.setBackgroundResource(R.drawable.ic_end_call40);
                        idincomingTV.setBackgroundColor(Color.parseColor("#ff4141"));
                        idincomingTV.setTextColor(Color.parseColor("#ffffff"));
                        idincomingTV.setText("END CALL");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        DeclineHover.setVisibility(View.VISIBLE);
                        declinebtn.setBackgroundResource(R.drawable.ic_end_call40);
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        countDownTimer.cancel();
                        v.cancel();
                        stopMusic();
                        finish();
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        // Repeats the drag's answer sequence: it stops ringing and vibration, plays the caller
        // audio and switches to the in-call layout with the timer.
        AnswerParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handled = true;
                        idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                        idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                        idincomingTV.setText("Incoming Call");
                        answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_activated_41);
                        AnswerbtnHover.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_activated_41);
                        AnswerbtnHover.setVisibility(View.VISIBLE);
                        handled = true;
                        break;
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
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        // The message target only shows its hover image; releasing on it returns to ringing
        // without sending anything.
        MessageParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handled = true;
                        idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                        idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                        idincomingTV.setText("Incoming Call");
                        MessageHover.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        MessageHover.setVisibility(View.VISIBLE);
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        MessageHover.setVisibility(View.GONE);
                        callimageview.setVisibility(View.VISIBLE);
                        frameAnimation.start();
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

    }


    private void stopMusic1() {
        // Turns the speaker on before and after stopping mp1, unlike stopMusic. The catch covers
        // isPlaying on a player already released, which throws IllegalStateException, for example
        // when onPause runs after End Call.
        amAudioManager.setSpeakerphoneOn(true);

        try {
            if (mp1 != null && mp1.isPlaying()) {
                mp1.stop();
                amAudioManager.setSpeakerphoneOn(true);
                mp1.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    // Whether the raw screen point lies inside the view
    private boolean inViewInBounds(View view, int x, int y) {
        // getDrawingRect gives the view's own bounds, and shifting them by its screen position
        // makes them comparable with raw touch points. Example: a 200 by 200 target at screen
        // (100, 1500) covers 100–300 by 1500–1700, so a finger at (150, 1600) is inside.
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the screen. It silences the ringtone and
        // vibration and stops the countdown, so no missed call notification follows, but the call
        // can still be answered or declined.
        stopMusic();
        countDownTimer.cancel();
        if (v.hasVibrator()) {
            v.cancel();
        }
    }


    /**
     * Returns the myfakenumber extra, or null when the intent has no extras or lacks that key.
     */
    private String getContactNumber() {
        Intent myIntent = getIntent();
        String contact = null;
        Bundle extras = myIntent.getExtras();
        if (extras != null) {
            contact = extras.getString("myfakenumber");
        }

        return contact;
    }

    /**
     * Returns the myfakename extra, or null in the same cases as getContactNumber.
     */
    private String getContactName() {
        Intent myIntent = getIntent();
        String contactName = null;
        Bundle extras = myIntent.getExtras();
        if (extras != null) {
            contactName = extras.getString("myfakename");
        }
        return contactName;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        // Tapping the notification opens the call log list through an implicit view intent.
        Intent showCallLog = new Intent();
        showCallLog.setAction(Intent.ACTION_VIEW);
        showCallLog.setType(CallLog.Calls.CONTENT_TYPE);
        // The request code is the current time cut down to an int, so each notification gets its
        // own PendingIntent rather than reusing an earlier one.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), showCallLog, 0);

        // A null name or number appears as the text null in the content line, because both are
        // joined by string concatenation.
        Notification.Builder n = new Notification.Builder(this)
                .setContentTitle("Missed call")
                .setContentText(getContactName() + " " + getContactNumber())
                .setSmallIcon(R.drawable.stat_notify_missed_call)

                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.RED, 1500, 1500);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 0, a later missed call replaces the earlier notification instead of
        // adding a second one.
        notificationManager.notify(0, n.build());
    }

    public void insertPlaceholderCall(ContentResolver contentResolver, String number) {
        // Builds a row dated now with zero duration and the outgoing type; a null number is put
        // into the row as given.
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
        // Without WRITE_CALL_LOG the row is skipped, and nothing reports that it was not written.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    // Shows the elapsed talk time and ends the call after callduration seconds
    private Runnable updateTimerThread = new Runnable() {

        @Override
        public void run() {
            // Uses the same clock as startTime, so the difference is the talk time so far.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Example: 75,400 ms gives 75 whole seconds, which is 1 minute and 15 seconds, shown
            // as 01:15.
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));

            // The whole elapsed seconds, minutes included, are compared, so a talk time of a
            // minute or more ends too.
            if (mins * 60 + secs == callduration) {
                // finish only schedules the close, and onDestroy removes this runnable.
                finish();
            }
            // Reposted with no delay, so it runs again on each free pass of the main loop and the
            // display follows the clock closely.
            customHandler.postDelayed(this, 0);
        }

    };

    protected void createWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Records whether the device was asleep on arrival, which changes how the first onPause
        // behaves.
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        Log.e("Hello", "isScreenoff: " + isScreenoff);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the full lock turn the screen on; neither lock is
        // acquired here.
        fullWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "Loneworker - PARTIAL WAKE LOCK");
    }


    @Override
    protected void onPause() {
        super.onPause();

        // If the activity started with the screen off, this first pause leaves ringing, vibration
        // and the countdown running and only clears the flag, so a later pause tears everything
        // down.
        if (!isScreenoff) {
            if (isRunning) {
                countDownTimer.cancel();
            }
            stopMusic();
            stopMusic1();
            if (v.hasVibrator()) {
                v.cancel();
            }
            // currentrunnning is reset to 0 whenever the call screen is torn down here or in
            // onDestroy.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning, 0);
            editor.commit();
        } else {
            isScreenoff = false;
        }
        // Taken on every pause to keep the CPU awake while the activity is in the background;
        // onResume and onDestroy release it.
        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The isHeld checks guard release, which throws on a lock that is not held.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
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
        // Undoes the communication mode set in onCreate and on answer, and turns the speaker off
        // even if End Call turned it on.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
    }

    private void stopMusic() {

        try {
            // Stops only the ringtone and does nothing when mp is not playing; the catch covers a
            // player that an earlier call already released.
            if (mp != null && mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Turns the screen on, unlocks the keyguard and starts ringing/vibrating per ringer mode
    public void wakeDevice() {
        // Turns the screen on through ACQUIRE_CAUSES_WAKEUP; onResume releases the lock again.
        fullWakeLock.acquire();
        // 60 entries of 1500 ms: the first is the delay before vibrating, after which on and off
        // alternate for 1.5 s each. Repeat index 1 loops from the second entry, so the initial
        // delay is not repeated.
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Disabling the keyguard lets the call screen show over the lock screen, which stays
        // disabled until onDestroy re-enables it.
        keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // Silent mode neither rings nor vibrates, vibrate mode only vibrates, and normal mode
        // rings and vibrates. Vibration in either mode needs vibratemode to be ON, which is the
        // default when the key is unset.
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
}
