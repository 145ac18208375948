package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeekpickTest extends AppTestCase {

    @Test
    public void weekTextNamesWorkdaysWeekendEveryDayOrTheDays() {
        assertEquals("工作日 MO,TU,WE,TH,FR", text(pick(null, 0, 1, 2, 3, 4)));
        assertEquals("周末 SA,SU", text(pick(null, 5, 6)));
        assertEquals("每天 MO,TU,WE,TH,FR,SA,SU", text(pick(null, 7)));
        assertEquals("每周一,每周三,每周日 MO,WE,SU", text(pick(null, 0, 2, 6)));
        assertEquals(" ", text(pick(null)));
    }

    @Test
    public void everyDayRowTicksAllDaysWhenTheListIsScrolled() {
        Activity a = Robolectric.buildActivity(WeekpickActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.listView);
        list.getLayoutParams().height = list.getChildAt(0).getHeight() * 5;
        list.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(7 - list.getFirstVisiblePosition()), 7, 7);
        a.findViewById(R.id.save).performClick();
        assertEquals("每天 MO,TU,WE,TH,FR,SA,SU", text(shadowOf(a).getResultIntent()));
    }

    /** Ticks the rows at the given positions in WeekpickActivity and returns what its save hands back. */
    static Intent pick(Intent start, int... positions) {
        Activity a = Robolectric.buildActivity(WeekpickActivity.class, start).setup().get();
        ListView list = (ListView) a.findViewById(R.id.listView);
        for (int p : positions) {
            list.performItemClick(list.getChildAt(p), p, p);
        }
        a.findViewById(R.id.save).performClick();
        assertEquals(1002, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    private static String text(Intent result) {
        return result.getStringExtra("week_selected") + " " + result.getStringExtra("rrule");
    }
}
