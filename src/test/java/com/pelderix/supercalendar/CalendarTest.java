/*
 * Exercises the calendar tab end to end. openCalendar logs in, can subscribe packets by id and
 * wait for MainActivity.isUpdated, then opens the calendar and waits for layout. tap turns a
 * Calendar day into a pager offset and a cell centre and sends DOWN then UP as CalendarView
 * expects, and titles reads back the selected day's list. Screens opened from the calendar are
 * built from their recorded intents, and their results are fed back by hand with receiveResult.
 */
package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.entity.Schedule;
import com.pelderix.supercalendar.service.PushCoreService;
import com.pelderix.supercalendar.util.PacketUtil;
import com.pelderix.supercalendar.wheel.AbstractWheel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class CalendarTest extends AppTestCase {
    /**
     * Set by openCalendar, which every test calls first; view() reads through it.
     */
    private MainActivity main;

    @Test
    public void monthPagerTitleTodayPickerAndMarks() throws Exception {
        openCalendar("2");
        TextView title = view(R.id.title);
        ViewPager pager = view(R.id.viewpager);
        Calendar c = Calendar.getInstance();
        String today = ym(c);
        assertEquals(today, title.getText().toString());
        // 498 is the start page, so page 499 is one month ahead; going from 499 to 497 then moves
        // two months back, which matches c.add(MONTH, -2).
        pager.setCurrentItem(499);
        c.add(Calendar.MONTH, 1);
        assertEquals(ym(c), title.getText().toString());
        pager.setCurrentItem(497);
        c.add(Calendar.MONTH, -2);
        assertEquals(ym(c), title.getText().toString());
        // todayImg brings the calendar back to the current month.
        view(R.id.todayImg).performClick();
        assertEquals(today, title.getText().toString());
        title.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View wheels = d.getWindow().getDecorView();
        waitFor(() -> wheels.getWidth() > 0);
        wheels.draw(new Canvas(Bitmap.createBitmap(wheels.getWidth(), wheels.getHeight(), Bitmap.Config.ARGB_8888)));
        ((AbstractWheel) d.findViewById(R.id.cal_wheel_year)).setCurrentItem(2030 - 1900);
        ((AbstractWheel) d.findViewById(R.id.cal_wheel_month)).setCurrentItem(4);
        // Year item 130 and month item 4 are expected to read back as 2030-5, so the year wheel
        // counts from 1900 and the month wheel from 1.
        d.findViewById(R.id.cal_date_ok).performClick();
        assertEquals("2030-5", title.getText().toString());
        c = day(-7);
        // Checks three weeks around today: a day must be marked exactly when it is tomorrow (i ==
        // 1) or a Monday, Wednesday or Friday, which are the days packet 2's events fall on;
        // ymd(c) is the failure message.
        for (int i = -7; i < 14; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            assertEquals(ymd(c), i == 1 || isMoWeFr(c), Schedule.eventDays.contains(ymd(c)));
        }
        c = nextMonday();
        // A mark 80 weeks past the next Monday shows that eventDays holds repeating days far
        // beyond the visible month.
        c.add(Calendar.WEEK_OF_YEAR, 80);
        assertTrue(Schedule.eventDays.contains(ymd(c)));
    }

    @Test
    public void tappedDayListsOneOffAndRepeatingEvents() throws Exception {
        openCalendar("2");
        Calendar d = day(1);
        // Tomorrow always has the one-off 体能测试, plus 健身房训练 when tomorrow is a Monday, Wednesday or
        // Friday.
        assertEquals(isMoWeFr(d) ? "[体能测试, 健身房训练]" : "[体能测试]", tap(d).toString());
        d = nextMonday();
        assertEquals("[健身房训练]", tap(d).toString());
        assertEquals(View.VISIBLE, view(R.id.eventLayout).getVisibility());
    }

    @Test
    public void addRepeatingEventStoresRowAndRefreshesCalendar() throws Exception {
        openCalendar();
        // nextMonday starts two days ahead, so this Monday is never today or tomorrow.
        Calendar monday = nextMonday();
        tap(monday);
        view(R.id.add).performClick();
        Intent toAdd = nextStarted(main);
        Activity add = Robolectric.buildActivity(AddActivity.class, toAdd).setup().get();
        ((EditText) add.findViewById(R.id.title)).setText("晨跑");
        shadowOf(add).setCurrentFocus(add.findViewById(R.id.title));
        add.findViewById(R.id.timeLayout).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker tp = find(picker.getWindow().getDecorView(), TimePicker.class);
        tp.setCurrentHour(9);
        tp.setCurrentMinute(30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.repeatLayout).performClick();
        Intent toWeek = nextStarted(add);
        // Request code 1002 with WeekpickTest.pick(toWeek, 0, 2) picks the first and third
        // weekdays, stored later as byday=MO,WE.
        shadowOf(add).receiveResult(toWeek, 1002, WeekpickTest.pick(toWeek, 0, 2));
        // Cleared so that the next started service checked below is the one that saving started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        add.findViewById(R.id.save).performClick();
        Map<String, String> sent = waitForRequest("/event/add", 0).get(0);
        assertEquals("晨跑", sent.get("title"));
        // The 09:30 pick is expected as 01:30 UTC, which holds when the default zone is eight
        // hours ahead of UTC.
        assertEquals(ymd(monday) + "T013000Z", sent.get("dtstart"));
        waitFor(add::isFinishing);
        assertEquals(PushCoreService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Hands the add screen's result to main, which then refreshes the Monday list.
        shadowOf(main).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals("[晨跑]", titles().toString());
        Calendar wednesday = (Calendar) monday.clone();
        wednesday.add(Calendar.DAY_OF_MONTH, 2);
        assertTrue(Schedule.eventDays.contains(ymd(monday)) && Schedule.eventDays.contains(ymd(wednesday)));
        assertEquals("RRULE:FREQ=WEEKLY;byday=MO,WE", DBManager.getInstance(app()).queryCurrentDayEvent(ymd(wednesday)).get(0).rrule);
    }

    @Test
    public void addChecksTitleThenNetwork() throws Exception {
        openCalendar();
        view(R.id.add).performClick();
        Activity add = Robolectric.buildActivity(AddActivity.class, nextStarted(main)).setup().get();
        add.findViewById(R.id.save).performClick();
        // An empty title is rejected before the network is checked.
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.title)).setText("晨跑");
        // A null active network info means there is no connection, so saving stops with the
        // network message and /event/add receives nothing.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        add.findViewById(R.id.save).performClick();
        assertEquals(app().getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StubServer.recorded("/event/add").size());
    }

    @Test
    public void eventDetailEditsAndDeletesTheRow() throws Exception {
        openCalendar();
        // The row is written straight into the database, so no server call is involved.
        String id = ownEvent("复诊");
        assertEquals("[复诊]", tap(day(1)).toString());
        ((ListView) view(R.id.listView)).performItemClick(null, 0, 0);
        Intent toDetail = nextStarted(main);
        Activity detail = Robolectric.buildActivity(EventDetailActivity.class, toDetail).setup().get();
        assertEquals("复诊", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // %tF formats as yyyy-MM-dd, so both screens show tomorrow at 10:00 local time.
        assertEquals(String.format("%tF 10:00", day(1)), ((TextView) detail.findViewById(R.id.selectedTime)).getText().toString());
        detail.findViewById(R.id.editLayout).performClick();
        Intent toEdit = nextStarted(detail);
        Activity edit = Robolectric.buildActivity(AddActivity.class, toEdit).setup().get();
        assertEquals("复诊", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        assertEquals(String.format("%tF 10:00", day(1)), ((TextView) edit.findViewById(R.id.selectedTime)).getText().toString());
        Packet before = DBManager.getInstance(app()).queryByID(id);
        ((EditText) edit.findViewById(R.id.title)).setText("复诊改期");
        edit.findViewById(R.id.save).performClick();
        Map<String, String> sent = waitForRequest("/event/update", 0).get(0);
        assertEquals("复诊改期", sent.get("title"));
        // Matches the packetid "9" that ownEvent gave the row.
        assertEquals("9", sent.get("eventid"));
        waitFor(edit::isFinishing);
        Packet after = DBManager.getInstance(app()).queryByID(id);
        assertEquals("复诊改期", after.title);
        // Editing only the title leaves the stored start date and time unchanged.
        assertEquals(before.start_date + before.start_time, after.start_date + after.start_time);
        shadowOf(detail).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The detail screen finishes once the edit result arrives, so main receives the detail's
        // result next.
        assertTrue(detail.isFinishing());
        shadowOf(main).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("[复诊改期]", titles().toString());
        ((ListView) view(R.id.listView)).performItemClick(null, 0, 0);
        toDetail = nextStarted(main);
        detail = Robolectric.buildActivity(EventDetailActivity.class, toDetail).setup().get();
        detail.findViewById(R.id.deleteLayout).performClick();
        // Deletion is checked without waiting, so the row is already gone when the click returns.
        assertNull(DBManager.getInstance(app()).queryByID(id));
        shadowOf(main).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("[]", titles().toString());
    }

    @Test
    public void longPressDeletesEventOrUnsubscribesPacket() throws Exception {
        openCalendar("2");
        ownEvent("复诊");
        assertEquals("复诊", tap(day(1)).get(0));
        longPressAndConfirm(0);
        // Long-pressing your own event sends /event/del with its id "9".
        assertEquals("9", waitForRequest("/event/del", 0).get(0).get("eventid"));
        assertFalse(titles().contains("复诊"));
        // Long-pressing a packet event unsubscribes packet 2, which removes that packet's rows, so
        // the database range check below finds nothing.
        longPressAndConfirm(titles().indexOf("体能测试"));
        assertEquals("2", waitForRequest("/packet/unsubscribe", 0).get(0).get("packetid"));
        assertEquals("[]", titles().toString());
        assertTrue(DBManager.getInstance(app()).queryDateList("20000101", "20991231").isEmpty());
    }

    @Test
    public void newsListsFillAndOpenDetail() throws Exception {
        openCalendar();
        waitFor(() -> view(R.id.newsLayout).getVisibility() == View.VISIBLE);
        // One /news/list request carries all three group ids, and each of the three lists is
        // expected to hold 3 items.
        assertEquals("-1,6,4", StubServer.recorded("/news/list").get(0).get("grp"));
        ListView[] lists = {view(R.id.newsListview1), view(R.id.newsListview2), view(R.id.newsListview3)};
        for (ListView l : lists) {
            assertEquals(3, l.getAdapter().getCount());
        }
        // The second item of the second list opens a detail screen whose title arrives
        // asynchronously, so the test waits for it.
        lists[1].performItemClick(null, 1, 1);
        Intent i = nextStarted(main);
        final Activity detail = Robolectric.buildActivity(HotnewsDetailActivity.class, i).setup().get();
        waitFor(() -> ((TextView) detail.findViewById(R.id.title)).getText().toString().equals("演唱会门票开抢"));
        assertEquals("202", waitForRequest("/news/detail", 0).get(0).get("newsid"));
        // After StubServer.fail, a second detail screen built from the same intent must hide
        // progressBar and show the 加载失败 toast.
        StubServer.fail("/news/detail");
        waitForFailureShown(Robolectric.buildActivity(HotnewsDetailActivity.class, i).setup().get(), R.id.progressBar, "加载失败");
    }

    private void openCalendar(String... packets) throws Exception {
        main = loginAndOpenMain().get();
        for (String id : packets) {
            // Cleared before each subscription so that the wait only ends once this packet has
            // been added.
            MainActivity.isUpdated = false;
            PacketUtil.addPacket(main, id, "p" + id);
            waitFor(() -> MainActivity.isUpdated);
        }
        main.findViewById(R.id.bottomNav1).performClick();
        // Waits for a laid-out pager, because tap derives the cell coordinates from the calendar's
        // width and height.
        waitFor(() -> main.calendarFragment.getView() != null && view(R.id.viewpager).getWidth() > 0);
    }

    private String ownEvent(String title) {
        Calendar c = day(1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Formatting in UTC makes start_date the first 8 digits and start_time the 6-digit HHmmss,
        // both in UTC, and dtstart joins them as yyyyMMddTHHmmssZ.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Packet p = new Packet();
        p.title = title;
        p.packetid = "9";
        p.type = "0";
        p.start_date = f.format(c.getTime()).substring(0, 8);
        p.start_time = f.format(c.getTime()).substring(8);
        p.dtstart = p.start_date + "T" + p.start_time + "Z";
        DBManager.getInstance(app()).insert(p);
        // Returns the id that the database gave the row, found by querying tomorrow's local date.
        return DBManager.getInstance(app()).queryCurrentDayEvent(ymd(c)).get(0).id;
    }

    private void longPressAndConfirm(int position) {
        ListView list = view(R.id.listView);
        // Calls the listener directly with a null view and uses the position as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private List<String> tap(Calendar d) throws Exception {
        ViewPager pager = view(R.id.viewpager);
        String[] ym = ((TextView) view(R.id.title)).getText().toString().split("-");
        // Month distance from the title to d: title 2024-11 and d in January 2025 give 2025*12 + 0
        // - 2024*12 - 11 + 1 = 2.
        int months = d.get(Calendar.YEAR) * 12 + d.get(Calendar.MONTH) - Integer.parseInt(ym[0]) * 12 - Integer.parseInt(ym[1]) + 1;
        pager.setCurrentItem(pager.getCurrentItem() + months);
        // Any attached page works here, because all CalendarViews share one shown month and the
        // same cell geometry.
        View cal = pager.getChildAt(0);
        Calendar first = (Calendar) d.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cell of d is the 0-based weekday of the 1st plus day - 1; a 1st on Wednesday (3) with d
        // = 15 gives cell 17, row 2, column 3.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + d.get(Calendar.DAY_OF_MONTH) - 1;
        float x = (cell % 7 + 0.5f) * cal.getWidth() / 7, y = (cell / 7 + 0.5f) * cal.getHeight() / 6;
        // DOWN is sent first, because CalendarView only gets the UP after accepting the DOWN.
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        cal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return titles();
    }

    private List<String> titles() {
        ListView list = view(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Packet) list.getAdapter().getItem(i)).title);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) main.calendarFragment.getView().findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View v, Class<T> type) {
        // Returns the first view of the type in depth-first order, checking the view itself before
        // its children.
        if (type.isInstance(v)) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static Calendar day(int offset) {
        // Keeps the current time of day, which ownEvent overrides.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    private static Calendar nextMonday() {
        Calendar c = day(2);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c;
    }

    private static boolean isMoWeFr(Calendar c) {
        int w = c.get(Calendar.DAY_OF_WEEK);
        return w == Calendar.MONDAY || w == Calendar.WEDNESDAY || w == Calendar.FRIDAY;
    }

    private static String ym(Calendar c) {
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);
    }

    private static String ymd(Calendar c) {
        // Yields yyyyMMdd, the key format used with Schedule.eventDays and the database date
        // queries.
        return String.format("%tY%<tm%<td", c);
    }
}
