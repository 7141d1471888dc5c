/*
 * Renders each scheduled entry in a list row with its name, date, time and an icon for call or
 * message. Rows are inflated once and then reused through a ListHolder stored in the view's tag.
 * The stored time string is parsed into a Calendar and written back out without zero padding.
 */
package com.dranoro.fakecall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleCallAdapter extends BaseAdapter {

	ArrayList<ScheduleListData> scheduleListDatas;
	Context context;
	int resource;

	/**
	 * Stores the given list by reference, so the owner's in-place changes appear after
	 * notifyDataSetChanged.
	 */
	public ScheduleCallAdapter(Context applicationContext, int resource, ArrayList<ScheduleListData> scheduleListDatas) {
		super();
		this.scheduleListDatas = scheduleListDatas;
		this.context= applicationContext;
		this.resource = resource;
	}

	@Override
	public int getCount() {
		return scheduleListDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return scheduleListDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ListHolder holder = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only a row with nothing to recycle is inflated; reused rows take their cached views from
		// the tag instead of calling findViewById again.
		if(row==null)
		{
			row=inflater.inflate(resource, null);
			holder = new ListHolder();
			holder.name=(TextView)row.findViewById(R.id.name);
			holder.time= (TextView) row.findViewById(R.id.time);
			holder.date = (TextView)row.findViewById(R.id.date);
			holder.imageView = (ImageView)row.findViewById(R.id.imageView);
			row.setTag(holder);
		}
		else
		{
			holder=(ListHolder)row.getTag();
		}

		// A type of "call" in any letter case gets the phone icon; every other type gets the
		// message icon.
		if(scheduleListDatas.get(position).getType().equalsIgnoreCase("call"))
		{
			holder.imageView.setImageResource(R.drawable.icon_phone);
		}
		else
		{
			holder.imageView.setImageResource(R.drawable.icon_message);
		}

		Calendar cal = Calendar.getInstance();

		// If the stored time does not match "dd/MM/yyyy H:m:s", the exception is logged and the
		// calendar keeps the current time, so the row shows now.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:m:s");
		try {
			cal.setTime(sdf.parse(scheduleListDatas.get(position).getTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		int month = cal.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0; for example March is 2 and is shown as 3.
		month++;

		holder.name.setText(scheduleListDatas.get(position).getName());
		// Numbers are unpadded: day 5, month 3, hour 9 and minute 7 appear as "5/3/" plus the year
		// and "9:7".
		holder.date.setText(cal.get(Calendar.DAY_OF_MONTH)+"/"+month+"/"+cal.get(Calendar.YEAR));
		holder.time.setText(cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE));
		return row;
	}

	static class ListHolder
	{
		TextView name;
		TextView date;
		TextView time;
		ImageView imageView;
	}
}
