/*
 * Lists scheduled calls and messages read through DBHelper and lets the user delete one entry by
 * long press, or all entries with the delete button, after a confirmation dialog. The activity and
 * its ScheduleCallAdapter share one list object, which is refilled in place from the database
 * after each deletion before the adapter is notified.
 */
package com.dranoro.fakecall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ScheduleActivity extends Activity {

	LinearLayout BackLayout;
	ImageView btndelete;
	DBHelper db;
	ListView lv;
	/**
	 * The adapter keeps this exact list, so after onCreate it must be changed in place, never
	 * reassigned.
	 */
	ArrayList<ScheduleListData> scheduleListDatas = new ArrayList<ScheduleListData>();
	ScheduleCallAdapter scheduleCallAdapter;
	Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		db = new DBHelper(getApplicationContext());
		btndelete = (ImageView)findViewById(R.id.btndelete);
		lv = (ListView)findViewById(R.id.lv);
		BackLayout = (LinearLayout)findViewById(R.id.BackLayout);
		scheduleListDatas = db.getScheduleCallList();
		scheduleCallAdapter = new ScheduleCallAdapter(getApplicationContext(), R.layout.list_item_schedule_call, scheduleListDatas);
		lv.setAdapter(scheduleCallAdapter);

		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// A long press gives a 20 ms buzz and asks to delete that row's id with status 1;
		// returning false leaves the long click unconsumed.
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				vibrator.vibrate(20);
				initiateDeletePopupWindow(scheduleListDatas.get(position).getId(),1);
				return false;
			}
		});

		BackLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btndelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Status 0 means delete everything; the id argument is then ignored.
				initiateDeletePopupWindow(0,0);
			}
		}); 
	}

	//function used to initiate delete dialog
	private void initiateDeletePopupWindow(final int scheduleid,final int status)
	{
		// Status 1 deletes the given id and any other status deletes all entries; the dialog text
		// is only replaced for status 0.
		try
		{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_delete_schedule_call);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView textView = (TextView)dialog.findViewById(R.id.textView);
		TextView Cancel = (TextView)dialog.findViewById(R.id.Cancel);
		TextView btnok = (TextView)dialog.findViewById(R.id.btnok);
		if(status==0)
		{
			textView.setText("Delete all ?");
		}
		btnok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				if(status==1)
				{
					db.deleteScheduleCallEntry(scheduleid);	
				}
				else
				{
					db.deleteAllScheduleCallEntry();
				}
				// clear and addAll keep the same list object the adapter holds, so
				// notifyDataSetChanged shows the new rows.
				scheduleListDatas.clear();
				scheduleListDatas.addAll(db.getScheduleCallList());
				scheduleCallAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		Cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		}
		catch (Exception e) {
			// If building or showing the dialog throws, it is logged and no dialog appears.
			e.printStackTrace();
		}
	}
}
