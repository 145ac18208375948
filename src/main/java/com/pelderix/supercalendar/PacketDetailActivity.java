/*
 * Shows one packet's detail from the server, lets the user subscribe or unsubscribe, keeps the
 * local database in step, and reports a changed subscription to the caller. onCreate runs
 * initView, then initWebView, then requestDetail. The network callbacks only store response text
 * in result or addResult and post a message. The handler parses that text on its own looper and
 * calls initData or switch_btn. initData renders the packet and wires the add button, which calls
 * addEvent or cancelEvent depending on isSubscribe. The updated flag and position are what both
 * back paths hand back to the caller.
 */
package com.pelderix.supercalendar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.KPIUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketDetailActivity extends BaseActivity {

    /**
     * Message codes for myHandler: INITDATA follows a detail response stored in result,
     * SWITCH_BUTTON follows a subscribe or unsubscribe response stored in addResult.
     */
    private static final int INITDATA = 1 ;
    private static final int SWITCH_BUTTON = 2 ;
    private ImageView back;
    private TextView title;
    private TextView content;
    private ImageView cover;
    private ScrollView scroll;
    private DBManager dbManager;
    private LinearLayout loading;
    private CommonUtil comUtil;
    private RequestQueue mQueue;
    /**
     * Raw JSON text of the latest detail response; written in the network callback and parsed both
     * by the INITDATA case and again by initData.
     */
    private String result;
    /**
     * Raw JSON text of the latest subscribe or unsubscribe response, read by the SWITCH_BUTTON
     * case and by insertDB.
     */
    private String addResult;
    private ImageView addIv;
    public String TAG = "NewsDetailActivity";
    /**
     * Taken from the launching intent's extras, so the intent must carry extras containing
     * packetid.
     */
    private String packetid;
    /**
     * True when the subscription state differs from the one first loaded; switch_btn inverts it on
     * every successful toggle, so subscribing and then cancelling leaves it false again.
     */
    private boolean updated;
    private InputMethodManager manager;
    private ProgressBar progressBar;
    /**
     * Row index in the caller's list, returned as the update_data extra so the caller can remove
     * that row; stays 0 when the intent has no position extra.
     */
    private int position = 0 ;
    /**
     * Subscription state as last confirmed by the server; decides whether a tap on the add button
     * calls cancelEvent or addEvent.
     */
    boolean isSubscribe = false ;
    /**
     * Launch source, set from the fromAc extra only inside requestDetail's online branch; "push"
     * makes both back paths open LaunchActivity instead of returning a result.
     */
    String from = "";
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Query parameters; requestDetail fills the initial map, while addEvent and cancelEvent
     * replace it with a fresh map so detail parameters are not sent with them.
     */
    private ArrayMap<String, String> param = new ArrayMap<>();
    private MyHandler myHandler = new MyHandler(this) ;

    private WebView currentWebView ;

    /**
     * Holds the activity only through a WeakReference so queued messages do not keep it alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class MyHandler extends Handler {

        private final  WeakReference<PacketDetailActivity> mActivity;

        public MyHandler(PacketDetailActivity activity) {
            mActivity = new WeakReference<PacketDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PacketDetailActivity activity = mActivity.get();
            if (activity == null ){
                return;
            }

            switch (msg.what) {
                case INITDATA:
                    try {
                        // A non-200 status only shows a toast and leaves the progress bar visible,
                        // since only initData hides it; a parse failure is only logged.
                        JSONObject jsonres = new JSONObject(activity.result);
                        if(jsonres.getString("status").equals("200")){
                            activity.initData();
                        }else{
                            activity.comUtil.showToastShort("请求失败");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case SWITCH_BUTTON:
                    try {
                        JSONObject jsonres = new JSONObject(activity.addResult);
                        if(jsonres.getString("status").equals("200")){
                            // By the time this runs, the network callback has already changed the
                            // local database, whatever status the server returned.
                            activity.switch_btn();
                        }else{
                            activity.comUtil.showToastShort("请求失败");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_packet_detail);
        // Must precede initWebView and requestDetail, because it finds the WebView and progress
        // views and reads packetid that they use.
        initView();
        initWebView();
        mQueue = DingdingApplication.mQueue;
        requestDetail();
    }

    public void initView(){
        dbManager = DBManager.getInstance(getApplicationContext());
        comUtil = new CommonUtil(getApplicationContext());
        loading = (LinearLayout) findViewById(R.id.loading);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a push launch this opens LaunchActivity. Otherwise it returns result code
                // 1005 with the position only when updated is true, and also raises
                // MainActivity.isUpdated.
                if(from.equals("push")){
                    Intent i = new Intent(PacketDetailActivity.this,LaunchActivity.class);
                    startActivity(i);
                    finish();
                }else{
                    if(updated==true){
                        MainActivity.isUpdated = true ;
                        Intent i = new Intent();
                        i.putExtra("update_data",position);
                        setResult(1005,i);
                    }
                    finish();
                }
            }
        });
        title = (TextView) findViewById(R.id.title);
        content = (TextView) findViewById(R.id.content);
        cover = (ImageView) findViewById(R.id.cover);
        scroll = (ScrollView) findViewById(R.id.scroll);
        addIv = (ImageView) findViewById(R.id.addbtn);
        currentWebView = (WebView) findViewById(R.id.webview);

        Intent intent = getIntent();
        packetid = intent.getExtras().getString("packetid");
        if(intent.hasExtra("position")){
            position = intent.getExtras().getInt("position");
        }
    }

    private void initWebView() {
        WebSettings webSettings = currentWebView.getSettings();
        // JavaScript stays off, so the loaded HTML is shown as static markup.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadWithOverviewMode(true);
        // Automatic image loading is turned on only from KitKat upward; older versions keep it
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        // Network images stay blocked until initData has passed the HTML to the WebView, where the
        // block is lifted.
        webSettings.setBlockNetworkImage(true);
    }

    public void requestDetail(){
        // Offline, only a toast appears and the loading view is hidden; no request is sent and
        // from stays empty.
        if(!netUtil.isNetworkConnected()){
            comUtil.showNetExceptionToast();
            loading.setVisibility(View.GONE);
        }else{
            param.put("packetid",packetid);
            String title = getIntent().getStringExtra("title");
            System.out.println(title);
            // kpi_desc is the URL-encoded title extra, so the launching intent must supply title.
            param.put("kpi_desc", URLEncoder.encode(getIntent().getStringExtra("title")));
            // Maps the launch source to kpi_event_code: main 0, find 1, push 2, subscription 3,
            // msg 4, any other value 5, no fromAc extra 6. Only push also reports a start through
            // KPIUtil.
            if(getIntent().hasExtra("fromAc")){
                from = getIntent().getStringExtra("fromAc");
                if(from.equals("main")){
                    param.put("kpi_event_code","0");
                }else if(from.equals("find")){
                    param.put("kpi_event_code","1");
                }else if(from.equals("push")){
                    param.put("kpi_event_code","2");
                    KPIUtil.sendStart(PacketDetailActivity.this,"0",title+"::0::"+packetid);
                }else if(from.equals("subscription")){
                    param.put("kpi_event_code","3");
                }else if(from.equals("msg")){
                    param.put("kpi_event_code","4");
                }else{
                    param.put("kpi_event_code","5");
                }
            }else{
                param.put("kpi_event_code","6");
            }
            // client_action_code is the MD5 of the current millisecond time concatenated with the
            // phone number, so it differs per request.
            param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
            String requestURL = comUtil.getURL("http://calendar.example:1336/packet/detail?", param);
            Log.e("url--------------",requestURL);
            NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
                @Override
                public void reqSuccess(JSONObject response) {
                    result = response.toString();
                    myHandler.sendEmptyMessage(INITDATA);
                }

                @Override
                public void reqError(String error) {
                    // On failure only the progress bar is hidden; the scroll view and add button
                    // keep their layout state, as only initData shows them.
                    progressBar.setVisibility(View.GONE);
                    comUtil.showToast("加载失败");
                }
            });
        }
    }

    /**
     * Flips isSubscribe and its icon and inverts updated in both branches. Example: opened as
     * subscribed, a cancel makes isSubscribe false and updated true; a later subscribe brings them
     * back to true and false.
     */
    public void switch_btn(){
        if(isSubscribe == true){
            isSubscribe = false ;
            updated = (updated == true ? false : true);
            addIv.setImageDrawable(getResources().getDrawable(R.drawable.add_red));
        }else{
            updated = (updated == false ? true : false);
            isSubscribe = true ;
            addIv.setImageDrawable(getResources().getDrawable(R.drawable.add_right));
        }
    }

    public void initData(){
        try {
            progressBar.setVisibility(View.GONE);
            Log.e(TAG,"--------"+result);
            JSONObject res = new JSONObject(result).getJSONObject("content");
            // content.isSubscribe equal to "0" means not subscribed; any other value means
            // subscribed.
            if(res.get("isSubscribe").toString().equals("0")){
                isSubscribe = false;
                addIv.setImageDrawable(getResources().getDrawable(R.drawable.add_red));
            }else{
                isSubscribe = true;
                addIv.setImageDrawable(getResources().getDrawable(R.drawable.add_right));
            }
            scroll.setVisibility(View.VISIBLE);
            addIv.setVisibility(View.VISIBLE);
            // The listener is attached only here, so taps do nothing until a detail load succeeds.
            // isSubscribe changes only after the server answers, so quick repeated taps send the
            // same request again.
            addIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!netUtil.isNetworkConnected()) {
                        comUtil.showNetExceptionToast();
                    } else {
                        try {
                            if(isSubscribe == true){
                                cancelEvent();
                            }else{
                                addEvent();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
            });
            JSONObject obj = res.getJSONObject("packet");
            title.setText(obj.getString("title"));
            // The HTML is loaded with a null base URL, and only afterwards are network images
            // unblocked.
            currentWebView.loadDataWithBaseURL(null,obj.getString("content"), "text/html", "utf-8", null);
            currentWebView.getSettings().setBlockNetworkImage(false);
            imageLoader.displayImage(obj.getString("cover"),cover);
        }catch (Exception e){
            // Any missing key or parse error lands here with a toast; views updated before the
            // failure keep their new state.
            comUtil.showToast("加载失败");
            e.printStackTrace();
        }
    }

    public void addEvent(){
        // kpi_desc here comes from the title shown on screen, not from the intent extra.
        param = new ArrayMap<String, String>();
        param.put("packetid",packetid);
        param.put("kpi_desc", URLEncoder.encode(title.getText().toString()));
        param.put("kpi_event_code","1");
        // Only the subscribe request carries userid.
        param.put("userid", UserUtil.getId(getApplicationContext()));
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        String requestURL = comUtil.getURL("http://calendar.example:1336/packet/subscribe?", param);
        Log.e("url",requestURL);
        NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
                addResult = response.toString();
                // Local rows are inserted before the handler checks the status, so this runs for
                // any response the network layer reports as a success.
                insertDB() ;
                comUtil.showToastShort("订阅成功");
                myHandler.sendEmptyMessage(SWITCH_BUTTON);
            }

            @Override
            public void reqError(String error) {

            }
        });
    }

    public void cancelEvent(){
        param = new ArrayMap<String, String>();
        param.put("packetid",packetid);
        param.put("kpi_desc", URLEncoder.encode(title.getText().toString()));
        param.put("kpi_event_code","2A");
        param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        String requestURL = comUtil.getURL("http://calendar.example:1336/packet/unsubscribe?", param);
        Log.e("url",requestURL);
        NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
                addResult = response.toString();
                // The packet's local rows are deleted before the handler checks the status.
                dbManager.deletePackage(packetid);
                comUtil.showToast("取消订阅");
                myHandler.sendEmptyMessage(SWITCH_BUTTON);
            }

            @Override
            public void reqError(String error) {

            }
        });
    }

    /**
     * Turns content.eventlist of the subscribe response into Packet rows, all of type "1", and
     * stores them in one dbManager.add call after the loop, so a JSONException part-way stores
     * none.
     */
    private void insertDB(){
        try {
            JSONArray resArr = new JSONObject(addResult).getJSONObject("content").getJSONArray("eventlist");
            List<Packet> packets = new ArrayList<Packet>();
            for(int i=0;i<resArr.length();i++){
                JSONObject obj = resArr.getJSONObject(i);
                Packet packet = new Packet();
                // optString yields an empty string for a missing key, so absent fields become ""
                // rather than failing.
                packet.packetid = obj.optString("packetid");
                packet.userid = obj.optString("userid");
                packet.title = obj.optString("title");
                packet.content = obj.optString("content");
                packet.triggerTime = CommonUtil.getTriggerTime(obj.optString("dtstart"));
                packet.interval = obj.optString("interval");
                packet.count = obj.optString("count");
                packet.freq = obj.optString("freq");
                packet.bymonthday = obj.optString("bymonthday");
                packet.bymonth = obj.optString("bymonth");
                packet.until = obj.optString("until");
                packet.byhour = obj.optString("byhour");
                packet.wkst = obj.optString("wkst");
                packet.updatedAt = obj.optString("updatedAt");
                packet.dtstart_ts = obj.optString("dtstart_ts");
                packet.byweekno = obj.optString("byweekno");
                packet.dtstart = obj.optString("dtstart");
                packet.bysetpos = obj.optString("bysetpos");
                packet.byyearday = obj.optString("byyearday");
                packet.createdAt = obj.optString("createdAt");
                packet.byminute = obj.optString("byminute");
                packet.byweekday = obj.optString("byweekday");
                // buildRRule reads from the packet, so it must run after all recurrence fields
                // above are set.
                packet.rrule = CommonUtil.buildRRule(packet);
                packet.type = "1";
                // Splits dtstart by position: characters 0–7 give start_date, index 8 is skipped,
                // and 9 up to the last character exclusive give start_time; a 16-character value
                // yields 8 and 6 characters. dtstart needs at least 10 characters, or substring
                // throws an exception that the JSONException catch does not handle.
                packet.start_date = packet.dtstart.substring(0, 8) ;
                packet.start_time = packet.dtstart.substring(9, packet.dtstart.length()-1) ;
                packet.print();
                Log.e(TAG, "===========================getDateByRRule");
                packets.add(packet);
            }
            dbManager.add(packets);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendInfo(){

        param.clear();
        param.put("client_action_code",CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));
        param.put("kpi_event_code",0+"");
        param.put("userid",UserUtil.getId(getApplicationContext()));
        param.put("event","start");
        String requestURL = comUtil.getURL("http://calendar.example:1336/tunnel/track?",param);
        Log.e("save_user_event",requestURL);
        NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {

            }

            @Override
            public void reqError(String error) {

            }
        });
    }

    /**
     * Hardware back: a push launch opens LaunchActivity and consumes the key. Otherwise, when
     * updated is true, it sets result code 1004 with the position, then passes the key on to
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(from.equals("push")){
                Intent i = new Intent(PacketDetailActivity.this,LaunchActivity.class);
                startActivity(i);
                finish();
                return true;
            }else{
                if(updated == true){
                    MainActivity.isUpdated = true ;
                    Intent i = new Intent();
                    i.putExtra("update_data",position);
                    setResult(1004,i);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
