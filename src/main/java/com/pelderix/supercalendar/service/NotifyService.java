/*
 * Shows a reminder notification when the alarm set by PushCoreService fires, then hands control
 * back to PushCoreService to schedule the next reminder and reports the reminder to a tracking
 * endpoint. onStartCommand reads title, content and type from the start intent and passes them to
 * notifyAlarm. notifyAlarm posts the notification, restarts PushCoreService with the resetAlarm
 * extra and enqueues a request on the application's shared Volley queue. notifyId is static and
 * shared by every call in the process.
 */
package com.pelderix.supercalendar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.pelderix.supercalendar.DingdingApplication;
import com.pelderix.supercalendar.JsonRequsetCookie;
import com.pelderix.supercalendar.LaunchActivity;
import com.pelderix.supercalendar.R;
import com.pelderix.supercalendar.entity.Constants;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.UserUtil;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.ical.compat.jodatime.DateTimeIteratorFactory;

import java.net.URLEncoder;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * @description: 本地通知服务
 */
public class NotifyService extends Service{
    public String TAG="NotifyService";
    private RequestQueue mQueue;
    private String Process_Name = "com.pelderix.supercalendar:PushCoreService";
    /**
     * Next notification id, kept in the range 2..9 so at most eight reminders show at once, and
     * never 1, which PushCoreService uses for its foreground notification. Being static, it starts
     * again at 2 when the process is recreated.
     */
    public static int notifyId=2;
    public Service pushService = null;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "------onStartCommand");
        // Any failure while reading extras or posting is logged and swallowed. A start with a null
        // intent therefore shows nothing, but the service still asks to stay sticky.
        try{
            String title=intent.getStringExtra("title");
            String content=intent.getStringExtra("content");
            String type=intent.getStringExtra("type");
            notifyAlarm(title, content,type);
        }catch(Exception e){
            Log.e(TAG, "Exception------"+e.getMessage());
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "------onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "------onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "------onLowMemory");
        super.onLowMemory();
    }

    /**
     * 本地通知
     * @param title
     * @param content
     * @param type
     */
    public void notifyAlarm(String title,String content,String type){
        Log.e(TAG, "------notifyAlarm");
        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(getApplicationContext(), LaunchActivity.class);
        // When the notification is tapped, LaunchActivity receives from set to 0 and the reminder
        // text.
        resultIntent.putExtra("from","0");
            resultIntent.putExtra("content",content);

        // The request code equals the notification id, so each of the eight slots has its own
        // PendingIntent. FLAG_CANCEL_CURRENT drops the old one in that slot, so a tap carries the
        // new content instead of stale extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        notifyId,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
        Notification myNotify= new Notification.Builder(this)
                .setSmallIcon(Constants.NOTIFICATION_DRAWABLE)
                .setTicker(getApplicationContext().getString(R.string.app_name))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent).getNotification();
        myNotify.defaults |= Notification.DEFAULT_SOUND;
        myNotify.defaults |= Notification.DEFAULT_VIBRATE;
        myNotify.defaults |= Notification.DEFAULT_LIGHTS;
        myNotify.flags |=Notification.FLAG_AUTO_CANCEL;
        // Posts under the current id, then wraps the counter. After posting id 9 the counter
        // becomes 10, and 2+(10-2)%8 gives 2; after posting id 4 it becomes 5 and stays 5.
        nm.notify(notifyId++, myNotify);
        notifyId=2+(notifyId-2)% 8;
        // The resetAlarm extra makes PushCoreService skip its foreground notification and only arm
        // the alarm for the next packet.
        Intent serviceIntent = new Intent(getApplicationContext(), PushCoreService.class);
        serviceIntent.putExtra("resetAlarm", "resetAlarm");
        startService(serviceIntent);

        mQueue=DingdingApplication.mQueue;
        ArrayMap<String, String> param = new ArrayMap<String, String>();
        CommonUtil comUtil = new CommonUtil(getApplicationContext());
        // An md5 of the current millisecond time joined with the phone number, so each report gets
        // a distinct code.
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        //kpi_desc 描述, kpi_event_code 传提醒的类型
        param.put("kpi_desc", URLEncoder.encode(content));
        param.put("kpi_event_code", type);
        param.put("userid", UserUtil.getId(getApplicationContext()));
        param.put("event", "remind");
        String dataurl = comUtil.getURL("http://tracking.example:1336/tunnel/track?", param);
        Log.e(" click_event  ", dataurl);
        // The request has no body, and both listeners only log, so a failed report is never
        // retried.
        JsonRequsetCookie jsonObjectRequest = new JsonRequsetCookie(dataurl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Right", response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        });
        String cookie = UserUtil.getCookie(getApplicationContext());
        // The stored session cookie is attached only when it is non-empty.
        if (!cookie.equals("")) {
            jsonObjectRequest.setSendCookie(cookie);
        }
        mQueue.add(jsonObjectRequest);
    }

    /**
     * Expands rrule into its occurrences starting now in the Asia/Shanghai zone and only logs each
     * one; nothing is stored or returned.
     */
    public void updatePacket(String id,String rrule){
        try {
            DateTime now = DateTime.now();

            Iterable<DateTime> recurrences = DateTimeIteratorFactory.createDateTimeIterable(rrule, now,
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone("Asia/Shanghai")), true);
            for (DateTime date : recurrences) {
                Log.e(TAG, "date rec=============" + date.toString("yyyy-MM-dd HH:mm:ss"));
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

}
