/*
 * Holds one schedule entry as public string fields that mirror recurrence-rule parts (freq,
 * interval, count, until and the by-lists), plus the title, content and start values. Every field
 * but byminute starts as an empty string, so unset values read as "" rather than null.
 */
package com.pelderix.supercalendar;

import android.util.Log;

public class Packet {
	/**
	 * Has no initializer and stays null until assigned; print never reads it.
	 */
	public String byminute;
	public String id = "";
	public String packetid = "";	//日程ID
	public String triggerTime = "";	//提醒时间
	public String interval = "";	//循环频率
	public String count = "";
	public String freq = "";
	public String bymonthday = "";
	public String userid = "";
	public String bymonth = "";
	public String until = "";
	public String byhour = "";
	public String wkst = "";
	public String content = "";		//内容
	public String updatedAt = "";
	public String dtstart_ts = "";		//开始时间 的 时间戳
	public String byweekno = "";
	public String title = "";		//标题
	public String dtstart = "";		//开始时间
	public String bysetpos = "";
	public String byyearday = "";
	public String createdAt = "";
	public String bysecond = "";
	public String byweekday = "";
	public String rrule = "";		//循环规则
	public String type = "";		//类型
	public String start_date = "";	//开始日期
	public String start_time = "";	//开始时间
	public static String TAG = "Packet";
	/**
	 * Logs only nine of the fields, at error level, under the shared TAG.
	 */
	public void print(){
		Log.e(TAG, "packetid:" + packetid);
		Log.e(TAG, "triggerTime:" + triggerTime);
		Log.e(TAG, "title:" + title);
		Log.e(TAG, "content:" + content);
		Log.e(TAG, "dtstart:" + dtstart);
		Log.e(TAG, "start_date:" + start_date);
		Log.e(TAG, "start_time:" + start_time);
		Log.e(TAG, "rrule:" + rrule);
		Log.e(TAG, "type:" + type);
	}
}
