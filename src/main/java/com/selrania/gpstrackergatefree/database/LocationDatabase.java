/*
 * Wraps an SQLite database that holds two tables: location rows, each a fix with its coordinates,
 * send-status flags and device readings, and chat messages. The inner helper creates or upgrades
 * the schema, and openDatabase stores a writable connection in the public db field. Every insert,
 * query, update and delete goes through that field, so openDatabase must run before any of them,
 * and closeDatabase ends the session. Every column holds text, so timestamps and flags are
 * compared as strings. Query methods return open cursors that the caller reads and closes.
 */
package com.selrania.gpstrackergatefree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrania.gpstrackergatefree.utilities.Logger;

import java.util.Calendar;
import java.util.Date;

public class LocationDatabase {
	
	public final String databaseName = "GPSTrackerGateFree";
	/**
	 * Raising this number makes the helper call onUpgrade with the stored version, so a schema
	 * change needs both this bump and a matching case there.
	 */
	public final int databaseVersion = 6;
	public final String locationIdColumn = "locationId";
	public final String latitudeColumn = "latitude";
	public final String longitudeColumn = "longitude";
	public final String accuracyColumn = "accuracy";
	public final String altitudeColumn = "altitude";
	public final String bearingColumn = "bearing";
	public final String speedColumn = "speed";
	public final String radiusColumn = "radius";
	public final String typeColumn = "type";
	public final String datetimeUtcColumn = "datetimeUTC";
	public final String dateColumn = "date";
	public final String timeColumn = "time";
	public final String sentToOtsColumn = "senttoots";
	public final String sentToOtsTimeColumn = "senttootstime";
	public final String sentToDropboxColumn = "senttodropbox";
	public final String sentToDropboxTimeColumn = "senttodropboxtime";
	public final String sentToTxtFileColumn = "senttotxtfile";
	public final String sentToTxtFileTimeColumn = "senttotxtfiletime";
	public final String batteryLevelColumn = "BatteryLevel";
	public final String satellitesInFixColumn = "NrOfSatellitesInFix";
	public final String activityColumn = "Activity";
	public final String activityProbabilityColumn = "ActivityProbability";
	
	public final String chatIdColumn = "ChatId";
	public final String chatDateColumn = "Date";
	public final String chatTimeColumn = "Time";
	public final String senderColumn = "Sender";
	public final String messageColumn = "Message";
	public final String sentColumn = "Sent";
	public final String sentDateColumn = "SentDate";
	public final String sentTimeColumn = "SentTime";
	
	public final String locationTable = "location";
	public final String chatTable = "chat";
	
	/**
	 * Inserts map values by column name, so the column order here does not matter to them; the
	 * four columns after the txt-file pair are the ones that upgrades add to older databases.
	 */
	public final String createLocationTableSql = "create table " + locationTable + "("+locationIdColumn+" integer primary key autoincrement, "+latitudeColumn+" text not null, "+longitudeColumn+" text not null, "+accuracyColumn+" text, "+altitudeColumn+" text, "+bearingColumn+" text, "+speedColumn+" text, "+radiusColumn+" text, "+typeColumn+" text not null, "+datetimeUtcColumn+" text not null, "+dateColumn+" text not null, "+timeColumn+" text not null, "+sentToOtsColumn+" text not null, "+sentToOtsTimeColumn+" text not null, "+sentToDropboxColumn+" text not null, "+sentToDropboxTimeColumn+" text not null, "+sentToTxtFileColumn+" text not null, "+sentToTxtFileTimeColumn+" text not null, "+batteryLevelColumn+" text not null, "+satellitesInFixColumn+" text not null, "+activityColumn+" text not null, "+activityProbabilityColumn+" test not null);";
	public final String createChatTableSql = "create table " + chatTable + "("+chatIdColumn+" integer primary key autoincrement,"+chatDateColumn+" text not null,"+chatTimeColumn+" text not null,"+senderColumn+" text not null,"+messageColumn+" text not null, "+sentColumn+" text, "+sentDateColumn+" text, "+sentTimeColumn+" text);";
	
