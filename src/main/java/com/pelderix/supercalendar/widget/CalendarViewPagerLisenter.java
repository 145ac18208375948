/*
 * Moves the calendar month as pages change: the month delta is the difference between the new
 * position and the last selected one, and it goes to moveMonth on the CalendarView that the
 * adapter maps to that position.
 */
package com.pelderix.supercalendar.widget;

import android.support.v4.view.ViewPager;

/**
 * 左滑显示下个月，右滑显示上个月
 */
public class CalendarViewPagerLisenter implements ViewPager.OnPageChangeListener {
    /**
     * Must equal the pager's first selected page, or every later delta is off by the difference.
     */
    private int mCurrIndex = 498; // CalendarFragment 的起始页
    private CalendarView[] mShowViews;

    public CalendarViewPagerLisenter(CustomViewPagerAdapter<CalendarView> viewAdapter) {
        mShowViews = viewAdapter.getAllItems();
    }

    @Override
    public void onPageSelected(int position) {
        // A jump of several pages moves several months; going from 498 to 501 moves 3 months
        // forward.
        mShowViews[position % mShowViews.length].moveMonth(position - mCurrIndex);
        mCurrIndex = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
