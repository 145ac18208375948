/*
 * Creates and opens the app's SQLite database file with one table, packetList, which holds events
 * and their recurrence fields. Every column except the autoincrement _id is declared VARCHAR, so
 * values are stored and compared as text.
 */
package com.pelderix.supercalendar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String TABLENAME_PACKET = "packetList";
	/**
	 * onUpgrade does nothing, so raising this number leaves an existing table's schema unchanged.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_NAME = "supercalendar.db";
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file is first created. IF NOT
		// EXISTS keeps the statement harmless if the table is already there.
		String sql = "CREATE TABLE IF NOT EXISTS "+TABLENAME_PACKET+"("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "userid VARCHAR,"
				+ "packetid VARCHAR,"
				+ "title VARCHAR,"
				+ "content VARCHAR,"
				+ "triggerTime VARCHAR,"
				+ "freq VARCHAR,"
				+ "dtstart VARCHAR,"
				+ "dtstart_ts VARCHAR,"
				+ "interval VARCHAR,"
				+ "wkst VARCHAR,"
				+ "count VARCHAR,"
				+ "until VARCHAR,"
				+ "bysetpos VARCHAR,"
				+ "bymonth VARCHAR,"
				+ "bymonthday VARCHAR,"
				+ "byyearday VARCHAR,"
				+ "byweekno VARCHAR,"
				+ "byweekday VARCHAR,"
				+ "byhour VARCHAR,"
				+ "byminute VARCHAR,"
				+ "bysecond VARCHAR,"
				+ "createdAt VARCHAR,"
				+ "updatedAt VARCHAR,"
				+ "rrule VARCHAR,"
				+ "type VARCHAR,"
				+ "start_date VARCHAR,"
				+ "start_time VARCHAR,"
				+ "finished VARCHAR,"
				+ "status VARCHAR,"
				+ "spare_column1 VARCHAR,"
				+ "spare_column2 VARCHAR,"
				+ "spare_column3 VARCHAR,"
				+ "spare_column4 VARCHAR,"
				+ "spare_column5 VARCHAR,"
				+ "spare_column6 VARCHAR,"
				+ "spare_column7 VARCHAR,"
				+ "spare_column8 VARCHAR,"
				+ "spare_column9 VARCHAR" + ")";
		 
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
