/*
 * Shows one news article. requestDetail fetches it, tagging the request with an event code chosen
 * from the fromAc extra; the callback stores the response in result and posts INITDATA to
 * MyHandler, whose initData fills the title, cover and WebView. initData then calls
 * requestRelatedPacket, which fetches the packets linked through related_packetid and lists them.
 * The list adapter is given the handler, and message 1003 subscribes a listed packet through
 * PacketUtil. When fromAc was "push", leaving the screen starts LaunchActivity.
 */
package com.pelderix.supercalendar;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelderix.supercalendar.adapter.FindItemAdapter;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.KPIUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.PacketUtil;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity{
	public String TAG = "NewsDetailActivity";
	public String addResult;
	private ImageView back;
	private LinearLayout loading;
	private TextView title;
	private TextView content;
	private ImageView cover;
	private ScrollView scroll;
	private ProgressBar progressBar;
	private WebView currentWebView;
    private ListView relatedListview;
    private LinearLayout relatedLayout;
    public FindItemAdapter relatedListAdapter;

	/**
	 * Created in initView, so it is null until initView has run.
	 */
	private CommonUtil comUtil;
	public String result;
	public String newsid;
	private InputMethodManager manager;
	
	private static final int INITDATA = 1;
	private static final int SWITCH_BUTTON = 2;
	
	/**
	 * Prepended to the article HTML before it is loaded into the WebView.
	 */
	private String cssStr = "";
	boolean isSubscribe = false;
	/**
	 * Set from the fromAc extra in requestDetail and left empty when that extra is absent; both
	 * back paths compare it to "push".
	 */
	String from = "";
	
	/**
	 * Filled by initData; requestRelatedPacket returns at once while it is null or empty.
	 */
	String related_packetid = "";

	private RequestQueue mQueue;

	ImageLoader imageLoader = ImageLoader.getInstance();
	public ArrayList<ArrayMap<String, String>> relatedList = new ArrayList<>();
	
	/**
	 * Shared by requestDetail and requestRelatedPacket; each clears it first so keys from one
	 * request do not carry into the other.
	 */
	private ArrayMap<String, String> param = new ArrayMap<String, String>();

	private MyHandler myHandler = new MyHandler(this);
	
	/**
	 * Keeps the activity only through a WeakReference, so a pending message does not keep a
	 * finished activity reachable.
	 */
	private static class MyHandler extends Handler {
	       private final WeakReference<NewsDetailActivity> mActivity; 
	        public MyHandler(NewsDetailActivity activity) {
	        mActivity = new WeakReference<NewsDetailActivity>(activity);
	    }       
	        @Override
	    public void handleMessage(Message msg) {  
            NewsDetailActivity activity = mActivity.get();
			switch (msg.what) {  		
			case INITDATA: 
				try {
					// Any status other than "200" shows a failure toast; parse errors are printed
					// and ignored.
					if(new JSONObject(activity.result).getString("status").equals("200")){
						activity.initData();
					}else{
						activity.comUtil.showToastShort("请求失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// The message data bundle carries id, title, position and issubscribed for a related
			// packet.
			case 1003:
				Log.e("ADD_EVENT", "ADD_EVENT======");
				if(!activity.netUtil.isNetworkConnected()){
					activity.comUtil.showNetExceptionToast();
				}else{
					Bundle data = msg.getData();
					// Only packets not yet subscribed ("0") are added; other values do nothing.
					if(data.getString("issubscribed").equals("0")){
						PacketUtil.addPacket(activity,data.getString("id"), data.getString("title"));
						// Setting issub to "1" and notifying the adapter updates that row without
						// a reload.
						activity.relatedList.get(data.getInt("position")).put("issub", "1");
						activity.relatedListAdapter.notifyDataSetChanged();

						MainActivity.isUpdated = true;
					}
				}
				break;
			}
		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG,"------------------onCreate");
		try {
			SysApplication.getInstance().addActivity(this);
			setContentView(R.layout.activity_news_detail);
			
			// initView must run first, because initWebView and requestDetail use the views and
			// newsid it sets.
			initView();
			initWebView();
			mQueue = DingdingApplication.mQueue;
			requestDetail();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initView(){
		comUtil = new CommonUtil(getApplicationContext());
		
		loading = (LinearLayout)findViewById(R.id.loading);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// opened from a push: go back to the launcher screen
				if(!getIntent().hasExtra("from") && from.equals("push")){
					Intent i = new Intent(NewsDetailActivity.this, LaunchActivity.class);
					startActivity(i);
				}
				finish();
			}
		});
		title = (TextView)findViewById(R.id.title);
		content = (TextView)findViewById(R.id.content);
		cover = (ImageView)findViewById(R.id.cover);
		scroll = (ScrollView)findViewById(R.id.scroll);
		currentWebView = (WebView)findViewById(R.id.webview);
		relatedListview = (ListView)findViewById(R.id.relatedListview);
		relatedLayout = (LinearLayout)findViewById(R.id.relatedLayout);
		
		// The screen requires a newsid extra; without one this line throws, and onCreate's catch
		// skips the rest of the setup.
		newsid = getIntent().getExtras().get("newsid").toString();

		// The adapter receives myHandler so that it can post message 1003 for a row.
		relatedListAdapter = new FindItemAdapter(this, relatedList,myHandler);
		relatedListview.setAdapter(relatedListAdapter);
	}
	
	private void initWebView(){
		WebSettings webSettings = currentWebView.getSettings();  
	    webSettings.setJavaScriptEnabled(false);
	    webSettings.setDefaultTextEncodingName("UTF-8");
	    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	    webSettings.setLoadWithOverviewMode(true);
	    // Images load automatically from KITKAT on; on older versions they do not.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){    
	        webSettings.setLoadsImagesAutomatically(true);    
	    }else{    
	        webSettings.setLoadsImagesAutomatically(false); 
	    }
	    // Network images stay blocked while the page first loads; initData lifts the block after
	    // handing the HTML to the WebView, so images are fetched only then.
	    webSettings.setBlockNetworkImage(true);
	}

	public void requestDetail(){
		if(!netUtil.isNetworkConnected()){
			comUtil.showNetExceptionToast();
			loading.setVisibility(View.GONE);
		}else{
			param.clear();
			param.put("informationid", newsid);
			String titleStr = getIntent().getStringExtra("title");
			System.out.println(titleStr);
			param.put("kpi_desc", URLEncoder.encode(getIntent().getStringExtra("title")) );
			// For example, fromAc "msg" sends code "4", an unknown fromAc sends "5" and a missing
			// fromAc sends "6".
			if(getIntent().hasExtra("fromAc")){
				from = getIntent().getStringExtra("fromAc");
				if(from.equals("main")){
					param.put("kpi_event_code","0");
				}else if(from.equals("find")){
					param.put("kpi_event_code","1");
				}else if(from.equals("push")){
					param.put("kpi_event_code","2");
					// A push open also sends a KPI start event whose description joins the title,
					// "1" and newsid with "::".
					KPIUtil.sendStart(this , "0", titleStr+"::1::"+newsid);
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
			param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));
			String requestURL = comUtil.getURL("http://api.example:1336/information/detail?", param);
			Log.e("url--------------", requestURL);
			NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
				@Override
				public void reqSuccess(JSONObject response) {
					result = response.toString();
					// The callback only stores the text; parsing happens in MyHandler.
					myHandler.sendEmptyMessage(INITDATA);
				}
				@Override
				public void reqError(String error) {
					// On failure the progress bar is hidden but the content stays hidden, since
					// only initData makes the scroll view visible.
					progressBar.setVisibility(View.GONE);
					comUtil.showToast("加载失败");
				}
			});
		}
	}
	
	public void requestRelatedPacket(){
		if(related_packetid == null || related_packetid.equals("")) return;
		param.clear();
		param.put("kpi_desc", "related_packet");
		param.put("related_packetid", related_packetid);
		param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));
		String requestURL = comUtil.getURL("http://api.example:1336/packet/list?", param);
		Log.e("url--------------", requestURL);
		NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
			@Override
			public void reqSuccess(JSONObject response) {
				// The response is parsed straight from the callback, with no trip through the
				// handler; errors are ignored and the related section stays hidden.
				initRelatedList(response.toString());
			}
			@Override
			public void reqError(String error) {
			}
		});
	}
	
	public void initRelatedList(String relatedResult){
		try {
			Log.e(TAG, "--------"+relatedResult);
			JSONArray resArr = new JSONObject(relatedResult).getJSONObject("content").getJSONArray("packet_list");
			for(int i=0;i<resArr.length();i++){
				JSONObject obj = resArr.getJSONObject(i);
				ArrayMap<String, String> map = new ArrayMap<String, String>();
				map.put("id", obj.getString("id"));
				map.put("cover", obj.getString("cover"));
				map.put("title", obj.getString("title"));
				map.put("subtitle", obj.getString("subtitle"));
				map.put("content",obj.getString("content"));
				map.put("subscribe", obj.getString("subscribe"));
				// Only the presence of issub is checked, not its value; any present value becomes
				// "1".
				if(obj.has("issub")){
					map.put("issub", "1");
				}else{
					map.put("issub", "0");
				}
				// Rows are appended, so a second call adds to the rows already listed.
				relatedList.add(map);
			}
			
			relatedListAdapter.notifyDataSetChanged();
			// The related section is shown only after the whole list parses; on a parse error it
			// stays hidden.
			relatedLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			comUtil.showToast("加载失败");
			e.printStackTrace();
		}
	}
	
	public void initData(){
		try {
			progressBar.setVisibility(View.GONE);
			Log.e(TAG, "--------"+result);
			JSONObject res = new JSONObject(result).getJSONObject("content");
			scroll.setVisibility(View.VISIBLE);
			JSONObject obj = res.getJSONObject("information");
			title.setText(obj.getString("title"));
			// Must be read before requestRelatedPacket runs, which returns at once while this is
			// empty.
			related_packetid = obj.getString("related_packetid");

			// With a null base URL, the HTML is rendered as data with no page address.
			currentWebView.loadDataWithBaseURL(null, cssStr+obj.getString("content"), "text/html", "utf-8", null);
			
			imageLoader.displayImage(obj.getString("cover"),cover);
	        currentWebView.getSettings().setBlockNetworkImage(false);
	        // Runs only after the article has been parsed; any earlier exception skips it.
	        requestRelatedPacket();
		} catch (Exception e) {
			comUtil.showToast("加载失败");
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the key-down of the back key is handled here; every other key goes to the default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
   		 	if(from.equals("push")){
   		 		Intent i = new Intent(NewsDetailActivity.this, LaunchActivity.class);
   		 		startActivity(i);
   		 		finish();
   		 		return true;
   		 	}else{
   		 		return super.onKeyDown(keyCode, event);
   		 	}
    	} else {
        	return super.onKeyDown(keyCode, event);
    	}
    }
}
