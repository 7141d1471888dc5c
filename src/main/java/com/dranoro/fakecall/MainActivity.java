/*
 * Lets the user schedule a fake call from the main screen and opens the settings and schedule list
 * screens. On Schedule, the typed delay in seconds is parsed and a row is written through DBHelper
 * holding the name, the number, the current time and the due time. The chosen screen's layout
 * value is stored in the "fakecall" preferences, and FakeCallService is started. The photo and
 * voice pickers return through onActivityResult, which keeps the picked URI strings in those same
 * preferences. On the first creation, when the repeat table is empty, the default durations are
 * added.
 */
package com.dranoro.fakecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The start: schedules a fake call with the chosen name, number, screen, photo, voice and delay,
 * and opens More settings and the schedule list.
 */
public class MainActivity extends Activity {

	EditText fakename,fakenumber,delay;
	Spinner screenSpinner;
	Button btnImage,btnVoice,btnSchedule,btnSetting,btnScheduleList;
	SharedPreferences sharedpreferences;
	/**
	 * Name of the preference file that the keys below live in; the tests open the same "fakecall"
	 * file.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String calleruri = "calleruri";
	public String selectedlayout = "selectedlayout";
	DBHelper db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
		db = new DBHelper(getApplicationContext());
		// First start: the repeat intervals (minutes) and talk times (seconds) that More settings
		// lists.
		if(db.getRepeatCount() == 0)
		{
			// Only the repeat count is checked, but both lists are added in the same pass, so a
			// fresh start gets five rows of each.
			for(String minutes : new String[] { "1", "2", "5", "10", "15" })
				db.addRepeatDuration(minutes);
			for(String seconds : new String[] { "10", "15", "20", "30", "45" })
				db.addTalktimeDuration(seconds);
		}
		fakename = (EditText)findViewById(R.id.fakename);
		fakenumber = (EditText)findViewById(R.id.fakenumber);
		delay = (EditText)findViewById(R.id.delay);
		screenSpinner = (Spinner)findViewById(R.id.screenSpinner);
		btnImage = (Button)findViewById(R.id.btnImage);
		btnVoice = (Button)findViewById(R.id.btnVoice);
		btnSchedule = (Button)findViewById(R.id.btnSchedule);
		btnSetting = (Button)findViewById(R.id.btnSetting);
		btnScheduleList = (Button)findViewById(R.id.btnScheduleList);

		btnImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 marks the photo pick; onActivityResult maps 1 to imageuri and any
				// other code to calleruri.
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
			}
		});
		btnVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), 2);
			}
		});
		btnSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MoreSettingActivity.class));
			}
		});
		btnScheduleList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ScheduleActivity.class));
			}
		});
		btnSchedule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int seconds;
				try
				{
					// Text such as "", "4.5" or "ten" throws and ends the click with no row,
					// preference or service; "-5" parses and gives a due time before the current
					// time.
					seconds = Integer.parseInt(delay.getText().toString().trim());
				}
				catch (NumberFormatException e)
				{
					Toast.makeText(getApplicationContext(), "Enter the delay in seconds", Toast.LENGTH_SHORT).show();
					return;
				}
				// The pattern that DBHelper.checkFakeCallTime and ScheduleCallAdapter parse.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:m:s");
				Calendar cal = Calendar.getInstance();
				// The start time is formatted before cal.add moves the same Calendar, so both
				// strings come from one instant. For example, 10:00:00 with 30 gives "10:0:0" and
				// "10:0:30", because H:m:s does not pad.
				String currenttime = sdf.format(cal.getTime());
				cal.add(Calendar.SECOND, seconds);
				db.addScheduleCall(fakename.getText().toString(), fakenumber.getText().toString(),
						currenttime, sdf.format(cal.getTime()), "call");
				SharedPreferences.Editor editor = sharedpreferences.edit();
				// The spinner position indexes R.array.screen_layouts, and the stored value is
				// that element, not the position; position 15 stores 18. The array needs at least
				// as many entries as the spinner has items.
				editor.putInt(selectedlayout, getResources().getIntArray(R.array.screen_layouts)[screenSpinner.getSelectedItemPosition()]);
				// commit writes before it returns, so the layout value is in place before the
				// service is started below.
				editor.commit();
				// Started on every schedule; FakeCallService begins its checking passes only on
				// the first start.
				startService(new Intent(MainActivity.this, FakeCallService.class));
				Toast.makeText(getApplicationContext(), "Call scheduled", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The call screens read the picked photo and voice as URI strings.
		if (resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			// A cancelled pick, or a result without data, leaves the stored URI as it was.
			editor.putString(requestCode == 1 ? imageuri : calleruri, data.getData().toString());
			editor.commit();
		}
	}
}
