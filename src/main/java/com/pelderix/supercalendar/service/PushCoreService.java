/*
 * Runs as a foreground service that keeps one local reminder alarm armed at a time, plus a
 * repeating heartbeat. onCreate stores the database manager in the static mgr, fetches
 * AlarmManager and arms the fifteen-minute PingService alarm. Every start then calls setAlarm,
 * which refreshes trigger times, takes the first packet and arms a wake-up alarm that starts
 * NotifyService. NotifyService restarts this service with the resetAlarm extra after each
 * reminder, which closes the loop. Destruction or low memory makes the service start itself again
 * through startSelf.
 */
package com.pelderix.supercalendar.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.pelderix.supercalendar.MainActivity;
import com.pelderix.supercalendar.Packet;
import com.pelderix.supercalendar.R;
import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.entity.Constants;
import com.pelderix.supercalendar.util.CommonUtil;

/**
 * @description: 本地推送核心服务
 */
public class PushCoreService extends Service{
    public String TAG="PushCoreService";
    private String Process_Name = "com.example.serverpush:notifyService";
    public Service pushService = null;

    private Packet packet=new Packet();
    /**
     * Static, so the manager set in onCreate is reachable through the class. setAlarm relies on
     * onCreate having run first.
     */
    public static DBManager mgr;
    AlarmManager am;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "------onStartCommand");

        // A null intent from a sticky restart skips the foreground step but still reschedules.
        // Starts from NotifyService carry resetAlarm and skip it too.
        if(intent!=null){
            if(!intent.hasExtra("resetAlarm")){
                String appname=getApplicationContext().getString(R.string.app_name);

                Intent mIntent = new Intent(this, MainActivity.class);

                // Tapping the persistent notification brings an existing MainActivity to the front
                // rather than stacking a new one.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        |Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent mContentIntent = PendingIntent.getActivity(this, 0,
                        mIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Notification myNotify =  new Notification.Builder(this)
                        .setSmallIcon(Constants.NOTIFICATION_DRAWABLE)
                        .setTicker(appname)
                        .setContentTitle(appname)
                        .setContentIntent(mContentIntent).build();
                // FLAG_NO_CLEAR stops the notification from being cleared by the user. Id 1 lies
                // outside NotifyService's 2..9 range.
                myNotify.flags|=Notification.FLAG_NO_CLEAR;
                startForeground(1,myNotify);
            }
        }
        setAlarm();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "------onCreate");
        mgr=DBManager.getInstance(getApplicationContext());
        am=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        sendPingRepeat(getApplicationContext());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "------onDestroy");
        // Restarts with an intent that lacks resetAlarm, so the service goes back into the
        // foreground.
        startSelf();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "------onLowMemory");
        startSelf();
        super.onLowMemory();
    }


    /**
     * 服务重启
     */
    public void startSelf(){
        Intent mIntent = new Intent(getApplicationContext(), PushCoreService.class);
        startService(mIntent);
    }

    /**
     * 设置本地通知的闹钟
     */
    public void setAlarm(){
        Log.e(TAG, "setAlarm");
        try {
            Intent startIntent;
            // updateTriggerTime runs before queryFirst, so the packet is read only after the
            // stored trigger times are updated.
            mgr.updateTriggerTime();
            packet=mgr.queryFirst();
            if(packet!=null){
                Log.e(TAG, "pushCore---------------------title:"+packet.title + "------" + packet.start_date + packet.start_time + "----rrule:" + packet.rrule);
                startIntent = new Intent(getApplicationContext(), NotifyService.class);
                startIntent.putExtra("id",packet.id);
                startIntent.putExtra("title",getApplicationContext().getString(R.string.app_name));
                startIntent.putExtra("content",packet.title);
                startIntent.putExtra("type",packet.type);
                startIntent.putExtra("rrule",packet.rrule);
                // Request code 0 with the same target means every call reuses one PendingIntent.
                // FLAG_UPDATE_CURRENT swaps in the new extras and am.set replaces the earlier
                // alarm, so only one reminder is ever pending. With no packet, the previously set
                // alarm is left in place.
                PendingIntent  alarmSender = PendingIntent.getService(getApplicationContext(), 0,
                        startIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP treats triggerTime as wall-clock epoch milliseconds and wakes the
                // device to deliver it.
                am.set(AlarmManager.RTC_WAKEUP, Long.valueOf(packet.triggerTime).longValue(), alarmSender);
                Log.e(TAG, "setAlarm===================time:" + packet.triggerTime);
            }
        } catch (Exception e) {
            Log.e(TAG,"failed to start:"+ e.toString());
        }
    }
    private void startNotifyService(Context context) {

        if (!CommonUtil.isProessRunning(context, Process_Name)) {
        }

    }

    /**
     * Uses one PendingIntent (request code 0, FLAG_UPDATE_CURRENT), so calling it again on each
     * onCreate replaces the repeating alarm instead of adding a second one.
     */
    public static void sendPingRepeat(Context ctx)
    {
        Intent intent = new Intent(ctx, PingService.class);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //首次启动在20秒后
        long firstime = SystemClock.elapsedRealtime() + 20 * 1000;
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        //每隔15分钟重复执行一次，使用的是相对时间
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }
}
