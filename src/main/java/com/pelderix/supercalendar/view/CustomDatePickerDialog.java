/*
 * Shows a dialog with year, month and day wheels seeded from the given Calendar, and hands the
 * chosen date to the registered listener when OK is tapped. Changes on the year and month wheels
 * call updateDays, which rebuilds the day wheel so its range always matches that month's length.
 * Wheel indexes map to values by offset: year = 1900 + index, month = index as a Calendar month (0
 * to 11), day = index + 1. addDateListener must be called before the user taps OK.
 */
package com.pelderix.supercalendar.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelderix.supercalendar.R;
import com.pelderix.supercalendar.wheel.AbstractWheel;
import com.pelderix.supercalendar.wheel.NumericWheelAdapter;
import com.pelderix.supercalendar.wheel.OnWheelChangedListener;
import com.pelderix.supercalendar.wheel.OnWheelClickedListener;

import java.util.Calendar;

/**
 * 年月日滚轮选择对话框
 */
public class CustomDatePickerDialog extends Dialog {
    /**
     * Both ends are inclusive, so the year wheel has 201 items.
     */
    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;

    private Context context;
    private Calendar calendar;
    private AbstractWheel yearWheel;
    private AbstractWheel monthWheel;
    private AbstractWheel dayWheel;
    private onDateListener onDateListener;

    public interface onDateListener {
        void dateFinish(Calendar c);
    }

    public CustomDatePickerDialog(Context context, Calendar calendar) {
        super(context);
        this.context = context;
        this.calendar = calendar;
    }

    public void addDateListener(onDateListener onDateListener) {
        this.onDateListener = onDateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cal_dialog_date_picker);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        yearWheel = (AbstractWheel) findViewById(R.id.cal_wheel_year);
        monthWheel = (AbstractWheel) findViewById(R.id.cal_wheel_month);
        dayWheel = (AbstractWheel) findViewById(R.id.cal_wheel_day);
        yearWheel.setViewAdapter(new NumericWheelAdapter(context, START_YEAR, END_YEAR, "%d年"));
        // The index is the year minus START_YEAR; for example, 1990 maps to 90.
        yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - START_YEAR);
        monthWheel.setViewAdapter(new NumericWheelAdapter(context, 1, 12, "%d月"));
        // Calendar.MONTH is already zero-based, so it is used as the index directly, while the
        // label shows index + 1.
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        // The day adapter must exist before its current item is set. It needs the year and month
        // already chosen to know the month's length.
        updateDays();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

        OnWheelChangedListener changedListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        // Listeners are added after the initial setCurrentItem calls, so seeding the wheels does
        // not run updateDays again.
        yearWheel.addChangingListener(changedListener);
        monthWheel.addChangingListener(changedListener);
        // 点击某一项时滚到该项
        OnWheelClickedListener clickedListener = new OnWheelClickedListener() {
            @Override
            public void onItemClicked(AbstractWheel wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex);
            }
        };
        yearWheel.addClickingListener(clickedListener);
        monthWheel.addClickingListener(clickedListener);
        // The day wheel gets no change listener; its value is read only when OK is tapped.
        dayWheel.addClickingListener(clickedListener);

        findViewById(R.id.cal_date_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // clear zeroes the time fields, so the result is midnight of the chosen day rather
                // than the current time.
                c.clear();
                // For example, year index 124, month index 1 and day index 28 give 2024, Calendar
                // month 1 (February), day 29.
                c.set(START_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1);
                onDateListener.dateFinish(c);
                dismiss();
            }
        });
    }

    // 天数随年月变化（28-31）
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Day 1 is used so that setting the month never overflows into the next month, as setting
        // the 31st in a 30-day month would.
        c.set(START_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
        // For example, year 2024 with month index 1 gives 29.
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayWheel.setViewAdapter(new NumericWheelAdapter(context, 1, max, "%d日"));
        // Keeps the selection inside the new range when the month gets shorter. Day index 30 (the
        // 31st) in a 30-day month becomes 29 (the 30th).
        dayWheel.setCurrentItem(Math.min(dayWheel.getCurrentItem(), max - 1));
    }
}
