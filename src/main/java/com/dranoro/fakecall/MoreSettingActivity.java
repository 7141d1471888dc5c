/*
 * Runs the settings screen for a fake call, keeping each option in the private "fakecall"
 * preferences file. The options are private number, vibrate, the ringtone's path and name, the
 * repeat interval and count, and the talk time. onCreate writes defaults for missing keys, shows
 * the stored values in the row labels and attaches click handlers. Toggle rows flip a stored
 * "ON"/"OFF" string. Other rows open dialogs: a MediaStore music picker that previews songs
 * through one shared MediaPlayer, and list dialogs that chain repeat interval into repeat count
 * through the repeattext field.
 */
package com.dranoro.fakecall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MoreSettingActivity extends Activity{
    LinearLayout  PrivateNumberLayout,VibrateLayout,RingtoneLayout,RepeatLayout,
            TalktimeLayout,BackLayout;
    SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file; the fields below it are the keys, and every read and write in
     * this class must use the same key strings to see each other's values.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String privatemode = "privatemode";
    public String vibratemode = "vibratemode";
    public String repeatinterval  = "repeatinterval";
    public String repeatcount  = "repeatcount";
    public String talktime  = "talktime";
    public String ringtonename  = "ringtonename";
    TextView privateOnText,vibrateText,ringtoneText,talktimeText,repeatTextView;
    ImageView privatemodeimg,vibrateimg;
    AdRequest adRequest;
    InterstitialAd interstitial;
    /**
     * Created each time the ringtone picker opens and released when that dialog is dismissed;
     * playSong and the picker's buttons all act on this one instance.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * File paths from the MediaStore DATA column, in the same order as the names shown in the
     * picker, so a list position indexes straight into this array.
     */
    private String[] mMusicPath;
    DBHelper db;
    /**
     * Holds the interval picked in the first repeat step, from a list entry or the custom text
     * box, so the repeat count dialog can build its "N times, M min" label.
     */
    String repeattext = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_setting);
        // MODE_PRIVATE keeps the file readable only by this app; other screens reach the same
        // values by opening the same file name.
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The interstitial is given a unit id and a listener here; nothing in this class asks it
        // to load, so it is shown only if a load completes.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        db = new DBHelper(getApplicationContext());
        PrivateNumberLayout = (LinearLayout) findViewById(R.id.PrivateNumberLayout);
        VibrateLayout = (LinearLayout) findViewById(R.id.VibrateLayout);
        RingtoneLayout = (LinearLayout) findViewById(R.id.RingtoneLayout);
        RepeatLayout = (LinearLayout) findViewById(R.id.RepeatLayout);
        TalktimeLayout = (LinearLayout) findViewById(R.id.TalktimeLayout);
        BackLayout = (LinearLayout) findViewById(R.id.BackLayout);
        privateOnText = (TextView) findViewById(R.id.privateOnText);
        vibrateText = (TextView) findViewById(R.id.vibrateText);
        ringtoneText = (TextView) findViewById(R.id.ringtoneText);
        talktimeText = (TextView) findViewById(R.id.talktimeText);
        repeatTextView = (TextView) findViewById(R.id.repeatTextView);
        privatemodeimg = (ImageView) findViewById(R.id.privatemodeimg);
        vibrateimg= (ImageView) findViewById(R.id.vibrateimg);
        // Shows the ad as soon as it reports loaded, by way of displayInterstitial.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("Hello", "interstitial ad loaded");
                displayInterstitial();
            }
        });
        // A missing key is seeded with "OFF" and the UI is left as the layout defines it; only a
        // stored "ON" changes the label and icon.
        if(!sharedpreferences.contains(privatemode))
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(privatemode, "OFF");
            editor.commit();
        }
        else
        {
            if(sharedpreferences.getString(privatemode, "OFF").equalsIgnoreCase("ON"))
            {
//                ON
                privateOnText.setText("ON");
                privatemodeimg.setBackgroundResource(R.drawable.ico_private_on);
            }
        }
        if(!sharedpreferences.contains(vibratemode))
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(vibratemode, "OFF");
            editor.commit();
        }
        else
        {
            if(sharedpreferences.getString(vibratemode, "OFF").equalsIgnoreCase("ON"))
            {
//                ON
                vibrateText.setText("ON");
                vibrateimg.setBackgroundResource(R.drawable.ico_viber_on);
            }
        }
        // An interval of 0 means no repeat; the repeat label further down is filled only for
        // values above 0.
        if(!sharedpreferences.contains(repeatinterval))
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(repeatinterval, 0);
            editor.commit();
        }
        // The seeded default of 15 makes the talk-time block below show "15s " on first launch,
        // because the key then exists and is above 0.
        if(!sharedpreferences.contains(talktime))
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(talktime, 15);
            editor.commit();
        }
        Log.e("hello", "ringtonename: " + sharedpreferences.getString(ringtonename,""));
        // An empty stored name is what the picker's "no voice" choice writes, so it leaves the
        // label unchanged.
        if(sharedpreferences.contains(ringtonename))
        {
            if (!sharedpreferences.getString(ringtonename, "").equalsIgnoreCase(""))
            {
                try
                {
                    ringtoneText.setText(sharedpreferences.getString(ringtonename, ""));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            ringtoneText.setText("");
        }
        // With interval 5 and count 3 the label reads "3 times, 5 min"; a count that was never
        // stored reads as 0.
        if(sharedpreferences.contains(repeatinterval))
        {
            try
            {
                if (sharedpreferences.getInt(repeatinterval, 0)>0)
                {
                    try
                    {
                        repeatTextView.setText(sharedpreferences.getInt(repeatcount,0)+" times, "+sharedpreferences.getInt(repeatinterval, 0)+" min");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        repeatTextView.setText("");
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            repeatTextView.setText("");
        }
        if(sharedpreferences.contains(talktime))
        {
            try
            {
                if (sharedpreferences.getInt(talktime, 0)>0)
                {
                    try
                    {
                        talktimeText.setText(sharedpreferences.getInt(talktime,0)+"s ");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        talktimeText.setText("15s");
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            repeatTextView.setText("");
        }
        BackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Any stored value other than "OFF" (case ignored) counts as on, so a click writes "OFF"
        // then; the label, icon and preference are always changed together.
        PrivateNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sharedpreferences.getString(privatemode, "OFF").equalsIgnoreCase("OFF"))
                {
                    privatemodeimg.setBackgroundResource(R.drawable.ico_private_on);
                    privateOnText.setText("ON");
//                    update ON
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(privatemode, "ON");
                    editor.commit();
                }
                else
                {
                    privatemodeimg.setBackgroundResource(R.drawable.ico_private_off);
                    privateOnText.setText("OFF");
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(privatemode, "OFF");
                    editor.commit();
//                    update OFF
                }
            }
        });
        // Same flip as the private-number row, using the vibrate key and icons.
        VibrateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sharedpreferences.getString(vibratemode, "OFF").equalsIgnoreCase("OFF"))
                {
                    vibrateimg.setBackgroundResource(R.drawable.ico_viber_on);
                    vibrateText.setText("ON");
//                    update ON
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(vibratemode, "ON");
                    editor.commit();
                }
                else
                {
                    vibrateimg.setBackgroundResource(R.drawable.ico_viber_off);
                    vibrateText.setText("OFF");
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(vibratemode, "OFF");
                    editor.commit();
//                    update OFF
                }
            }
        });
        RingtoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            initiateVoicePopupWindow();
            }
        });
        // Status 0 opens the repeat interval list, whose choice can chain into the repeat count
        // list (status 2).
        RepeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            initiatePopupWindow(0);
            }
        });
        // Status 1 opens the talk time list.
        TalktimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiatePopupWindow(1);
            }
        });

    }
    /**
     * Shows the interstitial only when it has finished loading, so calling it early does nothing.
     */
    public void displayInterstitial()
    {
// If Ads are loaded, show Interstitial else show nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Handles a result with request code 1 that carries an audio content URI. The URI is resolved
     * to a file path for display and storage. Any failure, such as null data or a URI with no
     * matching row, ends in the catch and a toast, and no preference is changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            Uri filepath;
            try
            {
                Uri selectedAudioUri = data.getData();
                // Converts the content URI to a filesystem path so File can take its last segment,
                // e.g. ".../Music/song.mp3" gives the label and stored name "song.mp3".
                filepath = Uri.parse(getRealPathFromUri(MoreSettingActivity.this,selectedAudioUri));
                File audiofile=new File(filepath.getPath());
                ringtoneText.setText(audiofile.getName());
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(audiouri, getRealPathFromURI(getApplicationContext(),selectedAudioUri));
                editor.putString(ringtonename, audiofile.getName());
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Error in selecting file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a full-screen music picker that an outside touch cannot close. Tapping a row previews
     * that song, and the confirm button saves the last previewed song. "No voice" clears the
     * ringtone.
     */
    private void initiateVoicePopupWindow() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_audiopicker);
            dialog.setCanceledOnTouchOutside(false);
            // However the picker closes, Back included, its song stops and its player is freed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    mMediaPlayer.release();
                }
            });
            // The size is set after setContentView so the window fills the screen for this layout.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ListView listView = (ListView) dialog.findViewById(R.id.listView);
            TextView NoVoice = (TextView) dialog.findViewById(R.id.NoVoice);
            final RelativeLayout voicelistBtnLayout = (RelativeLayout) dialog.findViewById(R.id.voicelistBtnLayout);
            Cursor mCursor;
            String[] mMusicList;
            // A fresh player for this dialog; the one from an earlier open was released by that
            // dialog's dismiss listener.
            mMediaPlayer =new MediaPlayer();
            // Only rows flagged as music, sorted by title with case ignored; the list shows
            // DISPLAY_NAME, so the visible order can differ from alphabetical file names.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.DATA }, selection, null, "LOWER(" +
                            MediaStore.Audio.Media.TITLE + ") ASC");
            // Both arrays take the cursor's count and are filled in cursor order, so index i names
            // and locates the same song.
            mMusicList = new String[mCursor.getCount()];
            String[] musicpath = new String[mCursor.getCount()];
            int i = 0;
            if (mCursor.moveToFirst()) {
                do {
                    mMusicList[i] = mCursor.getString(0);
                    musicpath[i] = mCursor.getString(1);
                    Log.e("Hello", "audio path: " + mCursor.getString(1));
                    i++;
                } while (mCursor.moveToNext());
            }
            mCursor.close();
            // Copied to the field so the item-click and confirm handlers read the same paths even
            // after this method returns.
            mMusicPath = musicpath;
            final ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
                    R.layout.list_item_audio,mMusicList);
            listView.setAdapter(mAdapter);
            // A one-element array lets the anonymous listeners change the selection, since
            // captured locals must be final; it starts at 0.
            final int[] selected_pos = new int[1];
            selected_pos[0]=0;
            // The position is recorded and the confirm button revealed only after playback starts.
            // If setDataSource or prepare throws, the previous selection stays.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    try
                    {
                        playSong(mMusicPath[position]);
                        selected_pos[0] = position;
                        voicelistBtnLayout.setVisibility(View.VISIBLE);
                    }	    			 catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Stops any preview and stores empty path and name, which onCreate reads as no
            // ringtone. The dismiss then releases the player.
            NoVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(audiouri,"");
                    editor.putString(ringtonename, "");
                    editor.commit();
                    dialog.dismiss();
                }
            });
            // Saves the path and name at the last previewed position and updates the row label
            // before stopping the preview and closing.
            voicelistBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(audiouri,mMusicPath[selected_pos[0]]);
                    editor.putString(ringtonename, mMusicList[selected_pos[0]]);
                    editor.commit();
                    ringtoneText.setText(mMusicList[selected_pos[0]]);
                    try
                    {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Resets first so the player accepts a new source after a previous song; prepare runs on the
     * calling thread and returns once the file is ready. Exceptions go to the caller, which
     * catches them.
     */
    private void playSong(String filename) throws IllegalArgumentException,
            IllegalStateException, IOException {
        Log.e("hello", "path: " + filename);
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(filename);
        mMediaPlayer.prepare();
        mMediaPlayer.start();
    }

    /**
     * Reads the DATA column of the first row the URI returns. Images.Media.DATA is the shared
     * MediaColumns "_data" column, so the query also works for audio URIs. An empty result makes
     * getString fail, and the caller's catch handles that.
     */
    public static String getRealPathFromUri(Activity activity, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    /**
     * Same lookup as getRealPathFromUri, but through a CursorLoader whose loadInBackground runs on
     * the calling thread.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        String [] proj={MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index =cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Shows a list dialog chosen by status: 0 is the repeat interval, 1 is the talk time, 2 is the
     * repeat count. The Custom entry is hidden only for status 2, so the custom dialog is never
     * opened with status 2.
     */
    private void initiatePopupWindow(final int status) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_repeat);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final ListView popuplv = (ListView) dialog.findViewById(R.id.popuplv);
            final TextView textView = (TextView) dialog.findViewById(R.id.textView);
            final TextView Custom = (TextView) dialog.findViewById(R.id.Custom);
            final List<String> list = new ArrayList<String>();
            Custom.setVisibility(View.VISIBLE);
            if(status==0) {
                textView.setText("Repeat Interval time");
                // "None" sits at position 0, so the click handler treats position > 0 as a real
                // interval. Entries from the database must parse as integers because the handler
                // runs parseInt on them.
                list.add("None");
                list.addAll(db.getRepeatIntervals());
            }
            else if(status==1)
            {
                textView.setText("Talk time");
                list.addAll(db.getTalktimeIntervals());
            }
            else if(status==2)
            {
                Custom.setVisibility(View.GONE);
                textView.setText("Repeat Count");
                list.add("2");
                list.add("3");
                list.add("5");
                list.add("7");
                list.add("10");
            }
            // The status goes to the adapter along with the entries.
            final ListAdapter adapter = new ListAdapter(getApplicationContext(), R.layout.list_item_popup, list,status);
            popuplv.setAdapter(adapter);
            popuplv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Example: the list is ["None","5","10"] and the user taps "10".
                    // repeatinterval becomes 10 and repeattext "10", then the count dialog opens.
                    // Picking "3" there stores repeatcount 3 and sets the label to "3 times, 10
                    // min".
                    if(status == 0) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        repeattext = list.get(position);
                        if (position>0)
                        {
                            // The count dialog is a separate Dialog, so it stays open after this
                            // one is dismissed below.
                            initiatePopupWindow(2);
                            editor.putInt(repeatinterval, Integer.parseInt(list.get(position)));
                        }
                        else
                        {
                            // Choosing None clears the label and stores 0; the stored repeat count
                            // is left unchanged.
                            repeatTextView.setText("");
                            editor.putInt(repeatinterval, 0);
                        }
                        editor.commit();
                        dialog.dismiss();
                    }
                    else if(status==1) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        // The entry is stored as whole seconds, e.g. "30" becomes 30 and the label
                        // "30 s".
                        editor.putInt(talktime, Integer.parseInt(list.get(position)));
                        editor.commit();
                        talktimeText.setText(list.get(position) + " s");
                        dialog.dismiss();
                    }else if(status==2) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putInt(repeatcount, Integer.parseInt(list.get(position)));
                        editor.commit();
                        repeatTextView.setText(list.get(position)+" times, "+repeattext+" min");
                        dialog.dismiss();
                    }
                }
            });
            // Closes this list before opening the free-entry dialog with the same status, so only
            // one dialog shows at a time.
            Custom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    initiateCustomPopupWindow(status);
                }
            });
            dialog.show();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Shows a text entry dialog for a custom value. Status 0 is in minutes and stores the repeat
     * interval. Any other status is in seconds and stores the talk time.
     */
    private void initiateCustomPopupWindow(final int status) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom_interval);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final TextView textView = (TextView) dialog.findViewById(R.id.textView);
            final TextView mins = (TextView) dialog.findViewById(R.id.mins);
            final TextView Cancel = (TextView) dialog.findViewById(R.id.Cancel);
            final TextView Set = (TextView) dialog.findViewById(R.id.Set);
            final EditText value = (EditText)dialog.findViewById(R.id.value);
            if (status==0) {
                textView.setText("Repeat Interval time");
                mins.setText("mins");
            }else {
                textView.setText("Talk Time");
                mins.setText("s");
            }
            Set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-numeric text makes parseInt throw; the catch leaves repeatinterval and
                    // repeattext unchanged, and the count dialog still opens.
                    if (status==0) {
                        try {
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putInt(repeatinterval, Integer.parseInt(value.getText().toString()));
                            editor.commit();
                            repeattext =value.getText().toString();
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        initiatePopupWindow(2);
                    }else {
                        // For talk time the typed text goes to the label with " s" appended, e.g.
                        // "45" shows "45 s".
                        try {
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putInt(talktime, Integer.parseInt(value.getText().toString()));
                            editor.commit();
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        talktimeText.setText(value.getText().toString() + " s");
                        dialog.dismiss();
                    }
                }
            });
            // Cancel closes without writing any preference.
            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
