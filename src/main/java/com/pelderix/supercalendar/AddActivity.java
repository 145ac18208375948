/*
 * Lets the user create or edit a calendar event with a title, a start time and an optional set of
 * weekdays. It sends the event to the server and, once the server answers, stores it in the local
 * database. onCreate fills the form either from a stored row, when the intent carries "id", or
 * from a "date" extra plus the current local time. The time picker and getTime keep startDate,
 * startTime and selectDate in step. The save button calls AddCalendar or updateCalendar, whose
 * success callbacks write a Packet through DBManager, start PushCoreService, set result 1004, send
 * a tracking request through sendInfo and finish.
 */
package com.pelderix.supercalendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.service.PushCoreService;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.bigkoo.pickerview.TimePickerView;
import com.google.ical.compat.jodatime.DateTimeIteratorFactory;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class AddActivity extends BaseActivity {

    private EditText titleEdit;
    private TextView selectedTv;
    private TextView selectedWeeks;
    private TextView save;
    private ImageView back;
    private TimePickerView pvTime;
    /**
     * Query parameters for the next request, shared by AddCalendar, updateCalendar, sendInfo and
     * sendDeleteInfo. Each of them clears the map before filling it, so only one request can be
     * built from it at a time.
     */
    private ArrayMap<String, String> param;
    private LinearLayout timeLayout;
    private LinearLayout repeatLayout;
    private InputMethodManager manager;
    /**
     * Start date as yyyyMMdd and start time as HHmmss, written only by getTime; an empty startDate
     * is what makes save ask for a time.
     */
    private String startTime = "";
    private String startDate = "";
    private String selectedDate = "";
    private String selectedTime = "";

    private DBManager dbManager;
    /**
     * Hides BaseActivity's public comUtil; code in this class uses this instance, which onCreate
     * creates.
     */
    private CommonUtil comUtil;
    /**
     * Row loaded in onCreate when editing; updateCalendar reads its packetid as the server's event
     * id.
     */
    private Packet packet;

    /**
     * True when the intent carries "id". It picks update over add on save and sets the
     * kpi_event_code that sendInfo sends.
     */
    private Boolean isEdit = false;
    /**
     * MD5 of the current millis plus the phone number, made anew on each save. sendInfo reuses it,
     * so the tracking request carries the same code as the save request.
     */
    private String actionCode = "";
    private String weekStr = "";
    /**
     * Weekday list from WeekpickActivity's "rrule" extra, and also what follows "byday=" in rrule;
     * empty means a one-off event.
     */
    private String selectedWeekStr = "";
    /**
     * Rebuilt from selectedWeekStr on each save: empty for one-off events, otherwise
     * "RRULE:FREQ=WEEKLY;byday=" plus the weekdays. It is stored in the row.
     */
    private String rrule = "";
    /**
     * Local row id from the intent; updateCalendar puts it in the Packet so dbManager.update
     * targets this row.
     */
    public String id="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_add);
        // Shows the keyboard on entry and resizes the layout around it, so the title field is
        // ready for typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dbManager = DBManager.getInstance(getApplicationContext());
        comUtil = new CommonUtil(getApplicationContext());

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //选择要提醒的星期
        repeatLayout = (LinearLayout) findViewById(R.id.repeatLayout);
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    hideKeyboard();
                    Intent intent = new Intent(AddActivity.this, WeekpickActivity.class);
                    // Passes the current weekday string so the picker can start from it; the
                    // choice comes back in onActivityResult with result code 1002.
                    intent.putExtra("week_selected", selectedWeekStr);
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        pvTime = new TimePickerView(this, TimePickerView.Type.ALL);
        pvTime.setCancelable(true);
        titleEdit = (EditText) findViewById(R.id.title);
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        selectedWeeks = (TextView) findViewById(R.id.selectedWeeks);
        selectedTv = (TextView) findViewById(R.id.selectedTime);
        final Intent data = getIntent();
        // Edit mode: fields come from the stored row. Any exception is only printed, which can
        // leave the form partly filled.
        if (data.hasExtra("id")) {     //编辑
            isEdit = true;
            try {
                id = data.getStringExtra("id");
                packet = dbManager.queryByID(data.getStringExtra("id"));
                if (packet != null) {
                    titleEdit.setText(packet.title);
                    SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // The row keeps start_date and start_time in UTC; the event's own local date and
                    // time are shown. If parsing fails, getTime never runs and startDate stays
                    // empty, so saving asks for a time.
                    Date da = simpleDateFormat1.parse(CommonUtil.toDateTimeStrForLocal(packet.start_date + packet.start_time));
                    pvTime.setTime(da);
                    selectedTv.setText(getTime(da));
                    selectDate = da;
                    // The row's content field holds the weekday display text, not the event text.
                    selectedWeeks.setText(packet.content);

                    String rrule = packet.rrule;
                    if (rrule != null && !rrule.equals("")) {
                        // Takes everything after "byday=", so "RRULE:FREQ=WEEKLY;byday=MO,WE"
                        // yields "MO,WE". This is the same form AddCalendar appends again on save.
                        selectedWeekStr = rrule.substring(rrule.indexOf("byday=") + 6);
                    } else {
                        selectedWeekStr = "";
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {     //新增
            isEdit = false;
            String date1 = getIntent().getStringExtra("date");
            try {
                // New event: the "date" extra, in yyyy-MM-dd form, and the local HH:mm time are
                // joined with no separator, which this pattern expects. If parsing fails,
                // startDate stays empty and save asks for a time.
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-ddHH:mm");
                Date da = simpleDateFormat1.parse(date1 + CommonUtil.getTimeForLocal());
                pvTime.setTime(da);
                selectedTv.setText(getTime(da));
                selectDate = da;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        titleEdit.requestFocus();
        timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
        param = new ArrayMap<String, String>();

        // Picking a time updates the label and, through getTime, the startDate and startTime that
        // the save reads.
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                selectedTv.setText(getTime(date));
                selectDate = date;
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                pvTime.show();
            }
        });
        save = (TextView) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order: blank title, then no time chosen, then no network. A
                // request is sent only when all of them pass.
                if (titleEdit.getText().toString().trim().equals("")){
                    comUtil.showToastShort("请输入标题");
                }else if (startDate.equals("")){
                    comUtil.showToastShort("请选择时间");
                }else if (!netUtil.isNetworkConnected()) {
                    comUtil.showNetExceptionToast();

                } else {
                    if (!isEdit) {
                        AddCalendar();
                    } else {
                        updateCalendar();
                    }
                }
            }
        });
    }

    private void AddCalendar() {
        // Cleared first because sendInfo or an earlier save may have left entries in the shared
        // map.
        param.clear();
        Log.e(TAG,"res======1");
        if (!selectedWeekStr.equals("")) {
            rrule = "RRULE:FREQ=WEEKLY;byday=" + selectedWeekStr;
        } else {
            rrule = "";
        }
        actionCode = CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum());
        param.put("client_action_code", actionCode);
        final String title = titleEdit.getText().toString();
        // The one-argument URLEncoder.encode uses the platform's default charset.
        param.put("title", URLEncoder.encode(title));
        // The server always gets this fixed content; the weekday label is stored only locally.
        param.put("content", "personal_event");

        //重复日程需要处理
        DateTime dateTime = new DateTime(selectDate);
        // dateTime1 and dateTime2 start as the current instant and change only if the recurrence
        // loop below assigns them.
        DateTime dateTime1 = new DateTime();
        DateTime dateTime2 = new DateTime();
        int count = 0;
        try {
            // Appending ";count=1" limits the rule to a single occurrence, computed from the
            // chosen start in the Asia/Shanghai zone. The loop therefore runs at most once and
            // leaves count at 1 when that occurrence exists.
            if (!rrule.equals("")) {
                Iterator dateTimes = DateTimeIteratorFactory.createDateTimeIterable(rrule + ";count=1", dateTime, DateTimeZone.forTimeZone(TimeZone.getTimeZone("Asia/Shanghai")), true).iterator();

                while (dateTimes.hasNext()) {
                    DateTime date = (DateTime) dateTimes.next();
                    count++;
                    Log.e(TAG, "date rec=============" + date.toString("yyyy-MM-dd HH:mm:ss"));
                    if (count == 1) {
                        dateTime1 = date;
                    } else {
                        dateTime2 = date;
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String dtstartForRRule;
        // With count 1, the rule's first occurrence becomes the start. Otherwise dateTime2 is
        // used, which the single-occurrence loop leaves at the instant it was created.
        if (count == 1) {
            dtstartForRRule = dateTime1.toString("yyyyMMddHHmmss");
        } else {
            dtstartForRRule = dateTime2.toString("yyyyMMddHHmmss");
        }

        final String serverTime;
        // One-off events use the picked local start, converted by toServerTime; weekly events use
        // the occurrence string as it is. The substring steps below expect either one to be 14
        // characters.
        if (rrule.equals("")) {

            serverTime = comUtil.toServerTime(startDate + startTime);
        } else {
            serverTime = dtstartForRRule;
        }
        // serverTime is 14 characters, yyyyMMddHHmmss. The first 8 become the date, "T" is
        // inserted, and the last 6 are followed by "Z", giving yyyyMMdd + "T" + HHmmss + "Z".
        final String dtstart = serverTime.substring(0, 8) + "T" + serverTime.substring(8, serverTime.length()) + "Z";
        param.put("dtstart", dtstart);
        final String requestURL = comUtil.getURL("http://events.example:1336/event/add?", param);
        // The request runs asynchronously. Nothing is stored locally until reqSuccess, and
        // reqError only shows a toast and leaves the form open.
        NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
                Log.e(TAG,"res======" + response.toString());
                try {
                    // The server's new event id comes from content.id. If it is missing, the
                    // JSONException is caught, nothing is stored and the activity stays open.
                    JSONObject obj = response.getJSONObject("content");
                    Packet packet = new Packet();
                    packet.dtstart = dtstart;
                    // start_date and start_time are stored in server-time form; onCreate converts
                    // them back to local time when the row is edited.
                    packet.start_date = serverTime.substring(0, 8);
                    packet.start_time = serverTime.substring(8, serverTime.length());
                    packet.title = title;
                    packet.content = selectedWeeks.getText().toString();
                    packet.packetid = obj.getString("id");
                    packet.type = "0";
                    packet.rrule = rrule;
                    packet.print();
                    dbManager.insert(packet);
                    startService(new Intent(getApplicationContext(), PushCoreService.class));
                    Intent i = new Intent();
                    i.putExtra("update_data", true);
                    // Result code 1004 with update_data set to true goes back to the starting
                    // activity once finish runs below.
                    setResult(1004, i);
                    // Must come after the request that set actionCode, because it clears and
                    // refills the shared param map.
                    sendInfo();
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "NET api erro");
                    e.printStackTrace();
                }
            }

            @Override
            public void reqError(String error) {
                comUtil.showNetExceptionToast();
            }
        });

        Log.e("ADD - URL", requestURL);
    }

    private void updateCalendar() {
        // Builds the request the same way as AddCalendar. The differences are the eventid, the
        // freq and byweekday fields for weekly events, and the update endpoint.
        param.clear();
        if (!selectedWeekStr.equals("")) {
            rrule = "RRULE:FREQ=WEEKLY;byday=" + selectedWeekStr;
        } else {
            rrule = "";
        }
        actionCode = CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum());
        param.put("client_action_code", actionCode);
        final String title = titleEdit.getText().toString();
        param.put("title", URLEncoder.encode(title));
        param.put("content", "personal_event");

        //重复日程需要处理
        DateTime dateTime = new DateTime(selectDate);
        DateTime dateTime1 = new DateTime();
        DateTime dateTime2 = new DateTime();
        int count = 0;
        try {
            if (!rrule.equals("")) {
                Iterator dateTimes = DateTimeIteratorFactory.createDateTimeIterable(rrule + ";count=1", dateTime, DateTimeZone.forTimeZone(TimeZone.getTimeZone("Asia/Shanghai")), true).iterator();

                while (dateTimes.hasNext()) {
                    DateTime date = (DateTime) dateTimes.next();
                    count++;
                    Log.e(TAG, "date rec=============" + date.toString("yyyy-MM-dd HH:mm:ss"));
                    if (count == 1) {
                        dateTime1 = date;
                    } else {
                        dateTime2 = date;
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String dtstartForRRule;
        if (count == 1) {
            dtstartForRRule = dateTime1.toString("yyyyMMddHHmmss");
        } else {
            dtstartForRRule = dateTime2.toString("yyyyMMddHHmmss");
        }
        final String serverTime;
        if (rrule.equals("")) {
            serverTime = comUtil.toServerTime(startDate + startTime);
        } else {
            serverTime = dtstartForRRule;
        }
        final String dtstart = serverTime.substring(0, 8) + "T" + serverTime.substring(8, serverTime.length()) + "Z";

        param.put("dtstart", dtstart);
        // The server's id for this event, kept in packetid when it was added.
        param.put("eventid", packet.packetid);
        // Weekly events also send the rule as separate fields: freq set to WEEKLY, and byweekday
        // holding the raw weekday string such as "MO,WE".
        if (rrule != null && !rrule.equals("")) {
            param.put("freq", "WEEKLY");
            param.put("byweekday", selectedWeekStr);
        }
        final String requestURL = comUtil.getURL("http://events.example:1336/event/update?", param);
        Log.e("update - URL", requestURL);
        NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
                Log.e(TAG, response + "-----" + response.toString());
                try {

                    // A new Packet keyed by the local row id carries the edited values to
                    // dbManager.update.
                    Packet packet = new Packet();
                    packet.id = AddActivity.this.id;
                    packet.dtstart = dtstart;
                    packet.start_date = serverTime.substring(0, 8);
                    packet.start_time = serverTime.substring(8, serverTime.length());
                    packet.title = title;
                    packet.content = selectedWeeks.getText().toString();
                    packet.type = "0";
                    packet.rrule = rrule;
                    packet.print();
                    dbManager.update(packet);
                    startService(new Intent(getApplicationContext(), PushCoreService.class));
                    Intent i = new Intent();
                    i.putExtra("update_data", true);
                    setResult(1004, i);
                    sendInfo();
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "NET api erro");
                    e.printStackTrace();
                }
            }

            @Override
            public void reqError(String error) {
                comUtil.showNetExceptionToast();
            }
        });

    }

    /**
     * Last chosen start as a Date, set next to every getTime call, so a non-empty startDate means
     * this is set. AddCalendar and updateCalendar use it as the recurrence start.
     */
    Date selectDate;

    public String getTime(Date date) {
        //可根据需要自行截取数据显示
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Each formatter uses the device time zone, so for a pick of 09:05 startTime becomes
        // "090500" and selectedTime "09:05". Because save checks startDate, this call is what
        // makes a save possible.
        startDate = new SimpleDateFormat("yyyyMMdd").format(date);
        startTime = new SimpleDateFormat("HHmmss").format(date);
        selectedDate= new SimpleDateFormat("yyyy-MM-dd").format(date);
        selectedTime= new SimpleDateFormat("HH:mm").format(date);
        System.out.println(startDate + "T" + startTime + "Z");
        return simpleDateFormat.format(date);
    }

    private void hideKeyboard() {
        // Uses the window token of the view that currently has focus.
        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Tracking request that reuses actionCode from the last save. kpi_event_code is "1" for edits
     * and "0" for new events, and both callbacks ignore the result.
     */
    private void sendInfo() {
        param.clear();
        param.put("client_action_code", actionCode);
        if (isEdit) {
            param.put("kpi_event_code", "1");
        } else {
            param.put("kpi_event_code", "0");
        }
        param.put("kpi_desc", URLEncoder.encode(titleEdit.getText().toString()));
        param.put("userid", UserUtil.getId(getApplicationContext()));
        param.put("event", "save_user_event");

        final String requestURL = comUtil.getURL("http://events.example:1336/tunnel/track?", param);
        Log.e("save_user_event", requestURL);
        NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {

            }

            @Override
            public void reqError(String error) {

            }
        });
    }

    /**
     * Tracking request like sendInfo, but with event delete_event, code "2B" and a freshly
     * generated action code instead of actionCode; the result is ignored.
     */
    private void sendDeleteInfo() {
        param.clear();
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        param.put("kpi_event_code", "2B");
        param.put("kpi_desc", URLEncoder.encode(titleEdit.getText().toString()));
        param.put("userid", UserUtil.getId(getApplicationContext()));
        param.put("event", "delete_event");

        final String requestURL = comUtil.getURL("http://events.example:1336/tunnel/track?", param);
        Log.e("delete_user_event", requestURL);
        NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {

            }

            @Override
            public void reqError(String error) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Switches on resultCode only, so any request that returns 1002 counts as a weekday pick.
        // Other codes, including a cancelled picker's, leave the selection unchanged.
        switch (resultCode) {
            case 1002:
                if (data != null) {
                    try {
                        // The "rrule" extra carries only the weekday list; AddCalendar and
                        // updateCalendar later wrap it into a full rule.
                        selectedWeekStr = data.getStringExtra("rrule");
                        selectedWeeks.setText(data.getStringExtra("week_selected"));
                        Log.e(TAG, "onActivityResult=========" + selectedWeekStr+"------selectedWeeks=="+selectedWeeks.getText());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
        }
    }
}
