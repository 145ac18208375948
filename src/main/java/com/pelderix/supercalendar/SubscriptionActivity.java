/*
 * Lists the user's subscribed packets, opens a packet's detail on tap and unsubscribes on long
 * press. requestList pages by sending skip equal to the current row count and limit 10. The
 * response text goes into result, and the handler's INITDATA case calls initData, which appends
 * rows to dataList and refreshes the adapter. A row removed here, or reported back by the detail
 * screen, is dropped from dataList and sets update_data and MainActivity.isUpdated. The back
 * button then returns update_data to the caller under result code 1005.
 */
package com.pelderix.supercalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelderix.supercalendar.adapter.SubscriptionAdapter;
import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.VolleyHandler;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionActivity extends BaseActivity {

    private static final int INITDATA = 1 ;
    private ImageView back;
    public String TAG = "SubscriptionActivity";
    private SubscriptionAdapter listAdapter;
    private ListView listView;
    private DBManager dbManager;
    /**
     * One map per packet with keys id, createdAt, content, title, cover and subtitle; the adapter
     * is built on this same list, so every change must be followed by notifyDataSetChanged.
     */
    public ArrayList<ArrayMap<String, String>> dataList = new ArrayList<>();
    private String result;
    private ProgressBar progressBar;
    private LinearLayout loading;
    private JSONArray resArr ;
    private ArrayMap<String, String> param = new ArrayMap<String, String>();
    /**
     * Page size for each list request; the offset sent with it is the number of rows already
     * loaded.
     */
    private int limit = 10 ;
    private InputMethodManager manager;
    /**
     * Set after any row removal, either here or from the detail screen's report; the back button
     * then adds it as a boolean extra.
     */
    private boolean update_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_subscription);
        // Any exception from initView, including one from requestList, is only logged, leaving the
        // screen partly set up.
        try {
            initView();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void initView() {
        dbManager = DBManager.getInstance(this);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,"----------------onClick");
                Intent intent = new Intent();
                if(update_data){
                    intent.putExtra("update_data",true);
                }
                setResult(1005,intent);
                finish();
            }
        });
        loading = (LinearLayout) findViewById(R.id.loading);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        // Returning true consumes the long press so it does not also trigger the item click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                System.out.println("position"+position);
                showDelDialog(position);
                return true;
            }
        });
        listAdapter = new SubscriptionAdapter(this, dataList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!netUtil.isNetworkConnected()){
                    comUtil.showNetExceptionToast();
                }else{
                    // The detail screen gets the row index as position and fromAc "subscription";
                    // request code 1005 routes its report to onActivityResult.
                    Intent i = new Intent(SubscriptionActivity.this,PacketDetailActivity.class);
                    i.putExtra("packetid",dataList.get(position).get("id"));
                    i.putExtra("position",position);
                    i.putExtra("fromAc","subscription");
                    i.putExtra("title",dataList.get(position).get("title"));
                    startActivityForResult(i,1005);
                }
            }
        });
        requestList();
    }

    /**
     * A non-200 status hides the loading view with a toast; a parse failure is only logged and
     * leaves the loading view shown.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INITDATA:
                    try {
                        JSONObject jsonres = new JSONObject(result);
                        if(jsonres.getString("status").equals("200")){
                            initData();
                        }else{
                            loading.setVisibility(View.GONE);
                            comUtil.showToastShort("请求失败");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private String actionCode = "";

    public void initData(){
        try{
            progressBar.setVisibility(View.GONE);
            Log.e(TAG,"result--------"+result);
            // Items without a packetid object are skipped. A missing key stops the loop: rows
            // added so far stay, but the adapter is not refreshed and the loading view stays
            // visible.
            resArr = new JSONObject(result).getJSONArray("content");
            for(int i=0;i<resArr.length();i++){
                JSONObject item = resArr.getJSONObject(i);
                if(item.has("packetid")){
                   JSONObject obj =  item.getJSONObject("packetid");
                   ArrayMap<String, String> map = new ArrayMap<String, String>();
                   map.put("id",obj.getString("id"));
                   map.put("createdAt",obj.getString("createdAt"));
                   map.put("content",obj.getString("content"));
                   map.put("title",obj.getString("title"));
                   map.put("cover",obj.getString("cover"));
                   map.put("subtitle",obj.getString("subtitle"));
                   dataList.add(map);
                }
            }
            loading.setVisibility(View.GONE);
            listAdapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void requestList(){
        if (!netUtil.isNetworkConnected()) {
            comUtil.showNetExceptionToast();
        }else{
            loading.setVisibility(View.VISIBLE);
            // skip is the current row count, so the first call asks for rows 0–9 and a second call
            // would start at 10.
            param.put("skip",dataList.size()+"");
            param.put("limit",limit+"");
            param.put("kpi_desc",""+"myevent");
            actionCode = CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum());
            param.put("client_action_code",actionCode);
            String requestURL = comUtil.getURL("http://calendar.example:1336/user/sublist?", param);
            Log.e("url",requestURL);
            NetApi.getInstance().jsonObjectRequest( SubscriptionActivity.this, requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {

                @Override
                public void reqSuccess(JSONObject response) {
                    result = response.toString();
                    myHandler.sendEmptyMessage(INITDATA);
                }

                @Override
                public void reqError(String error) {
                    loading.setVisibility(View.GONE);
                    comUtil.showToastShort("请求失败");
                }
            });
        }
    }

    /**
     * The confirm button unsubscribes only when the network is up and the list is not empty;
     * position is the index the long press reported.
     */
    private void showDelDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定删除吗？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(!netUtil.isNetworkConnected()){
                    comUtil.showNetExceptionToast();
                }else{
                    if(dataList.size()!=0){
                        DelEvent(position);
                    }
                }
            }
        });
        builder.show();
    }

    private void DelEvent(int position) {
        // A local map, separate from the param field that requestList fills.
        ArrayMap<String, String> param = new ArrayMap<String, String>();
        // The row is captured before the request and later removed as an object rather than by
        // index.
        final ArrayMap<String, String> item = dataList.get(position);
        final String packetid = item.get("id");
        param.put("packetid", packetid);
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        param.put("kpi_desc",URLEncoder.encode(dataList.get(position).get("title")));
        param.put("kpi_event_code","0A");
        String requestURL = comUtil.getURL("http://calendar.example:1336/packet/unsubscribe?", param);
        Log.e("DEL - URL",requestURL);
        NetApi.getInstance().jsonObjectRequest(SubscriptionActivity.this, requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {

            @Override
            public void reqSuccess(JSONObject response) {
                // Success deletes the packet's local rows, drops the list row and sets both update
                // flags; the response status is not checked here.
                dbManager.deletePackage(packetid);
                dataList.remove(item);
                listAdapter.notifyDataSetChanged();
                update_data = true;
                MainActivity.isUpdated = true;
                comUtil.showToastShort("删除成功");
            }

            @Override
            public void reqError(String error) {
                comUtil.showToastShort("请求失败");
            }
        });
    }


    @Override
    public void onStart(){
        super.onStart();
        Log.e(TAG,"---------------onStart");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1005 :
                try{
                    if(data!=null){
                        if(data.hasExtra("update_data")){
                            int pos = data.getExtras().getInt("update_data");
                            dataList.remove(pos);
                            listAdapter.notifyDataSetChanged();
                            update_data = true;
                            MainActivity.isUpdated = true;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }
}
