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
        c.add(Calendar.YEAR, -1);
        String begin = format.format(c.getTime());
        c.add(Calendar.YEAR, 2);
        // 查询到一年以后
        eventDays = DBManager.getInstance(context).queryDateList(begin, format.format(c.getTime()));
    }
}
