/*
 * Keeps one lazily created, process-wide list of activities registered through addActivity. exit
 * finishes each one, empties the list and then kills the app's own process. Nothing except exit
 * removes entries, so every registered activity stays referenced until then.
 */
package com.pelderix.supercalendar;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的Activity，退出时全部关闭
 */
public class SysApplication {
    private static SysApplication instance;
    private List<Activity> mList = new LinkedList<Activity>();

    public static synchronized SysApplication getInstance() {
        if (instance == null) {
            instance = new SysApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    public void exit() {
        for (Activity activity : mList) {
            activity.finish();
        }
        mList.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
