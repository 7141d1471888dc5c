/*
 * Keeps scheduled fake calls in a SQLite database and, on each call to checkFakeCallTime, decides
 * whether a pending entry should open a call screen now. addScheduleCall stores an entry with its
 * Due, COUNT and SECONDS fields at 0. checkFakeCallTime then walks every row whose Due is 0,
 * compares its stored time with the current second, and raises COUNT and SECONDS or sets Due to 1
 * as calls fire, repeat or are missed. The repeat interval, repeat count, chosen layout and a
 * running flag live in the private "fakecall" shared preferences, which the constructor opens and
 * checkFakeCallTime reads and writes. Two other tables hold plain text lists of repeat and
 * talk-time choices.
 */
package com.dranoro.fakecall;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	
	// Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "FakeCall";
    
    // Table Names
    private static final String Table_Schedule = "Table_Schedule";
    /**
     * Holds one text value per row, read back in full by getRepeatIntervals and counted by
     * getRepeatCount.
     */
    private static final String Table_Repeat = "Table_Repeat";
    /**
     * Holds one text value per row, read back in full by getTalktimeIntervals.
     */
    private static final String Table_Talktime = "Table_Talktime";
    
    // Schedule Table - column names
    private static final String SCHEDULEID = "Schedule_id";
    private static final String NAME = "Name";
    private static final String NUMBER = "Number";
    private static final String CURRENTTIME = "Current_time";
    private static final String SCHEDULETIME = "Schedule_time";
    /**
     * Due is 0 while an entry is still pending and 1 once checkFakeCallTime is done with it. Only
     * rows with Due 0 are examined again.
     */
    private static final String Due = "Due";
    /**
     * COUNT is how many call screens the entry has opened so far. A value of 0 means it has not
     * fired yet.
     */
    private static final String COUNT = "COUNT";
    /**
     * SECONDS counts calls to checkFakeCallTime since the entry's last call screen. Comparing it
     * with the repeat duration decides when the next repeat fires.
     */
    private static final String SECONDS = "SECONDS";
    private static final String TYPE = "TYPE";
    
    // Repeat Table - column names
    private static final String REPEATID = "Repeat_id";
    private static final String REPEATTEXT = "Repeat_text";
    
    // Talktime Table - column names
    private static final String TALKTIMEID = "Talktime_id";
    private static final String TALKTIMETEXT = "Talktime_text";
    
    // Shared Preferences
    Context context;
    SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file. The string fields below are key names in it: checkFakeCallTime
     * reads repeatinterval, repeatcount and selectedlayout and writes currentrunnning.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String selectedlayout = "selectedlayout";
    public String privatemode = "privatemode";
    public String vibratemode = "vibratemode";
    public String repeatinterval = "repeatinterval";
    public String repeatcount = "repeatcount";
    public String talktime = "talktime";
    public String ringtonename = "ringtonename";
    public String fakecallname = "fakecallname";
    public String fakecallnumber = "fakecallnumber";
    public String currentrunnning = "currentrunnning";
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Opens the preferences once here, so every method can use the field without passing a
        // context.
        sharedpreferences = context.getSharedPreferences(mypreference, Context.MODE_PRIVATE);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create schedule table
	    	String CREATE_SCHEDULE_TABLE = "CREATE TABLE " + Table_Schedule + "("
	            + SCHEDULEID + " INTEGER PRIMARY KEY," + NAME + " TEXT, " + NUMBER
	            + " TEXT, " + SCHEDULETIME + " TEXT, " + CURRENTTIME + " TEXT, " + Due + " INTEGER, " 
	            + COUNT + " INTEGER, " + SECONDS + " INTEGER, " + TYPE + " TEXT  " 
	            + " ) ";
	    	
	    	 // Positional reads elsewhere depend on this column order: id 0, name 1, number 2,
	    	 // schedule time 3, current time 4, Due 5, COUNT 6, SECONDS 7, TYPE 8. Reordering
	    	 // columns breaks getScheduleCallList and checkFakeCallTime.
	    	 db.execSQL(CREATE_SCHEDULE_TABLE);
	    	 
	    	 String CREATE_REPEAT_TABLE = "CREATE TABLE " + Table_Repeat + "("
	    			 + REPEATID + " INTEGER PRIMARY KEY," + REPEATTEXT + " TEXT )";
	    		
	    	 // Repeat rows are just an id plus one text column, so index 1 is the text that
	    	 // getRepeatIntervals returns.
	    	 db.execSQL(CREATE_REPEAT_TABLE);
	    	 
	    	 String CREATE_TALKTIME_TABLE = "CREATE TABLE " + Table_Talktime + "("
	    			 + TALKTIMEID + " INTEGER PRIMARY KEY, " + TALKTIMETEXT + " TEXT )";
	    		
	    	 // Talk-time rows share the same two-column shape, so index 1 is again the text.
	    	 db.execSQL(CREATE_TALKTIME_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + Table_Repeat);
        // Drops all three tables, so every stored schedule and list entry is lost when the version
        // rises. Recreation then goes through onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + Table_Talktime);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Schedule);
 
        // create new tables
        onCreate(db);
    }
    
    // Schedule Table CRUD operation
    public void addScheduleCall(String name,String number,String currenttime,String scheduletime,String type)
    {
    	    // The values written always include NAME and the other columns. Due, COUNT and SECONDS
    	    // start at 0, so checkFakeCallTime treats the row as pending and not yet fired.
    	    SQLiteDatabase db = this.getWritableDatabase();
	    	ContentValues values = new ContentValues();
	    	values.put(NAME, name);
	    	values.put(NUMBER, number);
	    	values.put(CURRENTTIME, currenttime);
	    	values.put(SCHEDULETIME, scheduletime);
	    	values.put(Due, 0);
	    	values.put(COUNT, 0);
	    	values.put(SECONDS, 0);
	    	// The type decides whether checkFakeCallTime handles the row at all: a value equal to
	    	// "message", ignoring case, is skipped there.
	    	values.put(TYPE, type);
 
	        // insert row
	        db.insert(Table_Schedule, null, values);
	        // Closes the helper's cached connection; the next getWritableDatabase call opens it
	        // again.
	        db.close(); // Closing database connection
    }
    
    // Repeat Table
    public void addRepeatDuration(String repeattext)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	// Each call adds a new row, even if the same text is already stored.
    	values.put(REPEATTEXT, repeattext);
    	
    	// insert row
        db.insert(Table_Repeat, null, values);
        db.close(); // Closing database connection
    }
    
    public void addTalktimeDuration(String talktimetext)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(TALKTIMETEXT, talktimetext);
    	
    	// insert row
        db.insert(Table_Talktime, null, values);
        // Closes the connection, as in addScheduleCall.
        db.close(); // Closing database connection
    }
    
    // Repeat Count
    public int getRepeatCount()
    {
    	int repeatcount = 0;
    	// COUNT always yields exactly one row, so an empty table gives 0 rather than no row.
    	String selectQuery = "SELECT COUNT("+ REPEATID +") FROM " + Table_Repeat;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
        	// The count comes back as text and is parsed. The initial 0 only stands if moveToFirst
        	// fails.
        	repeatcount = Integer.parseInt(cursor.getString(0));
        }
		return repeatcount;
    }
    
    public List<String> getRepeatIntervals()
    {
    	List<String> intervals = new ArrayList<String>();
    	
    	// WHERE 1 is always true, so every row is selected.
    	String selectQuery = "SELECT  * FROM " + Table_Repeat + " WHERE 1" ;
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
     // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Column 1 is Repeat_text, so the list holds the stored strings and drops their
            	// ids.
            	intervals.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        return intervals;
    }
    
    public List<String> getTalktimeIntervals()
    {
    	List<String> intervals = new ArrayList<String>();
    	
    	// Selects every talk-time row, the same way getRepeatIntervals does.
    	String selectQuery = "SELECT  * FROM " + Table_Talktime + " WHERE 1" ;
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
     // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Column 1 is Talktime_text.
            	intervals.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        return intervals;
    }
    
    public ArrayList<ScheduleListData> getScheduleCallList()
    {
    	ArrayList<ScheduleListData> scheduleListDatas = new ArrayList<ScheduleListData>();
    	
        // Select All Query
        String selectQuery = "SELECT  * FROM " + Table_Schedule + " WHERE 1 ORDER BY " + SCHEDULEID + " DESC" ;
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	ScheduleListData cobject = new ScheduleListData();
            	// Only id, name, number, schedule time (column 3) and type (column 8) are copied.
            	// Due, COUNT and SECONDS stay in the database.
            	cobject.setId(Integer.parseInt(cursor.getString(0)));
            	cobject.setName(cursor.getString(1));
            	cobject.setNumber(cursor.getString(2));
            	cobject.setTime(cursor.getString(3));
            	cobject.setType(cursor.getString(8));
            	
                // Adding schedule entry to list
            	scheduleListDatas.add(cobject);
            } while (cursor.moveToNext());
        }
 
        // return schedule list
        return scheduleListDatas;
    }
    
    /**
     * Each call moves every pending row one step forward. SECONDS rises by one per call, so repeat
     * spacing is measured in calls to this method. A row's first call screen needs a call that
     * lands within its scheduled second.
     */
    public void checkFakeCallTime()
    {
    	sharedpreferences = context.getSharedPreferences(mypreference, Context.MODE_PRIVATE);
    	// Select all pending entries
        String selectQuery = "SELECT  * FROM " + Table_Schedule + " WHERE " + Due + " = " + 0 + " ";
    	
    	// The cursor holds only rows with Due 0, so rows closed during earlier calls are never
    	// touched again.
    	SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        // looping through all rows
        if (cursor.moveToFirst()) {
            do {
            	
            	  // Rows whose TYPE equals "message", ignoring case, get none of the handling
            	  // below and keep Due 0. A NULL TYPE makes equalsIgnoreCase throw.
            	  if(!cursor.getString(8).equalsIgnoreCase("message"))
            	  {
	            		// Schedule Call
	            		Calendar cal = Calendar.getInstance();
	                // H, m and s carry no padding. When parsing, "09:05:00" and "9:5:0" both
	                // succeed, and formatting always writes "9:5:0", so both sides below come out
	                // in the same shape.
	                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:m:s");
	                try {
	    				// If the stored text does not parse, cal keeps the current time. The
	    				// schedule string then matches the current one, and a row with COUNT 0
	    				// fires at once.
	    				cal.setTime(sdf.parse(cursor.getString(3)));
	    			} catch (ParseException e) {
	    				e.printStackTrace();
	    			}
	                
	                Calendar today = Calendar.getInstance();
	                Date currentdate = new Date(today.getTimeInMillis());
	                Date scheduledate = new Date(cal.getTimeInMillis());
	                
	                // Both strings drop milliseconds, so the equality test below means the same
	                // second.
	                String crnttimestamp = sdf.format(currentdate);
	                String scheduletimestamp = sdf.format(scheduledate);
	                
	                int seconds = Integer.parseInt(cursor.getString(7));
	                int count = Integer.parseInt(cursor.getString(6));
	                // The repeat interval is multiplied by 60 and, when positive, gets 60 more. An
	                // interval of 2 gives 120 + 60 = 180. An interval of 0 or an unset key gives
	                // 0, which means no repeats.
	                int repeatduration = (sharedpreferences.getInt(repeatinterval, 0) * 60);
	                if(sharedpreferences.getInt(repeatinterval, 0) > 0)
	                {
	                	repeatduration += 60; // Last minute callscreen
	                }
	                // Defaults to 0 when the key is unset. The repeat branch then closes the row
	                // on its first repeat.
	                int rcount = sharedpreferences.getInt(repeatcount, 0);
	                
	                Log.e("Hello","seconds: "+seconds+" count: "+count+" repeatduration: "+repeatduration+" rcount: "+rcount+" crnttimestamp: "+crnttimestamp+" scheduletimestamp: "+scheduletimestamp);
	                
	                long diff = currentdate.getTime() - scheduledate.getTime();
	                // The % 60 keeps only the minutes within the hour. A row 90 seconds late gives
	                // 1 and one 65 minutes late gives 5, but one 60 minutes late gives 0. A row
	                // still in the future gives a negative value.
	                long diffMinutes = (diff / (60 * 1000)) % 60;
	                
	                // First firing: the current second equals the scheduled second and no call
	                // screen has opened yet.
	                if (crnttimestamp.equalsIgnoreCase(scheduletimestamp) && count == 0) {
	                	  ContentValues values = new ContentValues();
	                	  values.put(COUNT, 1);
	                	  // Resetting SECONDS to 1 starts the count toward the first repeat.
	                	  values.put(SECONDS, 1);
	                	  // Without a repeat duration nothing is left to do, so the row closes
	                	  // along with its first call.
	                	  if(repeatduration == 0) // when no repeat interval
	                		  values.put(Due, 1);
	                	  
	                	  // Rows are matched by their id, taken as text from column 0.
	                	  db.update(Table_Schedule, values, SCHEDULEID + " = ?", new String[] { cursor.getString(0) });
	                	  
	                	  Intent intentObject;
	      	        		// The stored layout number picks the call screen activity. Values 6,
	      	        		// 16 and 17, and every value outside 1 to 19 including the unset
	      	        		// default 0, all open the same fallback activity.
	      	        		if(sharedpreferences.getInt(selectedlayout, 0) == 1)
	      	        		{
	      	        			intentObject = new Intent(context, SamsungS6Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 2)
	      	        		{
	      	        			intentObject = new Intent(context, XiaomiActivity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 3)
	      	        		{
	      	        			intentObject = new Intent(context, Note4Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 4)
	      	        		{
	      	        			intentObject = new Intent(context, MotoGXActivity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 5)
	      	        		{
	      	        			intentObject = new Intent(context, SamsungS5Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 6)
	      	        		{
	      	        			intentObject = new Intent(context, GoogleNexusActivity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 7)
	      	        		{
	      	        			intentObject = new Intent(context, LGG2Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 8)
	      	        		{
	      	        			intentObject = new Intent(context, SamsungS3Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 9)
	        	        		{
	      	        			intentObject = new Intent(context, SonyL36Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 10)
	        	        		{
	        	        			intentObject = new Intent(context, SonyActivity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 11)
	        	        		{
	        	        			intentObject = new Intent(context, Samsung40Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 12)
	        	        		{
	        	        			intentObject = new Intent(context, Samsung23Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 13)
	        	        		{
	        	        			intentObject = new Intent(context, Samsung22Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 14)
	        	        		{
	        	        			intentObject = new Intent(context, Samsung5360Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 15)
	        	        		{
	        	        			intentObject = new Intent(context, HtcActivity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 16)
	        	        		{
	        	        			intentObject = new Intent(context, GoogleNexusActivity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 17)
	        	        		{
	        	        			intentObject = new Intent(context, GoogleNexusActivity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 18)
	        	        		{
	        	        			intentObject = new Intent(context, Android23Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 19)
	        	        		{
	        	        			intentObject = new Intent(context, Android22Activity.class);
	        	        		}
	      	        		else
	      	        		{
	      	        			intentObject = new Intent(context, GoogleNexusActivity.class);
	      	        		}
	        		        
	        		        // Android needs this flag when startActivity is called from a context
	        		        // that is not an Activity.
	        		        intentObject.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		        // The name and number come from columns 1 and 2 of the row being
	        		        // fired.
	        		        intentObject.putExtra("myfakename",cursor.getString(1));
	        		        intentObject.putExtra("myfakenumber", cursor.getString(2));
	        		        context.startActivity(intentObject);
	        		        
	        		        // commit writes synchronously, so the flag is stored before the loop
	        		        // moves on.
	        		        SharedPreferences.Editor editor = sharedpreferences.edit();
	        		     	  editor.putInt(currentrunnning, 1);
	        		     	  editor.commit();
	                }
	                else if(repeatduration > 0 && count >= 1)
	                {
	                	// After a call screen SECONDS is 1 and rises by one per call. With a
	                	// repeat duration of 180, the next screen opens on the 180th call after
	                	// the previous one.
	                	if(seconds == repeatduration)
	                	{
	                		// Callscreen
	                		Log.e("hello","seconds = repeatduration create interrupt: "+" "+count);
	                		ContentValues values = new ContentValues();
	                		// The next call's number is computed before the Due check below.
	                		count += 1;
	                		// Starts the count toward the following repeat.
	                		values.put(SECONDS, 1);
	                		values.put(COUNT, count);
	                		// rcount counts every call, including the first. With rcount 3, COUNT
	                		// goes 1, 2, 3, and the row is closed on the third call. COUNT is
	                		// already at least 2 here, so an rcount of 0 or 1, or one lowered below
	                		// the calls made, closes the row on this call.
	                		if(count >= rcount)
	                		{
	                			values.put(Due, 1);
	                		}
	                		// Writes SECONDS, COUNT and, when reached, Due in a single update.
	                		db.update(Table_Schedule, values, SCHEDULEID + " = ?", new String[] { cursor.getString(0) });
	                		
	                		Intent intentObject;
	      	        		// Picks the activity with the same layout mapping as the first firing,
	      	        		// with the same fallback.
	      	        		if(sharedpreferences.getInt(selectedlayout, 0) == 1)
	      	        		{
	      	        			intentObject = new Intent(context, SamsungS6Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 2)
	      	        		{
	      	        			intentObject = new Intent(context, XiaomiActivity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 3)
	      	        		{
	      	        			intentObject = new Intent(context, Note4Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 4)
	      	        		{
	      	        			intentObject = new Intent(context, MotoGXActivity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 5)
	      	        		{
	      	        			intentObject = new Intent(context, SamsungS5Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 6)
	      	        		{
	      	        			intentObject = new Intent(context, GoogleNexusActivity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 7)
	      	        		{
	      	        			intentObject = new Intent(context, LGG2Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 8)
	      	        		{
	      	        			intentObject = new Intent(context, SamsungS3Activity.class);
	      	        		}
	      	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 9)
	        	        		{
	      	        			intentObject = new Intent(context, SonyL36Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 10)
	        	        		{
	        	        			intentObject = new Intent(context, SonyActivity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 11)
	        	        		{
	        	        			intentObject = new Intent(context, Samsung40Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 12)
	        	        		{
	        	        			intentObject = new Intent(context, Samsung23Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 13)
	        	        		{
	        	        			intentObject = new Intent(context, Samsung22Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 14)
	        	        		{
	        	        			intentObject = new Intent(context, Samsung5360Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 15)
	        	        		{
	        	        			intentObject = new Intent(context, HtcActivity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 16)
	        	        		{
	        	        			intentObject = new Intent(context, GoogleNexusActivity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 17)
	        	        		{
	        	        			intentObject = new Intent(context, GoogleNexusActivity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 18)
	        	        		{
	        	        			intentObject = new Intent(context, Android23Activity.class);
	        	        		}
	        	        		else if(sharedpreferences.getInt(selectedlayout, 0) == 19)
	        	        		{
	        	        			intentObject = new Intent(context, Android22Activity.class);
	        	        		}
	      	        		else
	      	        		{
	      	        			intentObject = new Intent(context, GoogleNexusActivity.class);
	      	        		}
	        		        
	        		        // Same flag and extras as the first firing, so each repeat opens the
	        		        // same name and number.
	        		        intentObject.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		        intentObject.putExtra("myfakename",cursor.getString(1));
	        		        intentObject.putExtra("myfakenumber", cursor.getString(2));
	        		        context.startActivity(intentObject);
	        		        
	        		        // Sets the running flag again for each repeat.
	        		        SharedPreferences.Editor editor = sharedpreferences.edit();
	        		     	  editor.putInt(currentrunnning, 1);
	        		     	  editor.commit();
	                	}
	                	else
	                	{
	                		// Count seconds until the next repeat
	                		seconds = seconds + 1;
	                		// Not yet time for a repeat: only SECONDS is saved, raised by one.
	                		// COUNT and Due stay as they are.
	                		ContentValues values = new ContentValues();
	                		values.put(SECONDS, seconds);
	                		db.update(Table_Schedule, values, SCHEDULEID + " = ?", new String[] { cursor.getString(0) });
	                	}
	                }
	                else if(repeatduration == 0 && count >= 1) // If No Repeat
	                {
	                	// If repeatinterval = 0
	              		Log.e("hello","repeatduration = 0 ");
	              		// Reached only when the row already fired, is still pending, and the
	              		// repeat duration now reads 0. A row that fired with no repeat duration
	              		// was closed at once, so only a row that fired with a repeat set arrives
	              		// here. It is closed without another call screen.
	              		ContentValues values = new ContentValues();
	              		values.put(Due, 1);
	              		
	              		db.update(Table_Schedule, values, SCHEDULEID + " = ?", new String[] { cursor.getString(0) });
	                }
	            	else if(diffMinutes > 0 && count == 0) // If missed
	            	{
	            		// Missed firing: the row never fired and the current time is at least a
	            		// whole minute past its schedule, going by the minutes-within-the-hour
	            		// value above. It is closed without a call screen.
	            		ContentValues values = new ContentValues();
	                	values.put(Due, 1);
	                		
	                	db.update(Table_Schedule, values, SCHEDULEID + " = ?", new String[] { cursor.getString(0) });
	            	}
            	}
            	  
            } while (cursor.moveToNext());
        }
        // Rows were updated one by one during the loop, so only the cursor needs releasing here.
        cursor.close();
    }
    
    public void deleteScheduleCallEntry(int scheduleid)
    {
       // Removes only the row whose Schedule_id equals the given id, as set on the objects from
       // getScheduleCallList. An id with no row deletes nothing.
       SQLiteDatabase db = this.getReadableDatabase();
       db.delete(Table_Schedule,SCHEDULEID+"="+scheduleid, null);
    }
    
    public void deleteAllScheduleCallEntry()
    {
       SQLiteDatabase db = this.getReadableDatabase();
       // Clears every schedule row, leaving the repeat and talk-time tables as they are.
       db.execSQL("Delete from " + Table_Schedule) ; 
    }
}
