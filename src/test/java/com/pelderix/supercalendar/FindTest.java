/*
 * Drives the find list, the FindFragment2 list and the packet detail screen against the stub
 * server. The tests check both the recorded requests and the rows left in the packetList table.
 * openFind, drag and scrollEnd reproduce first load, drag reloads and end-of-list paging, while
 * rows and iconOf read stored events and the shown subscribe icon, so subscribe and unsubscribe
 * are checked end to end. Most steps wait for an answer and then idle the main looper, so posted
 * view updates run before views are read. The static helpers are also used by the me-screen tests.
 */
package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderix.supercalendar.db.DBHelper;
import com.pelderix.supercalendar.db.DBManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class FindTest extends AppTestCase {

    /**
     * Counts the stored events for one packet straight from the table through a new DBHelper,
     * bypassing DBManager's queries. Subscribe tests use it to see exactly how many rows were
     * written or removed.
     */
    static long rows(String packetid) {
        return DatabaseUtils.queryNumEntries(new DBHelper(app()).getReadableDatabase(), "packetList", "packetid=?",
                new String[]{packetid});
    }

    /**
     * Returns the drawable resource id the view's image was created from, through the Robolectric
     * shadow, so it compares directly with R.drawable ids.
     */
    static int iconOf(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static FindFragment openFind() throws Exception {
        final FindFragment find = loginAndOpenMain().get().findFragment;
        // The first page holds ten packets. Idling afterwards lets the adapter refresh reach the
        // ListView before tests read its children.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find.dataList.size() == 10;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return find;
    }

    @Test
    public void findListsPacketsAndPagesAtTheEnd() throws Exception {
        final FindFragment find = openFind();
        assertEquals("12", find.dataList.get(0).get("id"));
        // The newest id of the first page is saved as last_findid.
        assertEquals("12", app().getSharedPreferences("setting", 0).getString("last_findid", ""));
        ListView list = find.listView;
        // Selecting the find tab and dragging triggers a reload, which replaces the list: the size
        // comes back to ten rather than growing to twenty.
        find.getActivity().findViewById(R.id.bottomNav2).performClick();
        drag(list);
        waitFor(() -> find.dataList.size() == 10);
        shadowOf(Looper.getMainLooper()).idle();
        // Two end-of-list events arrive before any answer is handled, yet only one page request
        // follows. The third request overall (first load, reload, page) asks to skip the ten rows
        // already shown.
        scrollEnd(list, 2);
        assertEquals("10", waitForRequest("/packet/list", 2).get(2).get("skip"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find.dataList.size() == 12;
            }
        });
        // The pause gives any stray extra request time to be recorded before the count of three is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, find.dataList.size());
        assertEquals(3, StubServer.recorded("/packet/list").size());
        // The page appends the two remaining packets, ending with id 1.
        assertEquals("1", find.dataList.get(11).get("id"));
    }

    /** A finger drags the list up, as a user looking for the rows below. */
    static void drag(ListView list) {
        // Sends DOWN at y 300, then MOVE at 200, 100 and 0, with event times 0, 100, 200 and 300
        // ms after t.
        long t = SystemClock.uptimeMillis();
        for (int y = 300; y >= 0; y -= 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y,
                    y == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
        }
    }

    /** Scrolls to the last row and ends the scroll there, times over, with no answer handled in between. */
    static void scrollEnd(ListView list, int times) throws Exception {
        // Selecting the last row and idling lays the list out at its end, so the positions passed
        // to onScroll show the last row visible.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The scroll listener is read from AbsListView's private field by reflection, since the
        // view has no public getter for it.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(list);
        for (int i = 0; i < times; i++) {
            l.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getCount());
            l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    @Test
    public void olderFindFragmentReloadsAndUndoesAFailedSubscribe() throws Exception {
        MainActivity main = loginAndOpenMain().get();
        final FindFragment2 f2 = new FindFragment2();
        // Executing the transaction at once creates the fragment's view, which updateList and the
        // findViewById below need.
        main.getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, f2).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        f2.updateList();
        waitFor(() -> f2.dataList.size() == 10);
        ListView list = (ListView) f2.getView().findViewById(R.id.listView);
        // A second updateList plus a drag still leaves ten entries, so repeated loads do not stack
        // up.
        f2.updateList();
        drag(list);
        waitFor(() -> f2.dataList.size() == 10);
        StubServer.fail("/packet/subscribe");
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.find_item_add).performClick();
        waitFor(() -> "订阅失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed subscribe, the row's issub stays "0" and its icon is reset to add_red.
        assertEquals("0", f2.dataList.get(0).get("issub"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.add_red, iconOf((ImageView) list.getChildAt(0).findViewById(R.id.find_item_add)));
    }

    @Test
    public void subscribeControlSubscribesAndRowShowsIt() throws Exception {
        final FindFragment find = openFind();
        ImageView add = (ImageView) find.listView.getChildAt(0).findViewById(R.id.find_item_add);
        assertEquals(R.drawable.add_red, iconOf(add));
        add.performClick();
        // The first row is packet 12. Its three events are stored and MainActivity.isUpdated is
        // set; opening the calendar tab below clears the flag again.
        assertEquals("12", waitForRequest("/packet/subscribe", 0).get(0).get("packetid"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows("12") == 3;
            }
        });
        assertTrue(MainActivity.isUpdated);
        shadowOf(Looper.getMainLooper()).idle();
        // The row view is looked up again after idling, so the icon is read from the row as it is
        // now shown.
        add = (ImageView) find.listView.getChildAt(0).findViewById(R.id.find_item_add);
        assertEquals(R.drawable.add_right, iconOf(add));
        // One of the stored events falls 15 days after today, and a day query for that local date
        // returns it first.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 15);
        String date = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        assertEquals("英语四级", DBManager.getInstance(app()).queryCurrentDayEvent(date).get(0).title);
        find.getActivity().findViewById(R.id.bottomNav1).performClick();
        assertFalse(MainActivity.isUpdated);

        // A click on a row already marked subscribed sends no subscribe request, since only two
        // are recorded in all. Forcing issub back to "0" makes the next click ask again. The
        // server answers that the packet was already added, and no event rows are duplicated.
        add.performClick();
        find.dataList.get(0).put("issub", "0");
        add.performClick();
        waitForRequest("/packet/subscribe", 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "你已经添加过该事件包".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(2, StubServer.recorded("/packet/subscribe").size());
        assertEquals(3, rows("12"));
    }

    static PacketDetailActivity openDetail(Intent intent) throws Exception {
        // The add button turning visible is taken as the sign that the detail has loaded.
        final PacketDetailActivity detail = Robolectric.buildActivity(PacketDetailActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.addbtn).getVisibility() == View.VISIBLE;
            }
        });
        return detail;
    }

    @Test
    public void packetDetailButtonShowsStateAndSwitchesIt() throws Exception {
        FindFragment find = openFind();
        // Clicking the second row opens the detail for packet 11.
        find.listView.performItemClick(find.listView.getChildAt(1), 1, 1);
        Intent intent = nextStarted(find.getActivity());
        assertEquals(PacketDetailActivity.class.getName(), intent.getComponent().getClassName());
        final PacketDetailActivity detail = openDetail(intent);
        assertEquals("11", StubServer.recorded("/packet/detail").get(0).get("packetid"));
        assertFalse(((WebView) detail.findViewById(R.id.webview)).getSettings().getBlockNetworkImage());
        assertEquals("亲子活动", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        final ImageView btn = (ImageView) detail.findViewById(R.id.addbtn);
        assertEquals(R.drawable.add_red, iconOf(btn));
        btn.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return iconOf(btn) == R.drawable.add_right;
            }
        });
        assertEquals(1, rows("11"));
        // Unsubscribing deletes the stored row through its own request, so the subscribe count
        // stays at one.
        btn.performClick();
        waitForRequest("/packet/unsubscribe", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return iconOf(btn) == R.drawable.add_red;
            }
        });
        assertEquals(0, rows("11"));
        assertEquals(1, StubServer.recorded("/packet/subscribe").size());
        btn.performClick();
        waitForRequest("/packet/subscribe", 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return iconOf(btn) == R.drawable.add_right;
            }
        });
        // Leaving after changes returns update_data 1 in the result and sets isUpdated.
        detail.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("update_data", -1));
        assertTrue(MainActivity.isUpdated);

        // Opened from a push, the same packet shows as subscribed; back then starts LaunchActivity
        // and finishes the detail.
        intent.putExtra("fromAc", "push");
        PacketDetailActivity pushed = openDetail(intent);
        assertEquals(R.drawable.add_right, iconOf((ImageView) pushed.findViewById(R.id.addbtn)));
        pushed.findViewById(R.id.back).performClick();
        assertEquals(LaunchActivity.class.getName(), nextStarted(pushed).getComponent().getClassName());
        assertTrue(pushed.isFinishing());
    }

    @Test
    public void packetDetailStoresEventsLackingOptionalFields() throws Exception {
        loginAndOpenMain();
        PacketDetailActivity detail = openDetail(new Intent().putExtra("packetid", "4").putExtra("title", "电影上映"));
        // Plants a stored answer in the private addResult field and calls the private insertDB by
        // reflection, with no network involved. The event has only packetid, userid, title,
        // content and dtstart, and it still yields one row.
        Field answer = PacketDetailActivity.class.getDeclaredField("addResult");
        answer.setAccessible(true);
        answer.set(detail, "{\"status\":200,\"content\":{\"eventlist\":[{\"packetid\":\"4\",\"userid\":\"1\","
                + "\"title\":\"新片首映\",\"content\":\"\",\"dtstart\":\"20300101T020000Z\"}]}}");
        Method insert = PacketDetailActivity.class.getDeclaredMethod("insertDB");
        insert.setAccessible(true);
        insert.invoke(detail);
        assertEquals(1, rows("4"));
    }
}
