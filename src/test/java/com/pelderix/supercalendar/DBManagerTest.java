/*
 * Checks the packet store against day queries and date-range queries: events go in through add or
 * insert and come back as titles for one day or as the days that hold events. The helpers build
 * each event from a UTC stamp and print titles in list form, so a whole day's result compares as
 * one string.
 */
package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;

import com.pelderix.supercalendar.db.DBManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class DBManagerTest extends AppTestCase {

    @Test
    public void addSkipsAPacketAlreadyStored() {
        // Packet 5 is stored by the first add. The second add carries the same packet plus a
        // one-off, and the whole second batch is skipped: Saturday 11 January lists the weekly
        // event once, and Sunday 5 January stays empty.
        DBManager db = DBManager.getInstance(app());
        db.add(Arrays.asList(event("5", "读书会", "20250104060000", "RRULE:FREQ=WEEKLY;interval=1;byday=SA")));
        db.add(Arrays.asList(event("5", "读书会", "20250104060000", "RRULE:FREQ=WEEKLY;interval=1;byday=SA"),
                event("5", "读书会加场", "20250105060000", "")));
        assertEquals("[读书会]", titles(db.queryCurrentDayEvent("20250111")));
        assertEquals("[]", titles(db.queryCurrentDayEvent("20250105")));
    }

    @Test
    public void dayQueriesMatchOneOffsByLocalDateAndRepeatsByRule() {
        DBManager db = DBManager.getInstance(app());
        // 20:00 UTC on 5 January falls on the 6th in the zone the tests run in, so this one-off
        // shows on the 6th and not the 5th. The repeats likewise count weekdays from their local
        // start.
        db.insert(event("1", "早班", "20250105200000", ""));
        db.add(Collections.singletonList(event("2", "健身", "20250106113000", "RRULE:FREQ=WEEKLY;interval=1;byday=MO,WE")));
        db.insert(event("3", "晨会", "20250105230000", "RRULE:FREQ=WEEKLY;byday=MO"));
        assertEquals("[]", titles(db.queryCurrentDayEvent("20250105")));
        assertEquals("[晨会, 健身, 早班]", titles(db.queryCurrentDayEvent("20250106")));
        assertEquals("[]", titles(db.queryCurrentDayEvent("20250107")));
        assertEquals("[健身]", titles(db.queryCurrentDayEvent("20250108")));
        assertEquals("[晨会, 健身]", titles(db.queryCurrentDayEvent("20250113")));
        // TreeSet sorts and merges the returned days, so this check holds whatever order or
        // repeats the query gives. The 15th is the second Wednesday.
        assertEquals("[20250106, 20250108, 20250113, 20250115]", new TreeSet<>(db.queryDateList("20250101", "20250115")).toString());
    }

    @Test
    public void dateListWalksALongRunningRepeatFromBegin() {
        DBManager db = DBManager.getInstance(app());
        // The daily rule starts in 2023 but must still be walked forward to both ends of the 2025
        // range.
        db.insert(event("7", "打卡", "20230101010000", "RRULE:FREQ=DAILY"));
        assertEquals("[20250101, 20250102, 20250103]", new TreeSet<>(db.queryDateList("20250101", "20250103")).toString());
    }

    private static Packet event(String packetid, String title, String utc, String rrule) {
        Packet p = new Packet();
        p.packetid = packetid;
        p.title = title;
        // Splits a yyyyMMddHHmmss stamp: "20250104060000" gives "20250104", "060000" and dtstart
        // "20250104T060000Z".
        p.start_date = utc.substring(0, 8);
        p.start_time = utc.substring(8);
        p.dtstart = p.start_date + "T" + p.start_time + "Z";
        p.rrule = rrule;
        return p;
    }

    private static String titles(List<Packet> events) {
        StringBuilder b = new StringBuilder("[");
        for (Packet p : events) {
            // The length check skips the separator before the first title, while the builder holds
            // only the bracket.
            b.append(b.length() > 1 ? ", " : "").append(p.title);
        }
        return b.append("]").toString();
    }
}
