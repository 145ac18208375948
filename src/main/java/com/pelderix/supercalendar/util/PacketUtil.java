/*
 * Subscribes the user to a packet on the server and, on success, stores the packet's returned
 * events locally. addPacket builds the subscribe URL with CommonUtil.getURL and sends it through
 * NetApi. The success callback maps each eventlist entry to a Packet and derives its RRULE with
 * CommonUtil.buildRRule. It then inserts the whole list through DBManager, sets
 * MainActivity.isUpdated and shows a toast.
 */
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
        // The title is URL-encoded because getURL appends values unchanged.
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
                    // Any status other than "200" shows the failure toast and stores nothing.
                    if (resJson.get("status").toString().equals("200")) {
                        JSONArray arr = resJson.getJSONObject("content").getJSONArray("eventlist");
                        List<Packet> packets = new ArrayList<Packet>();
                        for (int i = 0; i < arr.length(); i++) {
                            obj = arr.getJSONObject(i);
                            Packet packet = new Packet();
                            // optString returns "" for absent keys, so every field buildRRule
                            // checks is non-null.
                            packet.packetid = obj.optString("packetid");
                            packet.userid = obj.optString("userid");
                            packet.title = obj.optString("title");
                            packet.content = obj.optString("content");

                            // From a dtstart such as "20151213T083000Z", this stores "T083000".
                            packet.triggerTime = CommonUtil.getTriggerTime(obj.optString("dtstart"));

                            packet.interval=obj.optString("interval");
                            packet.count=obj.optString("count");
                            packet.freq=obj.optString("freq");
                            packet.bymonthday=obj.optString("bymonthday");
                            packet.bymonth=obj.optString("bymonth");
                            packet.until=obj.optString("until");
                            packet.byhour=obj.optString("byhour");
                            packet.wkst=obj.optString("wkst");
                            packet.updatedAt=obj.optString("updatedAt");
                            packet.dtstart_ts=obj.optString("dtstart_ts");
                            packet.byweekno=obj.optString("byweekno");
                            packet.dtstart=obj.optString("dtstart");
                            packet.bysetpos=obj.optString("bysetpos");
                            packet.byyearday=obj.optString("byyearday");
                            packet.createdAt=obj.optString("createdAt");
                            packet.byminute=obj.optString("byminute");
                            packet.byweekday=obj.optString("byweekday");

                            packet.rrule = CommonUtil.buildRRule(packet);
                            packet.type = "1";
                            // For the same example, start_date is "20151213" and start_time is
                            // "083000", since start_time skips the 'T' at index 8 and drops the
                            // final character.
                            packet.start_date = packet.dtstart.substring(0,8);
                            packet.start_time = packet.dtstart.substring(9, packet.dtstart.length() - 1);

                            packets.add(packet);
                        }
                        // Rows are inserted only after the whole array has been parsed. An
                        // exception on any entry, such as a dtstart shorter than nine characters,
                        // jumps to the catch, so nothing is inserted and the failure toast shows.
                        // The flag is set only after the insert.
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

            // Network errors are ignored, with no toast and no retry.
            @Override
            public void reqError(String error) {
            }
        });
    }
}
