/*
 * Static and instance helpers for the calendar app: toasts, query-string building, a device hash,
 * MD5, GMT/local time-string conversion, anonymous login with a follow-up tracking call, device
 * and storage queries, settings access and recurrence rules. Instance methods need the Context
 * passed to the constructor, while the static ones stand alone. The time helpers share the
 * yyyyMMddHHmmss pattern: they read server values as GMT and render them in the device zone, and
 * toServerTime goes the other way. LoginIn chains getPhoneNum, md5 and getURL to build its
 * requests, and buildRRule, getDateByRRule and isTodayEvent turn packet fields into an RRULE and
 * expand it into dates.
 */
package com.pelderix.supercalendar.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.pelderix.supercalendar.DingdingApplication;
import com.pelderix.supercalendar.JsonRequsetCookie;
import com.pelderix.supercalendar.Packet;
import com.pelderix.supercalendar.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.ical.compat.jodatime.DateTimeIterable;
import com.google.ical.compat.jodatime.DateTimeIteratorFactory;
import com.google.ical.compat.jodatime.LocalDateIterable;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
    /**
     * Context used by every instance method for toasts, system services, resources and the
     * "setting" preferences.
     */
    private Context context;
    private Toast t;
    /**
     * Timer and task owned by execToast, which creates them and sets both back to null once it
     * cancels them.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Counts execToast timer ticks, starting from the field's initial 0.
     */
    private int mTimeCount;

    public CommonUtil(Context c) {
        context = c;
    }

    /**
     * 中间显示吐司消息
     */
    public void showCenterToast(String msg) {
        // Long duration, centred on screen with no x or y offset.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 短时间显示吐司消息
     */
    public void showToastShort(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间显示吐司消息
     */
    public void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 强制Toast提示消息结束时间
     */
    private void execToast(final Toast toast) {
        // Ticks at 0 ms and then every 500 ms. The first run raises the count to 1, and the
        // second, at about 500 ms, raises it to 2 and cancels the task, the timer and the toast,
        // so the toast shows for roughly half a second.
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {

                mTimeCount++;
                if (mTimeCount == 2) {
                    mTimerTask.cancel();
                    mTimerTask = null;
                    mTimer.cancel();
                    mTimer = null;
                    toast.cancel();
                }

            }
        };
        mTimer.schedule(mTimerTask, 0, 500);
    }


    /**
     * 生成URL
     */


    public String getURL(String URL, ArrayMap<String, String> param) {
        // Every URL starts with platform=0 and the app version, followed by each map entry as
        // &key=value in the map's iteration order. Values are appended unchanged, which is why
        // callers URL-encode free text first. The base must already end in '?': for example,
        // ".../track?" with {event=start} gives ".../track?platform=0&version=V&event=start".
        String temp = "";
        temp = "platform=0" + "&version=" + VersionUtil.getVerName(context);
        for (String key : param.keySet()) {

            temp += "&" + key + "=" + param.get(key);
        }
        return URL + temp;
    }

    /**
     * 获取设备标识（IMEI，否则用序列号或时间戳）的MD5
     */
    public String getPhoneNum() {
        // Tries the telephony device ID first, then Build.SERIAL, and lastly "00" plus the current
        // milliseconds, which is also used when no TelephonyManager is available. In that last
        // case every call yields a different hash. The chosen string goes through md5, so callers
        // always get 16 hex characters.
        String IMEI = "";
        TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (TelephonyMgr != null) {
            IMEI = TelephonyMgr.getDeviceId();
            if (IMEI == null)
                IMEI = Build.SERIAL;
        }
        if(IMEI==null||IMEI.equals("")){
            IMEI="00"+System.currentTimeMillis();
        }
        return md5(IMEI);
    }


    public static String md5(String string) {
        byte[] hash;
        try {
            // Digest of the UTF-8 bytes. Both checked exceptions are rethrown unchecked because
            // every Java platform must provide MD5 and UTF-8.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking with 0xFF turns negative bytes into 0–255, and bytes below 0x10 get a
            // leading zero so that each byte is two digits: 0x0a becomes "0a", not "a".
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        // Keeps only the last 16 of the 32 hex digits, that is, the final 8 digest bytes.
        return hex.toString().substring(16);
    }


    /**
     * 由0时区的时间转换成本地时区时间
     */
    public static String toLocalTime(String str) {

        // Parses the 14-digit string as GMT and re-renders it in the device zone: "20160101000000"
        // on a UTC+8 device gives "20160101080000".
        TimeZone timeZone0 = TimeZone.getTimeZone("GMT+0");
        TimeZone timeZone8 = Calendar.getInstance().getTimeZone();
        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat outputsdf = new SimpleDateFormat("yyyyMMddHHmmss");

        inputsdf.setTimeZone(timeZone0);
        Date date = null;

        try {
            date = inputsdf.parse(str);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        outputsdf.setTimeZone(timeZone8);
        String out = outputsdf.format(date);
        System.out.println("time0-----" + str + "------" + date.toString() + "-------time8----" + out);
        return out;
    }


    public static String toDateForLocal(String str) {

        // Same GMT-to-device conversion, but it keeps only yyyyMMdd, so the date can roll over:
        // "20151231200000" on a UTC+8 device gives "20160101".
        TimeZone timeZone0 = TimeZone.getTimeZone("GMT+0");
        TimeZone timeZone8 = Calendar.getInstance().getTimeZone();
        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat outputsdf = new SimpleDateFormat("yyyyMMdd");

        inputsdf.setTimeZone(timeZone0);
        Date date = null;

        try {
            date = inputsdf.parse(str);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        outputsdf.setTimeZone(timeZone8);
        String out = outputsdf.format(date);
        return out;
    }

    public static String toDateTimeStrForLocal(String str) {

        // Converts GMT input for display as yyyy-MM-dd HH:mm in the device zone, dropping the
        // seconds.
        TimeZone timeZone0 = TimeZone.getTimeZone("GMT+0");
        TimeZone timeZone8 = Calendar.getInstance().getTimeZone();
        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat outputsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        inputsdf.setTimeZone(timeZone0);
        Date date = null;

        try {
            date = inputsdf.parse(str);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        outputsdf.setTimeZone(timeZone8);
        String out = outputsdf.format(date);
        return out;
    }

    /**
     * 把本地时间转换成0时区时间
     */
    public String toServerTime(String str) {

        // Here the variable named timeZone0 holds the device zone and timeZone8 holds GMT, so the
        // input is read as local time and written as GMT: "20160101080000" on a UTC+8 device gives
        // "20160101000000".
        TimeZone timeZone0 = Calendar.getInstance().getTimeZone();
        TimeZone timeZone8 = TimeZone.getTimeZone("GMT+0");
        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat outputsdf = new SimpleDateFormat("yyyyMMddHHmmss");

        inputsdf.setTimeZone(timeZone0);
        Date date = null;

        try {
            date = inputsdf.parse(str);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        outputsdf.setTimeZone(timeZone8);
        String out = outputsdf.format(date);
        System.out.println("time0-----" + str + "------" + date.toString() + "-------time8----" + out);
        return out;
    }


    public static long toTimestampForLocal(String timeStr) {
        // Stays 0 and is returned as 0 when the input does not parse.
        long outTimestamp = 0;
        TimeZone timeZone0 = TimeZone.getTimeZone("GMT+0");
        TimeZone timeZone8 = Calendar.getInstance().getTimeZone();
        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat outputsdf = new SimpleDateFormat("yyyyMMddHHmmss");

        inputsdf.setTimeZone(timeZone0);
        outputsdf.setTimeZone(timeZone8);
        try {
            Date date = inputsdf.parse("" + timeStr);

            // Formatting and then re-parsing with the same device-zone formatter lands back on the
            // instant parsed from the GMT input (outside daylight-saving overlaps), so the result
            // is that GMT time in epoch milliseconds.
            String string_local_time = outputsdf.format(date);
            Date date_local_time = outputsdf.parse(string_local_time);

            outTimestamp = date_local_time.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outTimestamp;
    }


    /**
     * ************************************
     * 登录认证
     * ****************************************
     */
    public void LoginIn() {
        JsonRequsetCookie jsonObjectRequest;
        ArrayMap<String, String> param = new ArrayMap<String, String>();

        // The device hash serves as the anonymous account key.
        param.put("nologin", getPhoneNum());

        //生成随机码
        String actionCode = md5(System.currentTimeMillis() + getPhoneNum());

        // The same action code is reused for the tracking request below, which ties the two calls
        // together.
        param.put("client_action_code", actionCode);
        param.put("phone_type", getphone_type());
        param.put("regids", UserUtil.getRegid(context));
        // Both requests go to the same host and port, and each base ends in '?' as getURL expects.
        String requestURL = getURL("http://server.example:1336/login/nologin?", param);

        System.out.println("-----LOGIN IN-----" + requestURL);

        jsonObjectRequest = new JsonRequsetCookie(requestURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("---Login  IN ----", response.toString());
                try {
                    // Only status "200" is acted on; any other status leaves the stored values
                    // untouched.
                    if (response.get("status").toString().equals("200")) {
                        JSONObject obj = response.getJSONObject("content");

                        /***
                         *存储账户信息在手机设备中
                         */
                        SharedPreferences setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = setting.edit();
                        editor.putString("userid", obj.getString("id"));
                        editor.putString("phonenum", obj.getString("nologin"));

                        if (response.has("cookie")) {
                            // Keeps only the part before the first ';', dropping cookie
                            // attributes: "sid=abc; Path=/" stores "sid=abc".
                            String[] cok = response.getString("cookie").split(";");
                            editor.putString("cookie", cok[0]);
                        }
                        // commit writes synchronously on the callback thread. A JSONException
                        // thrown earlier skips the commit, so no partial account is saved.
                        editor.commit();
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        });
        // A non-empty stored cookie is attached to both requests. It is read once, before this
        // login's response can replace it.
        String localCookie = UserUtil.getCookie(context);
        if (!localCookie.equals("")) {
            jsonObjectRequest.setSendCookie(localCookie);
        }
        DingdingApplication.mQueue.add(jsonObjectRequest);

        /**
         * 登录后统计接口
         */
        param.clear();
        // The map is refilled for the tracking call; the login URL was already built, so clearing
        // the map does not change it. This request is queued right after the login one without
        // waiting for its response, so userid is whatever UserUtil.getId returns at that moment.
        param.put("client_action_code", actionCode);
        param.put("kpi_event_code", "1");
        param.put("userid", UserUtil.getId(context));
        param.put("event", "start");
        requestURL = getURL("http://server.example:1336/tunnel/track?", param);
        Log.e("----LOGIN 统计-----", requestURL);
        // Tracking responses are ignored and only errors are logged.
        jsonObjectRequest = new JsonRequsetCookie(requestURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);

            }
        });

        if (!localCookie.equals("")) {
            jsonObjectRequest.setSendCookie(localCookie);
        }

        DingdingApplication.mQueue.add(jsonObjectRequest);

    }


    /**
     * 将时间转换成时间戳
     */
    public static String getTime(String user_time) {
        // Parses in the device zone, takes the first 10 digits of the millisecond value (whole
        // seconds for 13-digit values) and appends "000", truncating to the second: 1451606400123
        // becomes "1451606400000". If parsing fails, re_time stays null and the result is
        // "null000".
        String re_time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        Date d;
        try {
            d = sdf.parse(user_time);
            long l = d.getTime();
            String str = String.valueOf(l);
            re_time = str.substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return re_time + "000";
    }


    /**
     * 判断某个进程是否在运行中
     */
    public static boolean isProessRunning(Context context, String proessName) {
        // Scans every running app process and returns true if any process name matches exactly,
        // case-sensitively.
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : lists) {
            if (info.processName.equals(proessName)) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    public static String getphone_type() {

        // Joins brand, model and SDK level with '+' and then replaces spaces with '_': brand "B",
        // model "M 5" and SDK "19" give "B+M_5+19".
        String str = Build.BRAND + "+" + Build.MODEL + "+" + Build.VERSION.SDK;
        Log.e("设备", str);
        return str.replace(" ", "_");
    }

    /**
     * 判读是否有外部存储设备sdcard
     *
     * @return true | false
     */
    public static boolean ExistSDCard() {
        // True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and
        // counts as absent.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    /**
     * 获取SDCard的剩余空间
     */
    public static long getSDFreeSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        // Free bytes available to the app are available blocks times block size, computed in long:
        // 1000 × 4096 = 4,096,000.
        long blockSize = sf.getBlockSize();
        long freeBlocks = sf.getAvailableBlocks();
        return (freeBlocks * blockSize);
    }

    /**
     * 显示网络异常Toast提示
     */
    public void showNetExceptionToast() {
        Toast.makeText(context, context.getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
    }

    public String getSharedPreferencesString(String key) {
        // Reads the same private "setting" file that LoginIn writes; a missing key yields the
        // empty string.
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString(key, "");
    }

    public void setSharedPreferencesString(String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    public static String buildRRule(Packet packet) {
        // Appends each non-empty packet field as key=value followed by ';' in a fixed order
        // starting with FREQ. byweekday is written under the key byday, and dtstart is left out.
        // Every field must be non-null, since equals is called on it.
        StringBuilder rruleBuilder = new StringBuilder();

        if (!packet.freq.equals(""))
            rruleBuilder.append("FREQ=" + packet.freq + ";");
        if (!packet.interval.equals(""))
            rruleBuilder.append("interval=" + packet.interval + ";");
        if (!packet.dtstart.equals("")) {
            // dtstart不写入RRULE
        }
        if (!packet.wkst.equals(""))
            rruleBuilder.append("wkst=" + packet.wkst + ";");
        if (!packet.count.equals(""))
            rruleBuilder.append("count=" + packet.count + ";");
        if (!packet.until.equals(""))
            rruleBuilder.append("until=" + packet.until + ";");
        if (!packet.bysetpos.equals(""))
            rruleBuilder.append("bysetpos=" + packet.bysetpos + ";");
        if (!packet.bymonth.equals(""))
            rruleBuilder.append("bymonth=" + packet.bymonth + ";");
        if (!packet.bymonthday.equals(""))
            rruleBuilder.append("bymonthday=" + packet.bymonthday + ";");
        if (!packet.byyearday.equals(""))
            rruleBuilder.append("byyearday=" + packet.byyearday + ";");
        if (!packet.byweekno.equals(""))
            rruleBuilder.append("byweekno=" + packet.byweekno + ";");
        if (!packet.byweekday.equals(""))
            rruleBuilder.append("byday=" + packet.byweekday + ";");
        if (!packet.byhour.equals(""))
            rruleBuilder.append("byhour=" + packet.byhour + ";");
        if (!packet.byminute.equals(""))
            rruleBuilder.append("byminute=" + packet.byminute + ";");
        if (!packet.bysecond.equals(""))
            rruleBuilder.append("bysecond=" + packet.bysecond + ";");
        // With no fields set, the result is the empty string rather than a bare prefix.
        if (rruleBuilder.toString().trim().equals(""))
            return "";
        // Drops the trailing ';': freq "WEEKLY" and interval "2" alone give
        // "RRULE:FREQ=WEEKLY;interval=2".
        return "RRULE:" + rruleBuilder.substring(0, rruleBuilder.length() - 1);
    }


    public static String getTriggerTime(String dtstart) {
        // Drops the first 8 characters and the last one: "20151213T083000Z" gives "T083000". Input
        // shorter than 9 characters throws.
        return dtstart.substring(8, dtstart.length() - 1);
    }




    public static ArrayList<LocalDate> getDateByRRule(String rrule) {
        ArrayList<LocalDate> dateList = new ArrayList<>();
        try {
            // Expansion always starts from the fixed date 2015-12-13, whatever the rule says.
            LocalDate start = new LocalDate(2015, 12, 13);
            LocalDateIterable ldIterable = LocalDateIteratorFactory.createLocalDateIterable(rrule, start, false);
            Iterator iterator = ldIterable.iterator();
            // a rule without count or until is endless: stop at 300 dates, as DBManager.queryDateList does
            while (iterator.hasNext() && dateList.size() < 300) {
                LocalDate date = (LocalDate) iterator.next();
                Log.e("rrule--------", date.toString());
                dateList.add(date);
            }

        } catch (Exception e) {
            // Any parse or iteration error is logged, and the dates gathered so far are returned,
            // possibly none.
            e.printStackTrace();

        }
        return dateList;
    }

    public static boolean isTodayEvent(String rrule, String dtstart) {
        boolean is = false;
        int i = 0;

        // dtstart is a yyyyMMdd date; toDateStr puts it in ISO form, so dateTime is midnight of
        // that day in the default zone.
        DateTime dateTime = new DateTime(toDateStr(dtstart));
        Log.e("isTodayEvent", "dateTime====" + dateTime.toString("yyyyMMdd") + "==============" + rrule);

        try {

            // Iteration starts the day before dtstart, and the first occurrence is then skipped.
            DateTimeIterable ldIterable = DateTimeIteratorFactory.createDateTimeIterable(
                    rrule,
                    dateTime.minusDays(1),
                    DateTimeZone.getDefault(),
                    true);
            Iterator iterator = ldIterable.iterator();
            //ingnore start date
            while (iterator.hasNext()) {
                DateTime date = (DateTime) iterator.next();
                if (i == 0) {
                    i++;
                    continue;
                }
                // Each occurrence is formatted in the default zone and then read by toDateForLocal
                // as GMT, which yields a yyyyMMdd string in the device zone.
                String dateStr = toDateForLocal(date.toString("yyyyMMddHHmmss"));

                Log.e("isTodayEvent", "dateStr=================" + dateStr);

                if (dateStr.equals(dtstart)) {
                    is = true;
                    break;
                }
                // Dates compare as integers, so the loop stops with false at the first occurrence
                // past dtstart. For example, with a daily rule and dtstart 20160105 on a UTC+8
                // device, 20160104 is skipped and the next occurrence maps to 20160105, so the
                // result is true.
                if (Integer.valueOf(dateStr) > Integer.valueOf(dtstart)) {
                    is = false;
                    break;
                } else {
                    i++;
                }

            }


        } catch (Exception e) {
            // Any error is logged, and the method returns false unless a match was already found.
            e.printStackTrace();

        }

        return is;
    }

    public static String getTimeForLocal() {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        // Current wall-clock time as HH:mm in the device zone.
        return simpleDateFormat.format(new Date());
    }

    public static String toDateStr(String dateStr) {
        // "20160105" becomes "2016-01-05". Characters after the eighth are ignored, and shorter
        // input throws.
        return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
    }
}