	/**
	 * Created in the constructor; it opens no connection until openDatabase asks for one.
	 */
	private DatabaseHelper helper;
	/**
	 * Null until openDatabase runs, so any method below that is called before then fails on a null
	 * reference.
	 */
	public SQLiteDatabase db;
	private Context context;
	String logTag = "LocationGPSDatabase";
	
	
	
	public LocationDatabase(Context ctx)
	{
		this.context = ctx;
		this.helper = new DatabaseHelper(context);
	}
	
	
	/**
	 * Ties the schema strings to the platform's open helper, which runs onCreate on a fresh
	 * database and onUpgrade when the stored version is below databaseVersion.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper
	{
		
		public DatabaseHelper(Context context)
		{
			super(context, databaseName, null, databaseVersion);
		}

		/**
		 * Runs once for a new database file and builds both tables at the current schema, so no
		 * upgrade case applies to it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL(createLocationTableSql);
			db.execSQL(createChatTableSql);
		}

		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		    // The cases have no break, so a database at version 3 runs cases 3, 4 and 5 in that
		    // order, and one at version 4 runs cases 4 and 5. Any version that is not listed
		    // changes nothing.
		    switch (oldVersion) {
		        case 3:
		        	try
		        	{
			            db.execSQL("ALTER TABLE " + locationTable
			                            + " ADD COLUMN " +  batteryLevelColumn + " text not null default 0");
			            db.execSQL("ALTER TABLE " + locationTable
	                            	+ " ADD COLUMN " +  satellitesInFixColumn + " text not null default 0");
			            db.execSQL("ALTER TABLE " + locationTable
	                            	+ " ADD COLUMN " +  activityColumn + " text not null default 0");
			            db.execSQL("ALTER TABLE " + locationTable
	                            	+ " ADD COLUMN " +  activityProbabilityColumn + " text not null default 0");
			            db.execSQL(createChatTableSql);
			            
			            
		        	}
		        	catch (Exception e)
		        	{
		        		
		        		// The failure is logged, and the return skips every later case.
		        		Logger.log(logTag, "Exeption " + e.getMessage(), context, true);
		        		return;
		        	}
		            
		        case 4:
		        	try
		        	{
			            db.execSQL("ALTER TABLE " + locationTable
        						+ " ADD COLUMN " +  activityColumn + " text not null default 0");
			            db.execSQL("ALTER TABLE " + locationTable
        						+ " ADD COLUMN " +  activityProbabilityColumn + " text not null default 0");
			            db.execSQL(createChatTableSql);
		        	}
		        	catch (Exception e)
		        	{
		        		Logger.log(logTag, "Exeption " + e.getMessage(), context, true);
		        		return;
		        	}
		            
		        // Version 5 lacks only the chat table; this case logs a failure without returning,
		        // and since it is the last case nothing follows either way.
		        case 5:
		        	try
		        	{
			            db.execSQL(createChatTableSql);
			            
		        	}
		        	catch (Exception e)
		        	{
		        		
		        		Logger.log(logTag, "Exeption " + e.getMessage(), context, true);
		        	}
		        	
		    }
		}
	}
	
	
	
	/**
	 * Stores one chat message and returns the new row's ChatId, or -1 if the insert fails. sent,
	 * sentDate and sentTime may be null because those columns allow it; the other four are
	 * declared not null.
	 */
	public long insertChat(String date, String time, String sender, String message, String sent, String sentDate, String sentTime)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(chatDateColumn, date);
		initialValues.put(chatTimeColumn, time);
		initialValues.put(senderColumn, sender);
		initialValues.put(messageColumn, message);
		initialValues.put(sentColumn, sent);
		initialValues.put(sentDateColumn, sentDate);
		initialValues.put(sentTimeColumn, sentTime);
		return db.insert(chatTable, null, initialValues);
	}
	
	/**
	 * Stores one fix with every value as text and returns its locationId, or -1 on failure.
	 * Passing null for any not-null column (latitude, longitude, type, the date and time fields,
	 * the sent flags and their times, the device readings) makes the insert fail; accuracy,
	 * altitude, bearing, speed and radius may be null. Other queries expect type "GPS" and an OTS
	 * flag of "Yes" or "No".
	 */
	public long insertLocation(String latitude, String longitude, String accuracy, String altitude, String bearing, String speed, String radius, String type, String datetimeUTC, String date, String time, String sentToOTS, String sentToOtsTime, String sentToDropbox, String sentToDropboxTime, String sentToTxtFile, String sentToTxtFileTime, String batteryLevel, String satellitesInFix, String activity, String activityProbability)
	{
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(latitudeColumn, latitude);
		initialValues.put(longitudeColumn, longitude);
		initialValues.put(accuracyColumn, accuracy);
		initialValues.put(altitudeColumn, altitude);
		initialValues.put(bearingColumn, bearing);
		initialValues.put(speedColumn, speed);
		initialValues.put(radiusColumn, radius);
		initialValues.put(typeColumn,type);
		initialValues.put(datetimeUtcColumn, datetimeUTC);
		initialValues.put(dateColumn,date);
		initialValues.put(timeColumn,time);
		initialValues.put(sentToOtsColumn,sentToOTS);
		initialValues.put(sentToOtsTimeColumn, sentToOtsTime);
		initialValues.put(sentToDropboxColumn, sentToDropbox);
		initialValues.put(sentToDropboxTimeColumn,sentToDropboxTime);
		initialValues.put(sentToTxtFileColumn,sentToTxtFile);
		initialValues.put(sentToTxtFileTimeColumn,sentToTxtFileTime);
		initialValues.put(batteryLevelColumn,batteryLevel);
		initialValues.put(satellitesInFixColumn,satellitesInFix);
		initialValues.put(activityColumn,activity);
		initialValues.put(activityProbabilityColumn,activityProbability);
		return db.insert(locationTable, null, initialValues);
	}
	
	/**
	 * Returns a one-row cursor whose single column is the number of rows typed GPS.
	 */
	public Cursor countGpsLocations(){
		return db.rawQuery("Select count(*) from "+locationTable+" where "+typeColumn+" = 'GPS';", null);
	}
	
	/**
	 * Returns one row per date for GPS fixes whose datetimeUTC is at or after day, newest date
	 * first, with the row count and the number flagged Yes and No for OTS. The bound is compared
	 * as text. For example, flags Yes, No, Yes on one date give count 3, SendToOTS 2 and
	 * notSendToOTS 1, while a row with any other flag adds to the count but to neither sum.
	 */
	public Cursor getDailySummaries(Long day){
		return db.rawQuery("Select "+dateColumn+", count("+locationIdColumn+"), sum(case when "+sentToOtsColumn+" = 'Yes' then 1 else 0 end) SendToOTS, sum(case when "+sentToOtsColumn+" = 'No' then 1 else 0 end) notSendToOTS from "+locationTable+" where "+typeColumn+" = 'GPS' and "+datetimeUtcColumn+" >= '"+day + "' group by "+dateColumn+" order by "+dateColumn+" desc;", null);
	}
	
	/**
	 * Matches the date column exactly, in whatever text form insertLocation stored; String.valueOf
	 * turns a null date into the text "null".
	 */
	public Cursor getLocationsByDate(String date)
	{
		return db.rawQuery("Select * from "+locationTable+" where "+typeColumn+" = 'GPS' and "+dateColumn+" = ?;", new String[]{String.valueOf(date)});
	}
	
	/**
	 * Both bounds are exclusive and are compared as text against datetimeUTC.
	 */
	public Cursor getLocationsBetween(String startDateTime, String endDateTime)
	{
		return db.rawQuery("Select * from "+locationTable+" where "+typeColumn+" = 'GPS' and "+datetimeUtcColumn+" > ? and "+datetimeUtcColumn+" < ?;", new String[]{String.valueOf(startDateTime), String.valueOf(endDateTime)});
	}
	
	public Cursor countSentToOts()
	{
		return db.rawQuery("Select count(*) from "+locationTable+" where "+sentToOtsColumn+" = 'Yes';", null);
	}
	
	/**
	 * Uses the same inclusive text comparison as getDailySummaries but returns whole rows without
	 * grouping.
	 */
	public Cursor getLocationsSince(Long daysAgo)
	{
		return db.rawQuery("Select * from "+locationTable+" where "+typeColumn+" = 'GPS' and "+datetimeUtcColumn+" >= '"+daysAgo+ "';", null);
	}
	
	/**
	 * Flags one row as sent and stamps it with the current time as epoch milliseconds in text; an
	 * id that matches no row updates nothing. Adding zero days leaves the time unchanged.
	 */
	public void markSentToOts(String locationID)
	{
		Date date = new Date();
		Calendar c = Calendar.getInstance(); 
		c.setTime(date); 
		c.add(Calendar.DAY_OF_YEAR, 0);
		Date djresult = c.getTime();
		
		ContentValues newValue = new ContentValues();
		newValue.put(sentToOtsColumn, "Yes");
		String stringTimeLong = String.valueOf(djresult.getTime());
		newValue.put(sentToOtsTimeColumn, stringTimeLong);
		db.update(locationTable, newValue, locationIdColumn+"=?", new String[]{locationID});
		
	}
	
	public Cursor countUnsentToOts()
	{
		return db.rawQuery("Select count(*) from "+locationTable+" where "+sentToOtsColumn+" = 'No';", null);
	}
	
	/**
	 * Removes every location, sent or not and of any type, whose datetimeUTC text sorts at or
	 * before time.
	 */
	public void deleteOlderThan(Long time)
	{
		String sql = "DELETE FROM "+locationTable+" WHERE datetimeUTC <= '"+time+"'";
		db.execSQL(sql);
	}
	
	public Cursor getUnsentLocations()
	{
		return db.rawQuery("Select * from "+locationTable+" where "+sentToOtsColumn+" = 'No';", null);
	}
	
	/**
	 * Works like deleteOlderThan but keeps rows not flagged Yes, so unsent fixes survive.
	 */
	public void deleteOlderSentLocations(Long time)
	{
		String sql = "DELETE FROM "+locationTable+" WHERE datetimeUTC <= '"+time+"' and "+sentToOtsColumn+" = 'Yes'";
		db.execSQL(sql);
	}
	 
	/**
	 * The highest locationId is the most recently inserted row, because the key autoincrements.
	 */
	public Cursor getLastLocation() {
		return db.rawQuery("SELECT * from location order by locationId DESC limit 1;", null);
	}
	
	/**
	 * Sorts the stored epoch-millisecond strings as text, which matches numeric order only while
	 * they all have the same number of digits.
	 */
	public Cursor getLastSentTime() {
		return db.rawQuery("SELECT " + sentToOtsTimeColumn +" from location order by " + sentToOtsTimeColumn + " DESC limit 1;", null);
	}
	
	/**
	 * Reads the single max value. On an empty table SQL max yields NULL, so getString returns
	 * null; the "0" branch covers only a null cursor.
	 */
	public String getMaxLocationId(){
		String maxID;
		Cursor mCursor = db.rawQuery("Select max("+locationIdColumn+") from " + locationTable, null);
		if (mCursor != null) {
            mCursor.moveToFirst();
            maxID = mCursor.getString(0);
            mCursor.close();
        }
        else
        	maxID = "0";
	    return maxID;
	}
	
	/**
	 * Works like getMaxLocationId, over the chat table's ChatId.
	 */
	public String getMaxChatId(){
		String maxID;
		
		Cursor mCursor = db.rawQuery("Select max("+chatIdColumn+") from " + chatTable, null);
		if (mCursor != null) { 
            mCursor.moveToFirst();
            maxID = mCursor.getString(0);
            mCursor.close();
        }
        else
        	maxID = "0";
	    return maxID;
	}
	
	/**
	 * Clears only the location table, leaving chat rows, and returns the number of rows removed.
	 */
	public int deleteAllLocations()
	{
		return db.delete(locationTable, null, null);
	}
	
	public void openDatabase()
	{
		db = helper.getWritableDatabase();
	}
	
	/**
	 * Closing through the helper closes the connection held in db, so openDatabase must run again
	 * before any further use.
	 */
	public void closeDatabase()
	{
		helper.close();
	}
}
