/*
 * Shows a pageable list of subscribable packets fetched from a remote service and lets the user
 * open or subscribe to them. Network callbacks store the raw response in a field and post a
 * message to myHandler, which parses it and updates dataList and listAdapter. Scrolling to the
 * bottom requests the next page, using the current list size as the skip offset. Subscribing
 * stores the returned event list as local Packet rows through DBManager and refreshes the calendar
 * via the hosting MainActivity, which onAttach must have set before any network check runs.
 */
package com.pelderix.supercalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelderix.supercalendar.adapter.FindItemAdapter;
import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.PacketUtil;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.android.volley.RequestQueue;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFragment extends Fragment{
    public String TAG = "FindFragment";
    private View rootView;
    /**
     * Last list response as JSON text, written by the request callback and read by initData
     * through the INITDATA message.
     */
    private String result;
    private RequestQueue mQueue;
    public ListView listView;
    public ArrayList<ArrayMap<String,String>> dataList = new ArrayList<>();
    public FindItemAdapter listAdapter;
    private LinearLayout loading;
    /**
     * Query parameters reused across list requests; addEvent and cancelEvent replace it with a
     * fresh map, so the next requestList starts from an empty map again.
     */
    private ArrayMap<String, String> param = new ArrayMap<>();
    /**
     * Page size: each list request asks for at most 10 packets after the current skip offset.
     */
    private int limit = 10;
    private JSONArray resArr;
    /**
     * Set from the adapter's 1003 message and read later by addEvent and cancelEvent, so those
     * methods act on whichever packet was chosen last.
     */
    public String addId = "",addTitle = "",issubscribed = "";
    public int position;
    private String addResult;
    private InputMethodManager manager;
    public DBManager dbManager;

    private ImageView back,imageView;
    private LinearLayout mainLayout;
    private CommonUtil comUtil;
    private ImageView search;
    private int clickPos = -1;
    private Boolean isFirst = true;
    private boolean isCreated;
    private MainActivity mainActivity;


    private ProgressBar progressBar;
    private PtrClassicFrameLayout mPtrFrame;

    /**
     * Message codes for myHandler; the adapter sends the literal 1003 for a subscribe tap, which
     * the handler matches directly.
     */
    public static final int INITDATA = 1,ADD_EVENT = 2,ADD_RESULT = 3,SWITCH_BUTTON = 4;


    /**
     * Moves parsing out of the network callbacks: each callback saves its text into result or
     * addResult and sends only a message code, and the handler reads that field when the message
     * runs.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case INITDATA:
                    try {
                        JSONObject obj = new JSONObject(result);
                        // Any status other than "200", including an error payload, shows a toast
                        // and leaves the list untouched.
                        if (obj.getString("status").equals("200")) {
                            initData();
                        } else {
                            comUtil.showToastShort("请求失败");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                // subscribe request sent by the list adapter
                case 1003:
                    Log.e("ADD_EVENT", "ADD_EVENT======");
                    if(!mainActivity.netUtil.isNetworkConnected()){
                        comUtil.showNetExceptionToast();
                    }else {
                        Bundle data = msg.getData();
                        addId = data.getString("id");
                        addTitle = data.getString("title");
                        issubscribed = data.getString("issubscribed");
                        position = data.getInt("position");

                        // Already-subscribed rows are ignored; otherwise PacketUtil.addPacket
                        // handles the subscription and the row is marked "1" at once, so the
                        // adapter redraws it as subscribed without waiting for a reply.
                        if(!issubscribed.equals("1")){
                            PacketUtil.addPacket(getActivity(), addId, addTitle);
                            dataList.get(position).put("issub", "1");
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case ADD_RESULT:
                    try{
                        JSONObject obj = new JSONObject(addResult);
                        // toString() makes a numeric 200 and a string "200" match in the same way.
                        if(obj.get("status").toString().equals("200")){
                            insertDB();
                        }else{
                            comUtil.showToastShort("订阅失败");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.e(TAG, "----------------------onCreateView");
        // The view is inflated and initialised only once per fragment instance and returned again
        // on later calls. Removing it from its old parent first is needed because a view that
        // still has a parent cannot be attached to a new container.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_find, null);
            initView(rootView);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
            parent.removeView(rootView);
        }
        return rootView;
    }
    /**
     * 初始化控件
     * @param view
     */
    public void initView(View view){
        // Lets updateList tell whether the views and adapter exist yet before it starts a request.
        isCreated = true;
        mQueue = DingdingApplication.mQueue;
        comUtil = new CommonUtil(getActivity());
        dbManager = DBManager.getInstance(getActivity());

        loading = (LinearLayout) view.findViewById(R.id.loading);
        progressBar = ((ProgressBar) view.findViewById(R.id.progressBar));



        listView = (ListView) view.findViewById(R.id.listView);
        listAdapter = new FindItemAdapter(getActivity(),dataList,myHandler);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!mainActivity.netUtil.isNetworkConnected()){
                    comUtil.showNetExceptionToast();
                }else {
                    // Stores the tapped position in clickItem and clickPos, and opens
                    // PacketDetailActivity with request code 1005, which onActivityResult handles.
                    clickItem = position;
                    Intent i1 = new Intent(getActivity(), PacketDetailActivity.class);
                    i1.putExtra("packetid", dataList.get(position).get("id"));
                    i1.putExtra("fromAc", "find");
                    i1.putExtra("position", position);
                    i1.putExtra("title", dataList.get(position).get("title"));
                    clickPos = position;
                    startActivityForResult(i1, 1005);
                    Log.e(TAG, "===================ON ITEM CLICK");
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean isLastRow = false;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A page is requested only once scrolling stops with the last row visible and no
                // request showing the loading bar, so the loading view doubles as the in-flight
                // guard.
                if (scrollState == SCROLL_STATE_IDLE && isLastRow && loading.getVisibility() != View.VISIBLE) {
                    if (scrollState == this.SCROLL_STATE_IDLE) {
                        requestList();
                        isLastRow = false;
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 items, 5 of them visible from index 15, 15+5 == 20 marks the
                // last row. An empty list never sets it.
                if (firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount > 0)
                    isLastRow = true;
                else
                    isLastRow = false;
            }
        });
        requestList();
    }
    /**
     * 初始化列表数据
     */
    public void initData(){
        try {
            progressBar.setVisibility(View.GONE);
            Log.e(TAG, "--------"+result);
            JSONObject res = new JSONObject(result).getJSONObject("content");
            String last_packetid = res.getString("last_packetid");
            // The server id is saved as "last_findid" only when it is numerically larger than the
            // stored value. A non-numeric value throws inside the try and ends in the "load
            // failed" toast.
            if(Integer.valueOf(last_packetid) > Integer.valueOf(UserUtil.getFindLast(getActivity()))){
                comUtil.setSharedPreferencesString("last_findid", last_packetid);
            }
            resArr = res.getJSONArray("packet_list");
            // Rows are appended, not replaced, so paging grows the list; a full reload relies on
            // updateList clearing it first.
            for(int i = 0;i<resArr.length();i++){
                JSONObject obj = resArr.getJSONObject(i);
                ArrayMap<String,String> map = new ArrayMap<>();
                map.put("id", obj.getString("id"));
                map.put("cover", obj.getString("cover"));
                map.put("title", obj.getString("title"));
                map.put("subtitle", obj.getString("subtitle"));
                map.put("content", obj.getString("content"));
                map.put("subscribe", obj.getString("subscribe"));
                // Only the presence of the "issub" key matters; its value is never read.
                if(obj.has("issub")){
                    map.put("issub", "1");
                }else{
                    map.put("issub", "0");
                }
                dataList.add(map);
            }
            listAdapter.notifyDataSetChanged();
            loading.setVisibility(View.GONE);
        }catch (Exception e){
            comUtil.showToast("加载失败");
            e.printStackTrace();
        }
    }
    /**
     * 从网络请求列表数据
     */
    public void requestList() {
        if(!mainActivity.netUtil.isNetworkConnected()){
            comUtil.showNetExceptionToast();
        }else{
            loading.setVisibility(View.VISIBLE);
            // The skip offset is the number of rows already loaded. Example: after two full pages,
            // skip=20 with limit=10 asks for items 20 to 29.
            param.put("skip",""+dataList.size());
            param.put("limit",""+limit);
            param.put("kpi_desc","packetlist");
            // A fresh action code per request: the MD5 of the current time in milliseconds
            // followed by the phone number.
            param.put("client_action_code",CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));
            param.put("kpi_event_code","0");
            String requestURL = comUtil.getURL("http://service.example:1336/packet/list?",param);
            Log.e("url",requestURL);
            NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
                @Override
                public void reqSuccess(JSONObject response) {
                    result = response.toString();
                    Log.e(TAG, "Volley result return:--------------" + result);
                    myHandler.sendEmptyMessage(INITDATA);
                }

                @Override
                public void reqError(String error) {
                    mainActivity.comUtil.showToast("未知错误");
                    // Hiding the loading bar on error lets the next scroll to the bottom retry the
                    // request.
                    loading.setVisibility(View.GONE);
                }
            });
        }
    }
    /**
     * 订阅事件
     */
    public void addEvent(){
        // Uses addId and addTitle as left by the handler's 1003 case, and the title is URL-encoded
        // before it goes into the query.
        param = new ArrayMap<>();
        param.put("packetid",addId);
        param.put("kpi_desc",URLEncoder.encode(addTitle));
        param.put("kpi_event_code","0");
        param.put("userid",UserUtil.getId(getActivity()));
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        String requestURL = comUtil.getURL("http://service.example:1336/packet/subscribe?", param);
        Log.e("url", requestURL);
        NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
                Log.e(TAG,"response========="+response.toString());
                addResult = response.toString();
                myHandler.sendEmptyMessage(ADD_RESULT);
            }

            @Override
            public void reqError(String error) {
                comUtil.showToastShort("订阅失败");
            }
        });
    }

    public void cancelEvent(){
        param = new ArrayMap<>();
        param.put("packetid",addId);
        param.put("kpi_desc",URLEncoder.encode(addTitle));
        param.put("kpi_event_code","2A");
        // The id is copied before the request so the local delete targets this packet even if
        // addId changes before the response arrives. Local rows are removed only on success, and
        // failures are silently ignored.
        final String packetid = addId;
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        String requestURL = comUtil.getURL("http://service.example:1336/packet/unsubscribe?", param);
        Log.e("url", requestURL);
        NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
                addResult = response.toString();
                dbManager.deletePackage(packetid);
                comUtil.showToast("取消订阅");
            }

            @Override
            public void reqError(String error) {

            }
        });
    }

    private void insertDB(){
        try {
            JSONObject obj = new JSONObject(addResult);
            JSONObject content = obj.getJSONObject("content");
            JSONArray arr = content.getJSONArray("eventlist");
            List<Packet> packets = new ArrayList<Packet>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj2 = arr.getJSONObject(i);
                Packet packet = new Packet();
                // optString returns an empty string for missing keys, so absent recurrence fields
                // become "" rather than throwing.
                packet.packetid = obj2.optString("packetid");
                packet.userid = obj2.optString("userid");
                packet.title = obj2.optString("title");
                packet.content = obj2.optString("content");
                packet.triggerTime = CommonUtil.getTriggerTime(obj2.optString("dtstart"));
                packet.interval = obj2.optString("interval");
                packet.count = obj2.optString("count");
                packet.freq = obj2.optString("freq");
                packet.bymonthday = obj2.optString("bymonthday");
                packet.bymonth = obj2.optString("bymonth");
                packet.until = obj2.optString("until");
                packet.byhour = obj2.optString("byhour");
                packet.wkst = obj2.optString("wkst");
                packet.updatedAt = obj2.optString("updatedAt");
                packet.dtstart_ts = obj2.optString("dtstart_ts");
                packet.byweekno = obj2.optString("byweekno");
                packet.dtstart = obj2.optString("dtstart");
                packet.bysetpos = obj2.optString("bysetpos");
                packet.byyearday = obj2.optString("byyearday");
                packet.createdAt = obj2.optString("createdAt");
                packet.byminute = obj2.optString("byminute");
                packet.byweekday = obj2.optString("byweekday");
                // Must run after every recurrence field above is set, since buildRRule reads them
                // from the packet.
                packet.rrule = CommonUtil.buildRRule(packet);
                packet.type = "1";
                // Splits dtstart by position. For a 16-character value, start_date takes
                // characters 0–7 and start_time takes characters 9–14, dropping the separator at
                // index 8 and the final character.
                packet.start_date = packet.dtstart.substring(0, 8);
                packet.start_time = packet.dtstart.substring(9, packet.dtstart.length() - 1);
                packets.add(packet);
            }
            // All packets from one response are handed to dbManager.add together, only after the
            // whole array has parsed.
            dbManager.add(packets);
            comUtil.showToast("订阅成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            // The calendar refresh runs in finally, so it happens even when parsing fails partway.
            mainActivity.calendarFragment.updateCalendarView();
        }
        Log.e(TAG,"------------------insert into db");
    }

    public void updateList(){
        if(!mainActivity.netUtil.isNetworkConnected()){
            comUtil.showNetExceptionToast();
        }else{
            // Clearing before requesting resets the skip offset to 0, so the reload starts from
            // the first page; without isCreated no request is sent, and the empty list stays until
            // the views exist.
            dataList.clear();
            listAdapter.notifyDataSetChanged();
            if(isCreated) requestList();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e(TAG, "isVisibleToUser---------------" + isVisibleToUser);
        if(isVisibleToUser && dataList.size() == 0) {
        }
    }
    private int clickItem = -1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "-------------------" + resultCode + "-----" + data);
        switch (requestCode){
            case 1005:
                clickItem = -1;
                // Reacts only to request 1005 and ignores resultCode. An update_data extra from
                // the detail screen makes MainActivity refresh every fragment.
                if(data!=null &&
                        data.hasExtra("update_data"))
                mainActivity.updateAllFragment();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "---------------onStart");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host is not a MainActivity, the exception is printed and mainActivity stays
            // null. Every network check and the calendar refresh go through it.
            mainActivity = ((MainActivity) activity);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
