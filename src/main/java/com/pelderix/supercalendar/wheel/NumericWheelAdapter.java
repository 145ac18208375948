/*
 * Supplies wheel items for a consecutive integer range: item index i shows minValue + i passed
 * through the format string, and the count is max - min + 1. Each call fills and returns the
 * convertView it is given when there is one, so a wheel can reuse a single TextView for all items.
 * Empty slots outside the range get a blank TextView. Observers are stored, but this adapter never
 * notifies them.
 */
package com.pelderix.supercalendar.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelderix.supercalendar.R;

/**
 * 数字滚轮适配器，显示 minValue 到 maxValue，format 如 "%d年"
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    private Context context;
    private int minValue;
    private int maxValue;
    private String format;
    private DataSetObservable observable = new DataSetObservable();

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // For example, 1900 to 2100 gives 201 items, and 1 to 12 gives 12.
        return maxValue - minValue + 1;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // A convertView passed in is assumed to be a TextView created here.
        TextView textView = convertView == null ? createTextView() : (TextView) convertView;
        // For example, format %d年 with minValue 1900 and index 124 shows 2024年.
        textView.setText(String.format(format, minValue + index));
        return textView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        // Stays blank because it is created without text and never filled here.
        return convertView == null ? createTextView() : convertView;
    }

    private TextView createTextView() {
        TextView textView = new TextView(context);
        // 同一个 TextView 反复绘制各项，setText 重新布局时要用到布局参数
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        // The size is in sp, the unit setTextSize(float) uses.
        textView.setTextSize(18);
        textView.setTextColor(context.getResources().getColor(R.color.text_main));
        return textView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
