/*
 * Sends one heartbeat report to the tracking endpoint each time the service is started, which
 * PushCoreService.sendPingRepeat arranges every fifteen minutes. The report uses the same
 * parameter set as reminder tracking, with event aping and event code 0, and its result is
 * ignored.
 */
package com.pelderix.supercalendar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.util.ArrayMap;

import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VolleyHandler;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * @description: 心跳包
 */
public class PingService extends Service {
    private ArrayMap<String, String> param = new ArrayMap<String, String>();

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // param is a field reused across starts, so it is emptied first to leave only this
        // heartbeat's values.
        param.clear();
        CommonUtil comUtil = new CommonUtil(getApplicationContext());
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        // kpi_desc is the URL-encoded text "0,<current millis>,<phone type>".
        param.put("kpi_desc", URLEncoder.encode("0" + "," + System.currentTimeMillis() + "," + CommonUtil.getphone_type()));
        param.put("kpi_event_code", "0");
        param.put("userid", UserUtil.getId(getApplicationContext()));
        param.put("event", "aping");
        String dataurl = comUtil.getURL("http://tracking.example:1336/tunnel/track?", param);
        NetApi.getInstance().jsonObjectRequest(getApplicationContext(), dataurl, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {

            }

            @Override
            public void reqError(String error) {

            }
        });
        // Keeps Service's default restart behaviour; nothing here stops the service.
        return super.onStartCommand(intent, flags, startId);
    }
}
