/*
 * Presents a fixed array of views as a 1000-page ViewPager by giving page p the view views[p %
 * length].
 */
package com.pelderix.supercalendar.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 循环使用少量视图的长 ViewPager 适配器
 */
public class CustomViewPagerAdapter<V extends View> extends PagerAdapter {
    private V[] views;

    public CustomViewPagerAdapter(V[] views) {
        this.views = views;
    }

    public V[] getAllItems() {
        return views;
    }

    @Override
    public int getCount() {
        return 1000;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 3 views, pages 498, 499 and 500 use views 0, 1 and 2, and page 501 reuses view 0.
        View view = views[position % views.length];
        ViewGroup parent = (ViewGroup) view.getParent();
        // A reused view may still be attached for another position, and addView needs it detached
        // first.
        if (parent != null) {
            parent.removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
