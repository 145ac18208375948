/*
 * Sets up app-wide services when the process starts: it stores itself as a static instance, starts
 * Bugly crash reporting, creates the shared Volley request queue and registers MiPush only in the
 * main process.
 */
package com.pelderix.supercalendar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class DingdingApplication extends Application {

    private static DingdingApplication instance;
    public static final String TAG = "DingdingApplication";
    /**
     * Created once in onCreate from the application context, so the queue does not hold a
     * reference to any activity.
     */
    public static RequestQueue mQueue; // Volley网络请求队列
    // 单例
    public static DingdingApplication getInstance() {
        if (instance == null) {
            instance = new DingdingApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so getInstance returns the running application from here on.
        instance = this;
        //初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        mQueue = Volley.newRequestQueue(getApplicationContext());
        //只在主进程注册小米推送
        if (shouldInit()) {
            Log.e("DingdingApplication","shouldInit");
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }
    }

    /**
     * Returns true only when a running process has this pid and its name equals the package name,
     * which is the name of the default main process.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
