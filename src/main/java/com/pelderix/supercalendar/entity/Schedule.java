/*
 * Fills a static set with event dates by asking DBManager for every date from one year before
 * today up to the end of 2100. Construction runs the query, and init can be called again to
 * refresh it. The set is replaced rather than edited, so readers that kept the old reference still
 * see the old dates.
 */
package com.pelderix.supercalendar.entity;

import android.content.Context;

import com.pelderix.supercalendar.db.DBManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;

/**
 * 有事件的日期集合（yyyyMMdd），供日历视图标记
 */
public class Schedule {
    public static HashSet<String> eventDays = new HashSet<>();
    private Context context;

    public Schedule(Context context) {
        this.context = context;
        init();
    }

    public void init() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Calendar c = Calendar.getInstance();
        // begin is today's yyyyMMdd with the year lowered by one. Calendar moves 29 February to 28
        // February when the earlier year has no such day.
        c.add(Calendar.YEAR, -1);
        String begin = format.format(c.getTime());
        // 查询到日期选择器的最后一年（重复事件由 queryDateList 限定次数）
        eventDays = DBManager.getInstance(context).queryDateList(begin, "21001231");
    }
}
