package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.UserUtil;

import org.junit.Test;

public class UtilRulesTest extends AppTestCase {

    @Test
    public void rruleIsBuiltFromTheFieldsThatAreSet() {
        Packet packet = new Packet();
        packet.byminute = "";
        assertEquals("", CommonUtil.buildRRule(packet));
        packet.freq = "WEEKLY";
        packet.interval = "1";
        packet.dtstart = "20240101T010000Z";
        packet.byweekday = "MO,WE";
        assertEquals("RRULE:FREQ=WEEKLY;interval=1;byday=MO,WE", CommonUtil.buildRRule(packet));
    }

    @Test
    public void repeatingEventFallsOnTheDaysOfItsRule() {
        String rule = "RRULE:FREQ=WEEKLY;byday=MO,WE;until=20240109T000000Z";
        assertTrue(CommonUtil.isTodayEvent(rule, "20240101"));
        assertFalse(CommonUtil.isTodayEvent(rule, "20240102"));
        assertTrue(CommonUtil.isTodayEvent(rule, "20240103"));
        assertTrue(CommonUtil.isTodayEvent(rule, "20240108"));
        assertFalse(CommonUtil.isTodayEvent(rule, "20240110"));
        assertTrue(CommonUtil.isTodayEvent("RRULE:FREQ=DAILY", "20240102"));
    }

    @Test
    public void datesOfAnEndlessRuleStop() {
        assertEquals(3, CommonUtil.getDateByRRule("RRULE:FREQ=DAILY;COUNT=3").size());
        assertEquals(300, CommonUtil.getDateByRRule("RRULE:FREQ=DAILY").size());
    }

    @Test
    public void serverTimesAreUtcAndShownInLocalTime() {
        assertEquals("20240101040000", CommonUtil.toLocalTime("20231231200000"));
        assertEquals("20240101", CommonUtil.toDateForLocal("20231231200000"));
        assertEquals("2024-01-01 04:00", CommonUtil.toDateTimeStrForLocal("20231231200000"));
        assertEquals(1704052800000L, CommonUtil.toTimestampForLocal("20231231200000"));
        assertEquals("20231231200000", new CommonUtil(app()).toServerTime("20240101040000"));
    }

    @Test
    public void loginFlagFirstStartAndLogoutKeepingRegids() {
        SharedPreferences setting = app().getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertFalse(UserUtil.isLogin(app()));
        assertTrue(UserUtil.isFirstStart(app()));
        setting.edit().putString("islogin", "login").putString("isFirstStart", "no").putString("userid", "7")
                .putString("regids", "r1").commit();
        assertTrue(UserUtil.isLogin(app()));
        assertFalse(UserUtil.isFirstStart(app()));
        UserUtil.logout(app());
        assertFalse(UserUtil.isLogin(app()));
        assertEquals("", UserUtil.getId(app()));
        assertEquals("r1", UserUtil.getRegid(app()));
    }
}
