package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.service.NotifyService;
import com.pelderix.supercalendar.service.PingService;
import com.pelderix.supercalendar.service.PushCoreService;
import com.pelderix.supercalendar.util.PacketUtil;
import com.pelderix.supercalendar.util.UserUtil;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubserver.StubServer;

public class ReminderTest extends AppTestCase {
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.of("UTC"));

    @Test
    public void pushCoreArmsNextEventNotifyPostsReArmsAndTracks() throws Exception {
        Intent start = login();
        assertEquals(PushCoreService.class.getName(), start.getComponent().getClassName());
        PacketUtil.addPacket(app(), "5", "读书会");
        waitFor(() -> MainActivity.isUpdated);
        final long soon = (System.currentTimeMillis() / 1000 + 3) * 1000;
        addEvent("e1", "交房租", soon, "");

        ScheduledAlarm alarm = arm(start);
        assertEquals(soon, alarm.triggerAtTime);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotifyService.class.getName(), fire.getComponent().getClassName());

        waitFor(() -> System.currentTimeMillis() > soon);
        int tracks = StubServer.recorded("/tunnel/track").size();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Robolectric.buildService(NotifyService.class, fire).create().startCommand(0, 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("交房租", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("0", open.getStringExtra("from"));
        assertEquals("交房租", open.getStringExtra("content"));

        Intent rearm = startedService();
        assertTrue(rearm.hasExtra("resetAlarm"));
        assertEquals(nextWeekly(DayOfWeek.SATURDAY, LocalTime.of(14, 0)), arm(rearm).triggerAtTime);
        Map<String, String> track = last(waitForRequest("/tunnel/track", tracks), "remind");
        assertEquals(UserUtil.getId(app()), track.get("userid"));
        assertEquals("0", track.get("kpi_event_code"));
    }

    @Test
    public void pushCoreRepeatsPingEveryFifteenMinutesAndPingTracks() throws Exception {
        login();
        Robolectric.buildService(PushCoreService.class).create();
        ScheduledAlarm ping = alarmFor(PingService.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, ping.type);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, ping.interval);
        int tracks = StubServer.recorded("/tunnel/track").size();
        Robolectric.buildService(PingService.class, shadowOf(ping.operation).getSavedIntent()).create().startCommand(0, 1);
        assertEquals(UserUtil.getId(app()), last(waitForRequest("/tunnel/track", tracks), "aping").get("userid"));
    }

    @Test
    public void triggerTimeRulesAndQueryFirst() throws Exception {
        long now = System.currentTimeMillis() / 1000 * 1000;
        setUser("other");
        addEvent("o1", "别人的", now + 3600_000, "");
        setUser("me");
        addEvent("p1", "已过去", now - 3600_000, "");
        addEvent("f2", "两小时后", now + 7200_000, "");
        addEvent("f3", "三小时后", now + 10800_000, "");
        DayOfWeek day = ZonedDateTime.now().getDayOfWeek().minus(1);
        long start = ZonedDateTime.now().minusWeeks(2).with(day).with(LocalTime.of(7, 0)).toInstant().toEpochMilli();
        addEvent("w1", "每周", start, "RRULE:FREQ=WEEKLY;byday=" + day.name().substring(0, 2));
        DBManager db = DBManager.getInstance(app());
        db.updateTriggerTime();
        assertEquals(String.valueOf(now - 3600_000), db.queryByID("2").triggerTime);
        assertEquals(String.valueOf(nextWeekly(day, LocalTime.of(7, 0))), db.queryByID("5").triggerTime);
        assertNull(db.queryByID("1").triggerTime);
        assertEquals("两小时后", db.queryFirst().title);
        db.deleteEvent("3");
        db.deleteEvent("4");
        assertEquals("每周", db.queryFirst().title);
        db.deleteEvent("5");
        assertNull(db.queryFirst());
    }

    private static Intent login() throws Exception {
        loginAndOpenMain();
        return startedService();
    }

    private static void setUser(String id) {
        app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("userid", id).commit();
    }

    private static void addEvent(String id, String title, long at, String rrule) {
        Packet p = new Packet();
        String utc = UTC.format(Instant.ofEpochMilli(at));
        p.packetid = id;
        p.title = title;
        p.type = "0";
        p.rrule = rrule;
        p.start_date = utc.substring(0, 8);
        p.start_time = utc.substring(8);
        p.dtstart = p.start_date + "T" + p.start_time + "Z";
        DBManager.getInstance(app()).insert(p);
    }

    private static long nextWeekly(DayOfWeek day, LocalTime time) {
        long now = System.currentTimeMillis();
        ZonedDateTime t = ZonedDateTime.now().with(time);
        while (t.getDayOfWeek() != day || t.toInstant().toEpochMilli() < now) t = t.plusDays(1);
        return t.toInstant().toEpochMilli();
    }

    private static ScheduledAlarm arm(Intent start) {
        Robolectric.buildService(PushCoreService.class, start).create().startCommand(0, 1);
        return alarmFor(NotifyService.class);
    }

    private static ScheduledAlarm alarmFor(Class<?> service) {
        ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm found = null;
        for (ScheduledAlarm a : am.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                assertNull(found);
                found = a;
            }
        }
        return found;
    }

    private static Intent startedService() {
        return shadowOf((Application) app()).getNextStartedService();
    }

    private static Map<String, String> last(List<Map<String, String>> calls, String event) {
        for (int i = calls.size() - 1; i >= 0; i--) if (event.equals(calls.get(i).get("event"))) return calls.get(i);
        throw new AssertionError("no " + event + " in " + calls);
    }
}
