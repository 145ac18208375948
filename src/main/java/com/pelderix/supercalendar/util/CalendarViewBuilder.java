/*
 * Creates an array of count calendar views that share one context and one callback, so every view
 * reports through the same listener. A count of zero yields an empty array.
 */
package com.pelderix.supercalendar.util;

import android.content.Context;

import com.pelderix.supercalendar.widget.CalendarView;

public class CalendarViewBuilder {

    public CalendarView[] createMassCalendarViews(Context context, int count, CalendarView.CallBack callBack) {
        CalendarView[] views = new CalendarView[count];
        for (int i = 0; i < count; i++) {
            views[i] = new CalendarView(context, callBack);
        }
        return views;
    }
}
