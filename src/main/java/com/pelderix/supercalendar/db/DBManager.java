/*
 * Process-wide singleton over the packetList table that adds, updates and deletes event rows and
 * recomputes each row's next trigger time. It also answers day and date-range queries, expanding
 * recurring rows with the google-rfc-2445 Joda-Time iterators from start_date+start_time. The
 * static db and context are set on the first getInstance call and used by every method. Most
 * queries and inserts are scoped to the user id that UserUtil returns for that context. Each write
 * except drop runs in its own transaction.
 */
package com.pelderix.supercalendar.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelderix.supercalendar.Packet;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.UserUtil;
import com.google.ical.compat.jodatime.DateTimeIterable;
import com.google.ical.compat.jodatime.DateTimeIterator;
import com.google.ical.compat.jodatime.DateTimeIteratorFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 操作数据库帮助类
 */
public class DBManager {

    /**
     * Static, so they are shared with the single instance. context is taken only from the first
     * successful getInstance call, and later contexts are ignored.
     */
    private static DBHelper dbHelper;
    private static SQLiteDatabase db;
    private static Context context;

    private static DBManager instance;
    public String TAG = "DBManager";

	private AtomicInteger mOpenCounter = new AtomicInteger();
    
	/**
	 * Opens its own helper and writable database and overwrites the static references.
	 */
	private DBManager(Context ctx) {	
        dbHelper = new DBHelper(ctx);
        db = dbHelper.getWritableDatabase();
        
    }
    
