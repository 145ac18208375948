/*
 * Sends a fire-and-forget tracking event: a fresh action code (md5 of the current time plus the
 * device hash), the event code, the user id and a URL-encoded description, or "start_app" when the
 * description is empty. CommonUtil.getURL builds the URL, and NetApi issues it with callbacks that
 * ignore both outcomes.
 */
package com.pelderix.supercalendar.util;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

public class KPIUtil {
    /**
     * One map shared by every call; sendStart clears it first so that keys from a previous event
     * never leak into the next URL.
     */
    private static ArrayMap<String, String> param = new ArrayMap<String, String>();
    public static String TAG = "KPIUtil";
    public static void sendStart(final Context context, String code, String desc) {
        Log.e(TAG, "-------------sendStart");

        param.clear();
        CommonUtil comUtil = new CommonUtil(context);
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        if (!desc.equals("")) {
            param.put("kpi_desc", URLEncoder.encode(desc));
        } else {
            param.put("kpi_desc", "start_app");
        }
        param.put("kpi_event_code", code);
        param.put("userid", UserUtil.getId(context));
        param.put("event", "start");
        String requestURL = comUtil.getURL("http://server.example:1336/tunnel/track?", param);
        Log.e(TAG, requestURL);


        NetApi.getInstance().jsonObjectRequest(context, requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {

            }

            @Override
            public void reqError(String error) {

            }
        });

    }


}
