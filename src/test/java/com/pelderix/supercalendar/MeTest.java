/*
 * Covers the screens reached from the me tab: the subscription list with open and long-press
 * unsubscribe, and the message list with paging and its packet or information entries. It also
 * covers the information detail with subscribable related packets, and logout. openFromMe switches
 * to the tab, clicks an entry and builds the started activity from its intent, while loaded waits
 * for a list to reach a row count. Failing stub routes check that errors show a message and leave
 * the stored rows as they were.
 */
package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderix.supercalendar.util.PacketUtil;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class MeTest extends AppTestCase {

    /**
     * Idling after the tab switch lets the me fragment's views exist before the entry is clicked.
     * The started intent must name the given type before the activity is built from it.
     */
    private static <T extends Activity> T openFromMe(MainActivity main, int entry, Class<T> type) throws Exception {
        main.findViewById(R.id.bottomNav3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(entry).performClick();
        Intent intent = nextStarted(main);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView loaded(Activity activity, int id, final int count) throws Exception {
        // Waits for the adapter count, then idles so the ListView lays out rows that getChildAt
        // can return.
        final ListView list = (ListView) activity.findViewById(id);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void subscriptionsOpenDetailAndLongPressUnsubscribes() throws Exception {
        MainActivity main = loginAndOpenMain().get();
        PacketUtil.addPacket(app(), "3", "英超赛程");
        // Packet 3's subscribe request is awaited before packet 7 is added. Packet 3 stores two
        // events and packet 7 one.
        waitForRequest("/packet/subscribe", 0);
        PacketUtil.addPacket(app(), "7", "信用卡还款");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FindTest.rows("3") == 2 && FindTest.rows("7") == 1;
            }
        });
        SubscriptionActivity subs = openFromMe(main, R.id.setting_subscription, SubscriptionActivity.class);
        ListView list = loaded(subs, R.id.listView, 2);
        // Packet 7, added last, is listed first.
        assertEquals("信用卡还款", ((TextView) list.getChildAt(0).findViewById(R.id.row_item_title)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = nextStarted(subs);
        assertEquals("3", detail.getStringExtra("packetid"));
        // Item 1 is packet 3, and its detail is opened with fromAc "subscription".
        assertEquals("subscription", detail.getStringExtra("fromAc"));

        // A long press asks for confirmation. Confirming unsubscribes packet 3, drops its row from
        // the list and deletes only its events.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("3", waitForRequest("/packet/unsubscribe", 0).get(0).get("packetid"));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, FindTest.rows("3"));
        assertEquals(1, FindTest.rows("7"));
        subs.findViewById(R.id.back).performClick();
        // Back returns update_data true in the result intent.
        assertTrue(shadowOf(subs).getResultIntent().getBooleanExtra("update_data", false));
    }

    @Test
    public void messagesOpenPacketOrInformationWithSubscribableRelatedPackets() throws Exception {
        MainActivity main = loginAndOpenMain().get();
        MessageActivity msgs = openFromMe(main, R.id.setting_message, MessageActivity.class);
        ListView list = loaded(msgs, R.id.listView, 7);
        // The first message is a packet entry and opens PacketDetailActivity for packet 12. The
        // second is information and opens NewsDetailActivity.
        assertEquals("事件包", ((TextView) list.getChildAt(0).findViewById(R.id.row_item_label)).getText().toString());
        assertEquals("资讯", ((TextView) list.getChildAt(1).findViewById(R.id.row_item_label)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent packet = nextStarted(msgs);
        assertEquals(PacketDetailActivity.class.getName(), packet.getComponent().getClassName());
        assertEquals("12", packet.getStringExtra("packetid"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent info = nextStarted(msgs);
        assertEquals(NewsDetailActivity.class.getName(), info.getComponent().getClassName());

        NewsDetailActivity news = Robolectric.buildActivity(NewsDetailActivity.class, info).setup().get();
        // The information detail asks for informationid 1 and shows its title and two related
        // packets in a visible section.
        ListView related = loaded(news, R.id.relatedListview, 2);
        assertEquals("1", StubServer.recorded("/information/detail").get(0).get("informationid"));
        assertEquals("假期出行指南", ((TextView) news.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, news.findViewById(R.id.relatedLayout).getVisibility());
        // Subscribing the second related packet sends packetid 2 and stores two events; the row
        // then shows add_right.
        ImageView add = (ImageView) related.getChildAt(1).findViewById(R.id.find_item_add);
        add.performClick();
        assertEquals("2", waitForRequest("/packet/subscribe", 0).get(0).get("packetid"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FindTest.rows("2") == 2;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        add = (ImageView) related.getChildAt(1).findViewById(R.id.find_item_add);
        assertEquals(R.drawable.add_right, FindTest.iconOf(add));
        // A new detail opened while the detail route fails is checked against its progressBar and
        // the load-failure message.
        StubServer.fail("/information/detail");
        waitForFailureShown(Robolectric.buildActivity(NewsDetailActivity.class, info).setup().get(), R.id.progressBar, "加载失败");
    }

    @Test
    public void failedUnsubscribeKeepsTheRowAndAFailedListEndsLoading() throws Exception {
        MainActivity main = loginAndOpenMain().get();
        PacketUtil.addPacket(app(), "7", "信用卡还款");
        waitFor(() -> FindTest.rows("7") == 1);
        // The unsubscribe route fails before the subscription screen opens. Confirming the long
        // press then shows an error, and both the row and packet 7's event stay.
        StubServer.fail("/packet/unsubscribe");
        SubscriptionActivity subs = openFromMe(main, R.id.setting_subscription, SubscriptionActivity.class);
        ListView list = loaded(subs, R.id.listView, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, FindTest.rows("7"));
        // Then the list request itself fails on a newly opened subscription screen.
        StubServer.fail("/user/sublist");
        waitForFailureShown(openFromMe(main, R.id.setting_subscription, SubscriptionActivity.class), R.id.loading, "请求失败");
    }

    @Test
    public void messagesPageOnceAtTheEndAndAFailedPageEndsLoading() throws Exception {
        MessageActivity msgs = openFromMe(loginAndOpenMain().get(), R.id.setting_message, MessageActivity.class);
        ListView list = loaded(msgs, R.id.listView, 7);
        // Two end-of-list events bring just one extra page request. The pause lets any further
        // request appear before the count of two is checked.
        FindTest.scrollEnd(list, 2);
        waitForRequest("/user/messagelist", 1);
        Thread.sleep(300);
        waitFor(() -> msgs.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(2, StubServer.recorded("/user/messagelist").size());
        // With the route failing, one more end scroll sends a third request, and its failure is
        // shown on the loading view.
        StubServer.fail("/user/messagelist");
        FindTest.scrollEnd(list, 1);
        waitForFailureShown(msgs, R.id.loading, "请求失败");
        assertEquals(3, StubServer.recorded("/user/messagelist").size());
    }

    @Test
    public void logoutClearsSessionKeepsRegidsAndShowsLaunch() throws Exception {
        MainActivity main = loginAndOpenMain().get();
        // regids is written before logout to show that it is the one key that survives.
        app().getSharedPreferences("setting", 0).edit().putString("regids", "r-1").commit();
        main.findViewById(R.id.bottomNav3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.setting_logout).performClick();
        assertEquals(LaunchActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout leaves only regids in the setting preferences, and a new LaunchActivity has its
        // viewpager.
        assertEquals("{regids=r-1}", app().getSharedPreferences("setting", 0).getAll().toString());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(launch.findViewById(R.id.viewpager) != null);
    }
}
