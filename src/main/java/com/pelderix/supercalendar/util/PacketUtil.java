package com.pelderix.supercalendar.util;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.pelderix.supercalendar.MainActivity;
import com.pelderix.supercalendar.Packet;
import com.pelderix.supercalendar.db.DBManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PacketUtil {
    public static final String TAG = "PacketUtil";

    public static void addPacket(final Context context, String packetid, String title) {
        final DBManager dbManager = DBManager.getInstance(context);
        final CommonUtil comUtil = new CommonUtil(context);

        ArrayMap<String, String> param = new ArrayMap<String, String>();
        param.put("packetid", packetid);
        param.put("kpi_desc", URLEncoder.encode(title));
        param.put("kpi_event_code", "0");
        param.put("userid", UserUtil.getId(context));
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));  //随机码
        String requestURL = comUtil.getURL("http://server.example:1336/packet/subscribe?", param);
        Log.e("url", requestURL);
        // 订阅成功后插入数据库
        NetApi.getInstance().jsonObjectRequest(context, requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
                Log.e(TAG, "response=========" + response.toString());
                JSONObject obj;
                try {
                    JSONObject resJson = new JSONObject(response.toString());
                    if (resJson.get("status").toString().equals("200")) {
                        JSONArray arr = resJson.getJSONObject("content").getJSONArray("eventlist");
                        List<Packet> packets = new ArrayList<Packet>();
                        for (int i = 0; i < arr.length(); i++) {
                            obj = arr.getJSONObject(i);
                            Packet packet = new Packet();
                            packet.packetid = obj.opt("packetid").toString();
                            packet.userid = obj.opt("userid").toString();
                            packet.title = obj.opt("title").toString();
                            packet.content = obj.opt("content").toString();

                            packet.triggerTime = CommonUtil.getTriggerTime(obj.opt("dtstart").toString());

                            packet.interval=obj.opt("interval").toString();
                            packet.count=obj.opt("count").toString();
                            packet.freq=obj.opt("freq").toString();
                            packet.bymonthday=obj.opt("bymonthday").toString();
                            packet.bymonth=obj.opt("bymonth").toString();
                            packet.until=obj.opt("until").toString();
                            packet.byhour=obj.opt("byhour").toString();
                            packet.wkst=obj.opt("wkst").toString();
                            packet.updatedAt=obj.opt("updatedAt").toString();
                            packet.dtstart_ts=obj.opt("dtstart_ts").toString();
                            packet.byweekno=obj.opt("byweekno").toString();
                            packet.dtstart=obj.opt("dtstart").toString();
                            packet.bysetpos=obj.opt("bysetpos").toString();
                            packet.byyearday=obj.opt("byyearday").toString();
                            packet.createdAt=obj .opt("createdAt").toString();
                            packet.byminute=obj.opt("byminute").toString();
                            packet.byweekday=obj.opt("byweekday").toString();

                            packet.rrule = CommonUtil.buildRRule(packet);
                            packet.type = "1";
                            packet.start_date = packet.dtstart.substring(0,8);
                            packet.start_time = packet.dtstart.substring(9, packet.dtstart.length() - 1);

                            packets.add(packet);
                        }
                        dbManager.add(packets);
                        MainActivity.isUpdated = true;
                        comUtil.showToast("订阅成功");

                    } else {
                        comUtil.showToastShort("订阅失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    comUtil.showToastShort("订阅失败");
                }
            }

            @Override
            public void reqError(String error) {
            }
        });
    }
}
