/*
 * Exercises the first screens: the guide pager with its dots, skip-login without an account, the
 * WX login path and its failures, and the back key on the launch and main screens. entryPage jumps
 * to the last guide page, where the skip and login views are clicked. The skip path saves the
 * session in the setting preferences, and a later LaunchActivity reads it to go straight to
 * MainActivity.
 */
package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.pelderix.supercalendar.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LaunchActivityTest extends AppTestCase {

    private static LaunchActivity entryPage() {
        // Scrolling without animation (false) makes the last page current at once.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        return activity;
    }

    private static KeyEvent back() {
        // Only the key-down event is built; dispatching it alone is enough for the reactions the
        // tests assert.
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void firstStartShowsGuidePagesWithDots() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.ll);
        // There are four guide pages and one dot per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertSame(app(), DingdingApplication.getInstance());
    }

    @Test
    public void skipLogsInWithoutAccountAndNextStartOpensMain() throws Exception {
        final LaunchActivity launch = entryPage();
        launch.findViewById(R.id.nologinTV).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return launch.isFinishing();
            }
        });
        // The user id the stub handed out must be saved as userid, along with a sid cookie of hex
        // digits and islogin set to "login".
        Map<String, String> login = StubServer.recorded("/login/nologin").get(0);
        SharedPreferences setting = app().getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertEquals(login.get("_userid"), setting.getString("userid", ""));
        assertTrue(setting.getString("cookie", "").matches("sid=[0-9a-f]+"));
        assertEquals("login", setting.getString("islogin", ""));
        assertEquals(MainActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
        // With the session saved, a fresh LaunchActivity finishes right away and starts
        // MainActivity.
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void skipWithoutNetworkShowsNetworkToast() {
        // With no active network, the toast is already shown without any waiting, and the screen
        // stays open.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LaunchActivity launch = entryPage();
        launch.findViewById(R.id.nologinTV).performClick();
        assertEquals(app().getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
        assertFalse(launch.isFinishing());
    }

    @Test
    public void skipWhenLoginFailsShowsNetworkToast() throws Exception {
        StubServer.fail("/login/nologin");
        LaunchActivity launch = entryPage();
        launch.findViewById(R.id.nologinTV).performClick();
        // The failure arrives asynchronously, so the test waits. showedToast matches any toast
        // shown, not just the latest.
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.network_exception)));
        assertFalse(launch.isFinishing());
    }

    @Test
    public void weChatLoginWithoutWeChatInstalled() {
        // With no WeChat app on the test device, the login click only shows a toast.
        entryPage().findViewById(R.id.login).performClick();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        // An entry activity started with an empty intent stays open.
        assertFalse(entry.isFinishing());
    }

    @Test
    public void weChatLoginFailuresGoBackToLaunchWithToast() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        // Any code will do here, because the token step fails and the entry activity finishes.
        resp.code = "c";
        final WXEntryActivity tokenFails = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        tokenFails.onResp(resp); // the sign-in provider cannot be reached here
        waitFor(() -> tokenFails.isFinishing());
        StubServer.fail("/login/weixin");
        final WXEntryActivity loginFails = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        // Login_WX is private and is called by reflection, so the failing /login/weixin answer is
        // reached without the token step. The failure shows a toast and returns to LaunchActivity.
        Method login = WXEntryActivity.class.getDeclaredMethod("Login_WX");
        login.setAccessible(true);
        login.invoke(loginFails);
        waitFor(() -> loginFails.isFinishing());
        assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
        assertEquals(LaunchActivity.class.getName(), nextStarted(loginFails).getComponent().getClassName());
    }

    @Test
    public void backExitsFromLaunchAndGoesHomeFromMain() throws Exception {
        LaunchActivity launch = entryPage();
        launch.dispatchKeyEvent(back());
        assertTrue(launch.isFinishing());
        // Back on the launch screen finishes it and kills the process, which ShadowProcess
        // records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        MainActivity main = loginAndOpenMain().get();
        // Back on the main screen starts the home intent and leaves the activity running.
        main.dispatchKeyEvent(back());
        Intent home = nextStarted(main);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
