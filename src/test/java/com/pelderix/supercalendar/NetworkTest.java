package com.pelderix.supercalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VolleyHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class NetworkTest extends AppTestCase {

    private static void expiredSession(String loginfrom) {
        app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("islogin", "login")
                .putString("isFirstStart", "no").putString("loginfrom", loginfrom).putString("cookie", "sid=bogus").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static boolean tracked(String key, String value) {
        for (Map<String, String> t : StubServer.recorded("/tunnel/track")) {
            if (value.equals(t.get(key)) && "1".equals(t.get("kpi_event_code")) && "start".equals(t.get("event"))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> retried() {
        for (Map<String, String> m : StubServer.recorded("/packet/list")) {
            if (!m.get("_userid").equals("")) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void expiredSessionLogsInAgainAndRetriesWithNewCookie() throws Exception {
        expiredSession("nologin");
        waitForRequest("/login/nologin", 0);
        waitFor(() -> retried() != null);
        assertEquals("sid=bogus", StubServer.recorded("/packet/list").get(0).get("_cookie"));
        assertTrue(retried().get("_cookie").matches("sid=[0-9a-f]+"));
        assertEquals(UserUtil.getId(app()), retried().get("_userid"));
    }

    @Test
    public void expiredWeChatSessionGoesBackToLaunch() throws Exception {
        expiredSession("weixin");
        waitFor(() -> ShadowToast.showedToast("权限过期，需重新登录"));
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(UserUtil.isLogin(app()));
    }

    @Test
    public void startsAreTrackedWithTheirKpiCodes() throws Exception {
        loginAndOpenMain();
        final String loginCode = StubServer.recorded("/login/nologin").get(0).get("client_action_code");
        waitFor(() -> tracked("client_action_code", loginCode) && tracked("kpi_desc", "start_app"));
    }

    @Test
    public void otherAnswersToastAndOnlyUnknownOnesReachTheCaller() throws Exception {
        new CommonUtil(app()).LoginIn();
        waitFor(() -> !UserUtil.getCookie(app()).equals(""));
        final List<String> results = new ArrayList<>();
        VolleyHandler.OnNetCallback<JSONObject> callback = new VolleyHandler.OnNetCallback<JSONObject>() {
            public void reqError(String error) {
                results.add(error);
            }

            public void reqSuccess(JSONObject result) {
                results.add("200");
            }
        };
        String subscribe = "http://api.example:1336/packet/subscribe?packetid=1";
        NetApi.getInstance().jsonObjectRequest(app(), subscribe, callback);
        waitFor(() -> results.size() == 1);
        NetApi.getInstance().jsonObjectRequest(app(), subscribe, callback);
        waitFor(() -> ShadowToast.showedToast("你已经添加过该事件包"));
        NetApi.getInstance().jsonObjectRequest(app(), "http://api.example:1336/packet/detail?packetid=0", callback);
        waitFor(() -> results.size() == 2);
        assertEquals("[200, 服务器未知错误]", results.toString());
        assertTrue(ShadowToast.showedToast("服务器未知错误"));
        NetApi.getInstance().jsonObjectRequest(app(), "http://server.example:1336/version", callback);
        waitFor(() -> results.size() == 3);
        assertEquals("[200, 服务器未知错误, 服务器未知错误]", results.toString());
    }
}