	/**
	 * context is stored before the instance is built so user-scoped methods have it. If opening
	 * the database throws, the error is printed and null is returned, and the next call tries
	 * again.
	 */
	public static synchronized DBManager getInstance(Context ctx) {
		if (instance == null) {
			synchronized (DBManager.class) {
				try {
					if (instance == null) {
						dbHelper = new DBHelper(ctx);
			            db = dbHelper.getWritableDatabase();
			            dbHelper.close(); // the constructor opens its own helper and database
			            context = ctx;
						instance = new DBManager(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return instance;
	}
	
    /**
     * Has no IF EXISTS and no transaction. The helper will not recreate the table for a file that
     * already exists, so table queries fail after this.
     */
    public void drop(){
    	db.execSQL("DROP TABLE " + DBHelper.TABLENAME_PACKET);
    }
    
    /**
     * Counts the current user's rows with this packetid. Both values are bound as strings, so a
     * null packetid becomes the text "null" and matches only that literal.
     */
    private long fetchPacketCount(String packetid) {
    	String sql = "SELECT COUNT(*) FROM " + DBHelper.TABLENAME_PACKET + " where packetid=? and userid=?";
    	 
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, String.valueOf(packetid));
        statement.bindString(2, String.valueOf(UserUtil.getId(context)));
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Only the first element's packetid is checked. If the current user already has any row with
     * it, nothing in the list is inserted.
     */
    public void add(List<Packet> packets) {
    	Log.e(TAG,"insert db----"+UserUtil.getId(context));
    	 if(packets.size() == 0) return;
    	if(packets.size() > 0){
    		long count = fetchPacketCount(packets.get(0).packetid);
       	 if(count > 0)return;
    	}
    	
    	
        // One transaction for the whole list, so if any insert throws, none of the rows commit.
        db.beginTransaction(); // 开始事务
        try {
            for (Packet packet : packets) {
            	Log.e(TAG,"-----------"+packet.packetid+"----------"+packet.start_date);
                // There are 27 columns and 27 placeholders, bound by position, so the value array
                // must follow the column list element for element.
                db.execSQL("INSERT INTO "+DBHelper.TABLENAME_PACKET+"(userid,packetid,title,content,triggerTime,freq,dtstart,dtstart_ts,interval,wkst,content,until,bysetpos,bymonth,bymonthday,byyearday,byweekno,byweekday,byhour,byminute,bysecond," +
                		"createdAt,updatedAt,rrule,type,start_date,start_time) VALUES(?,?, ?, ? , ? ,?,?, ?, ? , ? ,?,?, ?, ? , ? ,?,?, ?, ? , ? ,?, ?, ?,?,?,?,?)",
                        new Object[]{
                		UserUtil.getId(context),packet.packetid,packet.title,packet.content,packet.triggerTime,
                		packet.freq,packet.dtstart,packet.dtstart_ts,packet.interval,packet.wkst,
                		packet.content,packet.until,packet.bysetpos,packet.bymonth,packet.bymonthday,
                		packet.byyearday,packet.byweekno,packet.byweekday,packet.byhour,packet.byminute,
                		packet.bysecond,packet.createdAt,packet.updatedAt,packet.rrule,packet.type,
                		packet.start_date,packet.start_time
                        });
                System.out.println("插入成功");
            }
            db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction(); // 处理完成
        }
    }

    /**
     * Inserts only when the current user has no row with this packetid. Only nine columns are
     * filled, so triggerTime stays null until updateTriggerTime runs, and queryFirst's comparison
     * skips null rows.
     */
    public void insert(Packet packet) {
    	long count = fetchPacketCount(packet.packetid);
       	 if(count <= 0){
       		db.beginTransaction(); // 开始事务
        	 try {
        		 db.execSQL("INSERT INTO "+DBHelper.TABLENAME_PACKET+"(userid,packetid,title,content,dtstart,start_date,start_time,type,rrule) VALUES(?,?,?,?,?,?,?,?,?)",
                         new Object[]{
        				 UserUtil.getId(context),packet.packetid, packet.title,packet.content,packet.dtstart,packet.start_date,packet.start_time,packet.type,packet.rrule
                         });
        		 db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交	
             
         } finally {
             db.endTransaction(); // 处理完成
         }
        Log.e(TAG,"数据库添加成功");
       	}
    }

    /**
     * Matches on _id alone, for any user. triggerTime is not recomputed here.
     */
    public void update(Packet packet) {
    	db.beginTransaction(); // 开始事务
		try {
			db.execSQL("update packetList set title=?,content=?,start_date=?,start_time=?,rrule=? where _id=? ",
					new Object[] { packet.title, packet.content,packet.start_date,packet.start_time, packet.rrule,packet.id});
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
		}
    }
    
    /**
     * Deletes by _id regardless of user.
     */
    public void deleteEvent(String id){
    	db.beginTransaction(); // 开始事务
		try {
			String del = "Delete FROM packetList where _id =? " ;
			System.out.println(del);
			db.execSQL(del, new Object[]{String.valueOf(id)});
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
		}
    }
    
    /**
     * Removes only the current user's rows for this packetid whose type is the text '1'.
     */
    public void deletePackage(String packetid){
    	db.beginTransaction(); // 开始事务
		try {
			String del = "Delete FROM packetList where packetid =? and userid=? and type='1'" ;
			System.out.println(del);
			db.execSQL(del, new Object[]{String.valueOf(packetid), String.valueOf(UserUtil.getId(context))});
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
		}
    }
    
    /**
     * For each of the current user's rows, stores a millisecond timestamp as triggerTime.
     * Recurring rows get their first occurrence at or after now. One-off rows get their start time
     * even if it has passed. A recurring row with no future occurrence keeps its old triggerTime.
     */
    public void updateTriggerTime(){
    	Cursor c = db.rawQuery("SELECT * FROM packetList" + " where userid=? order by _id desc",
    			new String[]{String.valueOf(UserUtil.getId(context))});
    	try {
        while (c.moveToNext()) {
        	String id = c.getString(c.getColumnIndex("_id"));
        	String rrule = c.getString(c.getColumnIndex("rrule"));
        	String start_date = c.getString(c.getColumnIndex("start_date"));
        	String start_time = c.getString(c.getColumnIndex("start_time"));
        	if(rrule!=null && !rrule.equals("")){
    			// start_date and start_time are concatenated and must together fit the 14-digit
    			// yyyyMMddHHmmss pattern, or parsing throws outside the inner try and ends the
    			// whole loop.
    			DateTimeFormatter format = DateTimeFormat.forPattern("yyyyMMddHHmmss");
    			DateTime datetime = format.parseDateTime(CommonUtil.toLocalTime(start_date+start_time));
    			Log.e(TAG,CommonUtil.toTimestampForLocal(start_date+start_time)+"rrule========"+rrule+"===========datetime:"+datetime.toString("yyyy-MM-dd HH:mm:ss")+"--"+datetime.getMillis());
                try {
                	 // Joda's forTimeZone(null) returns the default zone, so occurrences are
                	 // computed in the device's zone.
                	 Iterable<DateTime> itrable = DateTimeIteratorFactory.createDateTimeIterable(rrule, datetime, DateTimeZone.forTimeZone(null), true);
                     Iterator<DateTime> itr = itrable.iterator();
                   
                     // Use the first occurrence that is not in the past
                     while(itr.hasNext() ){                    	
						DateTime date = itr.next();
						long date_timestamp = CommonUtil.toTimestampForLocal(date.toString("yyyyMMddHHmmss"));
						Log.e(TAG,date.getMillis()+"===date equals============="+date_timestamp);
						// An occurrence exactly at the current millisecond still counts, and the
						// clock is read again on each pass.
						if(date_timestamp >= new Date().getTime()){
							// Each update opens its own transaction while the cursor is still
							// open, so rows commit one at a time.
							this.updateTriggerTimeAt(id, date_timestamp+"");
							Log.e(TAG,"date trigger============="+date.toString("yyyy-MM-dd HH:mm:ss")+"----"+date.getMillis());
							break;
						}						
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
        	}else{
        		
        		try {
        			long triggerTime = CommonUtil.toTimestampForLocal(start_date+start_time);
        			this.updateTriggerTimeAt(id, triggerTime+"");
				} catch (Exception e2) {
					e2.printStackTrace();
				}
        	}
        }
    	} finally {
    		// The finally block closes the cursor even if a parse error escapes the loop.
    		c.close();
    	}
    }
    /**
     * Both values are bound as strings, so triggerTime is stored as text.
     */
    public void updateTriggerTimeAt(String id,String triggerTime){
    	db.beginTransaction(); // 开始事务
		try {
			String sql = "update packetList set triggerTime=? where _id =? ";
			System.out.println(sql);
			db.execSQL(sql, new Object[]{String.valueOf(triggerTime), String.valueOf(id)});
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
		}
    }

    /**
     * Returns the current user's row with the smallest triggerTime strictly after now, or null if
     * none. Both sides compare as text, which matches numeric order only while they have the same
     * digit count. start_date and start_time are left unset on the result.
     */
    public Packet queryFirst() {
    	boolean exist = false;
    	Packet packet = new Packet();
        Cursor c = db.rawQuery("SELECT * FROM packetList" + " where triggerTime >? and userid=? order by triggerTime asc limit 1",
        		new String[]{String.valueOf(new Date().getTime()), String.valueOf(UserUtil.getId(context))});
        // limit 1 means at most one pass, and exist records whether that pass happened.
        while (c.moveToNext()) {
        	packet.id = c.getString(c.getColumnIndex("_id"));
        	packet.triggerTime = c.getString(c.getColumnIndex("triggerTime"));
        	packet.packetid = c.getString(c.getColumnIndex("packetid"));
        	packet.title = c.getString(c.getColumnIndex("title"));
        	packet.type = c.getString(c.getColumnIndex("type"));
        	packet.rrule = c.getString(c.getColumnIndex("rrule"));
        	packet.content = c.getString(c.getColumnIndex("content"));
        	exist = true;
        }
        c.close();
        if(!exist)packet = null;
        return packet;
    }
    
    /**
     * Returns null when no row has this _id. _id is the primary key, so at most one row fills the
     * result.
     */
    public Packet queryByID(String id) {
    	Packet packet = null;
        Cursor c = db.rawQuery("SELECT * FROM packetList" + " where _id=?", new String[]{String.valueOf(id)});
        while (c.moveToNext()) {
        	packet = new Packet();
        	packet.id = c.getString(c.getColumnIndex("_id"));
        	packet.triggerTime = c.getString(c.getColumnIndex("triggerTime"));
        	packet.packetid = c.getString(c.getColumnIndex("packetid"));
        	packet.title = c.getString(c.getColumnIndex("title"));
        	packet.type = c.getString(c.getColumnIndex("type"));
        	packet.rrule = c.getString(c.getColumnIndex("rrule"));
        	packet.start_date = c.getString(c.getColumnIndex("start_date"));
        	packet.start_time = c.getString(c.getColumnIndex("start_time"));
        	packet.content = c.getString(c.getColumnIndex("content"));
        }
        c.close();
        return packet;
    }
    
    /**
     * 获取事件信息
     */
    public List<Packet> queryCurrentDayEvent(String dtstart) {
    	 List<Packet> events = new ArrayList<>();
    	 
    	 // Rows that start after the day cannot occur on it, so SQL filters them out before the
    	 // per-row checks.
    	 String sql = "SELECT * FROM packetList where start_date<=? and userid=?"+" order by _id desc ";
    	 Log.e(TAG,"query--------"+sql);
        Cursor c = db.rawQuery(sql,new String[]{String.valueOf(dtstart), String.valueOf(UserUtil.getId(context))});
        
        while (c.moveToNext()) {
        	String rrule = c.getString(c.getColumnIndex("rrule"));
        	String start_date = c.getString(c.getColumnIndex("start_date"));
        	String start_time = c.getString(c.getColumnIndex("start_time"));
        	if(rrule!=null&&!rrule.equals("")){
				if(CommonUtil.isTodayEvent(rrule,dtstart)){
					Packet event = new Packet();
					event.id = c.getString(c.getColumnIndex("_id"));
					event.userid = c.getString(c.getColumnIndex("userid"));
					event.packetid = c.getString(c.getColumnIndex("packetid"));
					event.title = c.getString(c.getColumnIndex("title"));
					event.content = c.getString(c.getColumnIndex("content"));
					event.triggerTime = c.getString(c.getColumnIndex("triggerTime"));
					event.rrule = c.getString(c.getColumnIndex("rrule"));
					event.type = c.getString(c.getColumnIndex("type"));	
					event.start_date = c.getString(c.getColumnIndex("start_date"));
					event.start_time = c.getString(c.getColumnIndex("start_time"));
		        	events.add(event);
				}
        	}else{
        		String date = CommonUtil.toDateForLocal(start_date+start_time);
        		if(date.equals(dtstart)){
        			Packet event = new Packet();
    				event.id = c.getString(c.getColumnIndex("_id"));
    				event.userid = c.getString(c.getColumnIndex("userid"));
    				event.packetid = c.getString(c.getColumnIndex("packetid"));
    				event.title = c.getString(c.getColumnIndex("title"));
    				event.content = c.getString(c.getColumnIndex("content"));
    				event.triggerTime = c.getString(c.getColumnIndex("triggerTime"));
    				event.rrule = c.getString(c.getColumnIndex("rrule"));
    				event.type = c.getString(c.getColumnIndex("type"));	
    				event.start_date = c.getString(c.getColumnIndex("start_date"));
    				event.start_time = c.getString(c.getColumnIndex("start_time"));
    	        	events.add(event);
        		}
        	}
        }
        c.close();
        Log.e(TAG,"query today data============="+events.size());
        return events;
       
    }
    
    /**
     * 获取事件信息
     */
    public HashSet<String> queryDateList(String begin,String end) {
    	// Returns each distinct date with at least one event up to end: a repeating event's dates
    	// from begin on, a one-off event's own date.
    	HashSet<String> events = new HashSet<>();
    	 
    	 // Same text prefilter as the day query, but against end, so rows starting after the range
    	 // are skipped.
    	 String sql = "SELECT * FROM packetList where start_date<=? and userid=?"+" order by _id";
    	 Cursor c = db.rawQuery(sql,new String[]{String.valueOf(end), String.valueOf(UserUtil.getId(context))});
    	 
    	 Log.e(TAG,"query===="+sql);
        while (c.moveToNext()) {           
        	// The try is per row, so a row with an unparsable date or rule is skipped and the rest
        	// are still read.
        	try {
        		String rrule = c.getString(c.getColumnIndex("rrule"));
        	String start_date = c.getString(c.getColumnIndex("start_date"));
        	String start_time = c.getString(c.getColumnIndex("start_time"));
			DateTimeFormatter format = DateTimeFormat.forPattern("yyyyMMddHHmmss");
			
				// Parsed from the stored values directly and used only by the one-off branch. The
				// recurring branch parses the toLocalTime form instead.
				DateTime datetime = DateTime.parse(start_date+start_time,format);
				if(rrule!=null&&!rrule.equals("")){
					Log.e(TAG,"rrule str--------"+rrule+"---------dateTime:"+datetime.toString("yyyy-MM-dd HH:mm:ss")+"-----"+datetime.minusDays(1).toString("yyyy-MM-dd HH:mm:ss"));
					int count = 0;
                    DateTimeIterable itrable = DateTimeIteratorFactory.createDateTimeIterable(rrule, DateTime.parse(CommonUtil.toLocalTime(start_date+start_time),format), DateTimeZone.getDefault(), true);
                    DateTimeIterator itr = itrable.iterator();
                    // begin must be yyyyMMdd. Occurrences before it are skipped without counting
                    // toward the cap.
                    itr.advanceTo(DateTime.parse(begin, DateTimeFormat.forPattern("yyyyMMdd")));
                   
                    // Collect occurrence dates from begin up to the end date, at most about 300 of them
                    while(itr.hasNext() ){
                    	DateTime date = itr.next();
                    	count++;
                    	String d = CommonUtil.toDateForLocal(date.toString("yyyyMMddHHmmss"));
                    	// The iterator yields occurrences in ascending order, so the first one
                    	// after end stops the row. Both sides are compared as integers, not text.
                    	if(Integer.valueOf(d)>Integer.valueOf(end)){
                    		break;
                    	}else{	                    		                    			
                    		events.add(d.substring(0, 8));
                    	}    
                    	
                    	// count rises for every occurrence read, so at most 301 are read per row
                    	// before this stops.
                    	if(count>300)break;
                    }	                  
				
				}else{
					// Not checked against begin, so a one-off date earlier than begin is still
					// returned.
					events.add(CommonUtil.toDateForLocal(datetime.toString("yyyyMMddHHmmss")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        c.close();
        Log.e(TAG,"events size-----------"+events.size()+"---"+events.toString());
        return events;
       
    }  

    /**
     * Closes the shared static handle. getInstance keeps returning the same instance, and no
     * method here reopens the handle.
     */
    public void closeDB() {
        db.close();
    }

}
