package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchActivityTest extends AppTestCase {

    @Test
    public void firstStartShowsGuidePagesWithDots() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.ll);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
    }
}
