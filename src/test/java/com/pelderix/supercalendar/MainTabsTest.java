/*
 * Checks MainActivity's bottom navigation: each tab's icon, label color and fragment, the one-time
 * help overlay on each tab, and the find-tab dot driven by /packet/isnew. The dismissed overlays
 * and the last seen packet id carry over into a new MainActivity, and the second half of each test
 * relies on that.
 */
package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class MainTabsTest extends AppTestCase {

    /**
     * Walks the three tabs in the order of fragmentImgID and fragmentTextID. Only the tab at on
     * may show its _on icon, the title_bar_bg label color and a visible fragment; the other tabs
     * show the plain icon, nav_font_color and a hidden fragment.
     */
    private static void assertTab(MainActivity main, int on) {
        int[] icons = {R.drawable.calendar, R.drawable.eye, R.drawable.wo};
        int[] iconsOn = {R.drawable.calendar_on, R.drawable.eye_on, R.drawable.wo_on};
        Fragment[] fragments = {main.calendarFragment, main.findFragment, main.settingFragment};
        for (int i = 0; i < 3; i++) {
            ImageView img = (ImageView) main.findViewById(main.fragmentImgID[i]);
            TextView text = (TextView) main.findViewById(main.fragmentTextID[i]);
            assertEquals(i == on ? iconsOn[i] : icons[i], shadowOf(img.getDrawable()).getCreatedFromResId());
            assertEquals(main.getResources().getColor(i == on ? R.color.title_bar_bg : R.color.nav_font_color),
                    text.getCurrentTextColor());
            assertEquals(i == on, fragments[i].isVisible());
        }
    }

    @Test
    public void tabsSwitchAndEachOverlayShowsOnce() throws Exception {
        MainActivity main = loginAndOpenMain().get();
        // Right after login, the find tab is selected.
        assertTab(main, 1);
        int[] masks = {R.id.maskLayer_calendar, R.id.maskLayer_find, R.id.maskLayer_msg};
        // Each tab's overlay shows on the first visit and hides when clicked. Visiting find, then
        // calendar, then me covers all three.
        for (int tab : new int[]{1, 0, 2}) {
            main.findViewById(main.buttomLayouts[tab]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTab(main, tab);
            View mask = main.findViewById(masks[tab]);
            assertEquals(View.VISIBLE, mask.getVisibility());
            mask.performClick();
            assertEquals(View.GONE, mask.getVisibility());
        }
        // A later MainActivity opens on the calendar tab and shows no overlay, since every overlay
        // was already dismissed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTab(again, 0);
        for (int tab = 0; tab < 3; tab++) {
            again.findViewById(again.buttomLayouts[tab]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, again.findViewById(masks[tab]).getVisibility());
        }
    }

    @Test
    public void findDotFollowsIsNew() throws Exception {
        final MainActivity main = loginAndOpenMain().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.find_point).getVisibility() == View.VISIBLE
                        && main.findFragment.dataList.size() > 0;
            }
        });
        // Nothing has been seen yet, so the first check sends last_packetid "0".
        assertEquals("0", StubServer.recorded("/packet/isnew").get(0).get("last_packetid"));
        main.findViewById(R.id.bottomNav2).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.find_point).getVisibility());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next start sends the newest id seen, "12". With nothing newer, the dot stays hidden.
        assertEquals("12", waitForRequest("/packet/isnew", 1).get(1).get("last_packetid"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, again.findViewById(R.id.find_point).getVisibility());
    }
}
