/*
 * Shows a paged list of messages, each either a packet or a news item, and opens the matching
 * detail screen when a row is tapped. requestList sends a page request whose skip is the number of
 * rows already held. The network callback stores the raw response in result and posts INITDATA to
 * myHandler. On the main thread, initData parses that response, appends rows to dataList for the
 * adapter and keeps the server's time for the next request. Changes reported by a detail screen,
 * or made by a deletion, set update_data, which the back button hands to the caller as a result
 * extra.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelderix.supercalendar.adapter.MessageAdapter;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.VolleyHandler;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity{
	public String TAG = "SubscriptionActivity";
	private JSONArray resArr;
	/**
	 * Rows shown by the adapter. Each map holds id, createdAt, content, title, cover, subtitle and
	 * message, where message "0" marks a packet and "1" a news item; its size also serves as the
	 * skip offset for the next page.
	 */
	public ArrayList<ArrayMap<String, String>> dataList = new ArrayList<>();
	private MessageAdapter listAdapter;
	private ImageView back;
	private ListView listView;
	private InputMethodManager manager;
	private LinearLayout loading;
	private ProgressBar progressBar;
	/**
	 * Raw response text passed from the network callback to myHandler; each new response
	 * overwrites it.
	 */
	private String result;
	/**
	 * Set after a deletion or when packet detail reports a change; read only by the back button.
	 */
	private boolean update_data;
	private ArrayMap<String, String> param = new ArrayMap<String, String>();
	private int limit = 10;
	private String actionCode = "";
	/**
	 * Server time returned with the last page and sent as the time parameter of the next request;
	 * the first request sends "0".
	 */
	private String timeParam = "0";

	private static final int INITDATA = 1;
	/**
	 * Created with the activity on the main thread, so initData's view updates run there even
	 * though the response arrives in a callback.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {  
			switch (msg.what) {  		
			case INITDATA: 
				try {
					// Any status other than "200" shows a failure toast and adds no rows; parse
					// errors are printed and ignored.
					if(new JSONObject(result).getString("status").equals("200")){
						initData();
					}else{
						comUtil.showToastShort("请求失败");
					}
				} catch (Exception e) {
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
		setContentView(R.layout.activity_message);
		try {
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initView(){
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.e(TAG, "----------------onClick");
				Intent i = new Intent();
				// The extra is added only when something changed, so the caller can test for its
				// presence.
				if(update_data){
					i.putExtra("update_data", true);
				}
				// Uses the same number, 1005, as the request code for opening packet detail.
				setResult(1005,i);
				finish();
			}
		});
		
		loading = (LinearLayout)findViewById(R.id.loading);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		listView = (ListView)findViewById(R.id.listView);
		listAdapter = new MessageAdapter(this,dataList);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!netUtil.isNetworkConnected()){
					comUtil.showNetExceptionToast();
				}else{
					ArrayMap<String, String> map = dataList.get(position);
					// Packet rows ("0") are opened for a result so that changes come back through
					// onActivityResult; news rows ("1") are opened without one.
					if(map.get("message").equals("0")){
						Intent i = new Intent(MessageActivity.this, PacketDetailActivity.class);
						i.putExtra("packetid", map.get("id"));
						i.putExtra("position", position);
						i.putExtra("fromAc", "msg");
						i.putExtra("title", map.get("title"));
						startActivityForResult(i, 1005);
					}else if(map.get("message").equals("1")){
						Intent i = new Intent(MessageActivity.this, NewsDetailActivity.class);
						i.putExtra("newsid", map.get("id"));
						i.putExtra("title", map.get("title"));
						i.putExtra("fromAc", "msg");
						startActivity(i);
					}
					
				}
			}
		});
	
		// load the next page once scrolling stops at the last row, unless a page is still loading
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Set by onScroll whenever the last adapter row is on screen; an idle scroll state
			// then triggers the next page.
			boolean isLastRow = false;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A visible loading view means a request is still pending, which prevents a second
				// request for the same skip offset.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isLastRow && loading.getVisibility() != View.VISIBLE) {
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						requestList();
						isLastRow = false;
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, first visible 5 plus 5 visible equals 10 total, so the last row is
				// showing; totalItemCount > 0 keeps an empty list from counting as the end.
				if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
					isLastRow = true;
				}else{
					isLastRow = false;
				}
			}
		});
		
		// The first page is requested as soon as the views are wired.
		requestList();
	}

	public void initData(){
		try {
			progressBar.setVisibility(View.GONE);
			Log.e(TAG, "--------"+result);
			JSONObject jsonObject = new JSONObject(result).getJSONObject("content");
			resArr = jsonObject.getJSONArray("messagelist");
			// Must be stored before the next requestList, which sends it as time.
			timeParam = jsonObject.getString("time");
			for(int i=0;i<resArr.length();i++){
				JSONObject item = resArr.getJSONObject(i);
				// Items carrying neither packetid nor informationid are skipped and add no row.
				if(item.has("packetid")){
					JSONObject obj = item.getJSONObject("packetid");
					ArrayMap<String, String> map = new ArrayMap<String, String>();
					map.put("id", obj.getString("id"));
					map.put("createdAt", obj.getString("createdAt"));
					map.put("content", obj.getString("content"));
					map.put("title", obj.getString("title"));
					map.put("cover", obj.getString("cover"));
					map.put("subtitle", obj.getString("subtitle"));
					map.put("message", "0");
					dataList.add(map);
				}else if(item.has("informationid")){
					JSONObject obj = item.getJSONObject("informationid");
					ArrayMap<String, String> map = new ArrayMap<String, String>();
					map.put("id", obj.getString("id"));
					map.put("createdAt", obj.getString("createdAt"));
					map.put("content", obj.getString("content"));
					map.put("title", obj.getString("title"));
					map.put("cover", obj.getString("cover"));
					map.put("subtitle", obj.getString("subtitle"));
					map.put("message", "1");
					dataList.add(map);
				}
			}
			loading.setVisibility(View.GONE);
			listAdapter.notifyDataSetChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestList(){
		if(!netUtil.isNetworkConnected()){
			comUtil.showNetExceptionToast();
		}else{
			loading.setVisibility(View.VISIBLE);
			// With limit 10 and 20 rows already held, this asks for rows 20 to 29.
			param.put("skip", dataList.size()+"");
			param.put("limit", limit+"");
			param.put("kpi_desc", "message");
			param.put("time", timeParam);
			// Hash of the current milliseconds joined with the phone number, so it differs on each
			// request.
			actionCode = CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum());
			param.put("client_action_code", actionCode);
			// param is reused across calls, but every key is overwritten each time, so no stale
			// values remain.
			String requestURL = comUtil.getURL("http://api.example:1336/user/messagelist?", param);
			Log.e("url", requestURL);
			NetApi.getInstance().jsonObjectRequest(this, requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
				@Override
				public void reqSuccess(JSONObject response) {
					result = response.toString();
					// The callback only stores the text and posts a message; parsing is left to
					// myHandler.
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
	 * Asks for confirmation, sends the unsubscribe request, removes the row without waiting for
	 * the response and sets update_data so the caller learns of it on exit.
	 */
	private void showDelDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定删除吗？");
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dataList.size()!=0){
					// Must run before the row is removed, because DelEvent reads the id and title
					// by position.
					DelEvent(position);
					dataList.remove(position);
					listAdapter.notifyDataSetChanged();
					update_data = true;
					comUtil.showToastShort("删除成功");
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Sends an unsubscribe request for the packet at position, with its title URL-encoded as
	 * kpi_desc; the response and errors are both ignored.
	 */
	private void DelEvent(int position){
		ArrayMap<String, String> param = new ArrayMap<String, String>();
		param.put("packetid", dataList.get(position).get("id"));
		param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));
		param.put("kpi_desc", URLEncoder.encode(dataList.get(position).get("title")));
		param.put("kpi_event_code", "0A");
		String requestURL = comUtil.getURL("http://api.example:1336/packet/unsubscribe?", param);
		Log.e("DEL - URL", requestURL);
		NetApi.getInstance().jsonObjectRequest(this, requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
			@Override
			public void reqSuccess(JSONObject response) {
			}
			@Override
			public void reqError(String error) {
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "---------------onStart");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1005:
			try {
				// Packet detail reports a change through the update_data extra. It is recorded
				// locally for the back button and also in MainActivity.isUpdated.
				if(data != null && data.hasExtra("update_data")){
					update_data = true;
					MainActivity.isUpdated = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default : 
			break;
		}
	}

}
