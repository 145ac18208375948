/*
 * Shows a paged list of packets from the server, lets the user subscribe from a row, and saves the
 * subscribed events in the local database. requestList asks for the next page and stores the reply
 * in result. It then posts INITDATA to myHandler, which checks the status and lets initData append
 * rows to dataList. A subscribe action arrives on myHandler as message 1003, marks the row at once
 * and calls addEvent, whose reply returns through ADD_RESULT to insertDB. The fields result,
 * addResult, addId, addTitle and position carry state between these steps, so each handler reads
 * whatever the latest request stored.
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

public class FindFragment2 extends Fragment{
	
	public  String TAG="FindFragment";
	private View rootView;
	private LinearLayout mainLayout;
	private CommonUtil comUtil;
	private ListView listView;
	private LinearLayout loading;
	private ProgressBar progressBar;
	private ImageView imageView;
	private MainActivity mainActivity;
	private InputMethodManager manager;

	/**
	 * Rows shown by listAdapter, one map per packet with keys id, cover, title, subtitle, content,
	 * subscribe and issub; its size is also the skip offset of the next page, so clearing it
	 * restarts paging from zero.
	 */
	public  ArrayList<ArrayMap<String, String>> dataList=new ArrayList<ArrayMap<String, String>>();
	/**
	 * Reused by every list request; each call overwrites the same keys, so only current values are
	 * sent.
	 */
	private ArrayMap<String,String> param=new ArrayMap<String,String>();
	public  FindItemAdapter listAdapter;
	/**
	 * Raw JSON of the latest list reply, written in the network callback and parsed later by
	 * myHandler and initData.
	 */
	private String result;
	/**
	 * Raw JSON of the latest subscribe or unsubscribe reply, parsed by the ADD_RESULT case and by
	 * insertDB.
	 */
	private String addResult;
	private ImageView back;
	private ImageView search;
	public DBManager dbManager;
	private RequestQueue mQueue; 
	private JSONArray resArr;
	private PtrClassicFrameLayout mPtrFrame;
	
	/**
	 * Set once initView has run; updateList only requests data after that, because requestList
	 * needs the utilities and adapter initView creates.
	 */
	private boolean isCreated;

	private int limit=10;
	public static final int INITDATA=1;
	public static final int ADD_EVENT=2;
	public static final int ADD_RESULT=3;
	public static final int SWITCH_BUTTON=4;
	/**
	 * Id and title of the packet last chosen in a 1003 message, sent by addEvent and cancelEvent.
	 */
	public  String addId="";
	public  String addTitle="";
	
	/**
	 * Row index from the same 1003 message; addEvent reads it to find the row it may have to
	 * reset.
	 */
	public int position;
    public String issubscribed ="";
    private int clickPos=-1;
    private Boolean isFirst=true;

	/**
	 * Set to the tapped row and reset to -1 when the detail screen returns.
	 */
	private int clickItem = -1;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.e(TAG,"----------------------onCreateView");
		// The view is inflated and wired only once; later calls reuse rootView, keeping the loaded
		// rows and listeners.
		if(rootView==null){
			rootView = inflater.inflate(R.layout.fragment_find, null);
			initView(rootView);
		}
		//缓存的rootview需要判断是否已经被加过parent，如果有parent需要从parent删除
	    ViewGroup parent = (ViewGroup) rootView.getParent();
	    if (parent != null) {
	    	parent.removeView(rootView);
	    }
		return rootView;
	}
	
	public void initView(View view){
		isCreated=true;
		mQueue=DingdingApplication.mQueue;
		comUtil=new CommonUtil(getActivity());
		dbManager=DBManager.getInstance(getActivity());
		loading=(LinearLayout)view.findViewById(R.id.loading);
		progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
		listView=(ListView)view.findViewById(R.id.listView);
		listAdapter = new FindItemAdapter(getActivity(), dataList,myHandler);
		listView.setAdapter(listAdapter);
		// Opens the detail screen with the row's id, title and index; request code 1005 lets
		// onActivityResult recognise the return.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				clickItem = position;
				Intent i1=new Intent(getActivity(),PacketDetailActivity.class);
				i1.putExtra("packetid",dataList.get(position).get("id"));  
				i1.putExtra("fromAc","find");
				i1.putExtra("position",position);
				i1.putExtra("title",dataList.get(position).get("title"));
				clickPos=position;
				System.out.println("click               "+clickPos);
				startActivityForResult(i1, 1005);

				Log.e(TAG, "===================ON ITEM CLICK");
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			// Set by onScroll whenever the last row is visible and cleared after an idle state
			// triggers a load, so one page is requested per stop at the bottom.
			boolean isLastRow=false;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE  && isLastRow && scrollState==SCROLL_STATE_IDLE){
	                requestList();
	                isLastRow = false;    
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
	            // With firstVisibleItem 5 and visibleItemCount 5 out of 10 rows, 5+5 equals 10, so
	            // the end is reached; the totalItemCount check keeps an empty list from triggering
	            // a load.
	            if(firstVisibleItem+visibleItemCount==totalItemCount && totalItemCount>0){
	                isLastRow = true;
	            }else{
	                isLastRow = false;
				}	
			}
		});
	}
	
    /**
     * Appends the packets in result to dataList instead of replacing them, so pages accumulate.
     */
    public void initData(){
		try{
			progressBar.setVisibility(8);
				Log.e(TAG, "--------"+result);
				JSONObject res = new JSONObject(result).getJSONObject("content");
				String last_packetid=res.getString("last_packetid");
				// last_findid only moves forward: a reply of 12 when getFindLast gives 9 saves 12,
				// a reply of 7 leaves it. A non-numeric value throws and ends in the failure
				// toast.
				if(Integer.valueOf(last_packetid)>Integer.valueOf(UserUtil.getFindLast(getActivity()))){
					comUtil.setSharedPreferencesString("last_findid", last_packetid);
				}
				resArr=res.getJSONArray("packet_list");
				for(int i=0;i<resArr.length();i++){
					JSONObject obj=resArr.getJSONObject(i);
					ArrayMap<String, String> map = new ArrayMap<String, String>();
					map.put("id", obj.getString("id"));
					map.put("cover", obj.getString("cover"));
					map.put("title", obj.getString("title"));
					map.put("subtitle", obj.getString("subtitle"));
					map.put("content", obj.getString("content"));
					map.put("subscribe", obj.getString("subscribe"));
					// Any presence of the issub key counts as subscribed, whatever its value.
					if(obj.has("issub")){
						map.put("issub","1");
					}else{
						map.put("issub","0");
					}
					dataList.add(map);
				}

				listAdapter.notifyDataSetChanged();
		}catch(Exception e){
			comUtil.showToast("加载失败");
			e.printStackTrace();
		}
	}

	
	
	
	
	/**
	 * /packet/list
	 */
	public void requestList(){

		// Without a connection only a toast is shown and no request is made.
		if(!mainActivity.netUtil.isNetworkConnected()){
			comUtil.showNetExceptionToast();
		}else{
			// With 20 rows loaded and limit 10, the request sends skip=20 and limit=10.
			param.put("skip", 	""+dataList.size());
		    param.put("limit", ""+limit);	
		    param.put("kpi_desc", 	"packetlist");	
		    // An md5 of the current time in milliseconds joined with the phone number, so it
		    // differs on each request.
		    param.put("client_action_code", 	CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));	
		    param.put("kpi_event_code", "0");

		    String requestURL=comUtil.getURL("http://api.example:1336/packet/list?", param);
		    Log.e("url", requestURL);
		    NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
							
							@Override
							public void reqSuccess(JSONObject response) {
								result = response.toString();//服务器调用成功,返回成功json
								Log.e(TAG, "Volley result return:--------------"+result);
								// Parsing goes through myHandler, so initData and the adapter
								// update run from the handler's queue rather than the callback.
								myHandler.sendEmptyMessage(INITDATA);   
								
								if(mPtrFrame != null){
									mPtrFrame.refreshComplete();
								}
							}
							
							@Override
							public void reqError(String s) {
								//服务器调用失败,返回错误信息
								progressBar.setVisibility(8);
								comUtil.showToast("加载失败");
							}
				});
		}
		
	}
	

	/**
	 * /packet/subscribe
	 */
	public void addEvent(){
        // The target row is fetched from position before the request, so the error path resets
        // that same row even if position changes meanwhile.
        ArrayMap<String,String> param = new ArrayMap<String,String>();
        final ArrayMap<String, String> row = dataList.get(position);
		param.put("packetid", addId);	
		// The title is URL-encoded before being placed in the query.
		param.put("kpi_desc",URLEncoder.encode(addTitle));	
		param.put("kpi_event_code", "0");	
		param.put("userid", UserUtil.getId(getActivity()));
		param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));	
		String requestURL=comUtil.getURL("http://api.example:1336/packet/subscribe?", param);
	    Log.e("url", requestURL);
		NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
			  @Override
			  public void reqSuccess(JSONObject response) {
				  Log.e(TAG,"response========="+response.toString());
				  addResult = response.toString();
				  myHandler.sendEmptyMessage(ADD_RESULT);

			  }
			  
			  @Override
			  public void reqError(String s) {
				  // The 1003 case already showed the row as subscribed; a failed request sets
				  // issub back to 0 and redraws.
				  row.put("issub", "0");
				  listAdapter.notifyDataSetChanged();
				  comUtil.showToastShort("订阅失败");
			  }
			});

	}
	
	
	/**
	 * /packet/unsubscribe
	 */
	public void cancelEvent(){
        ArrayMap<String,String> param = new ArrayMap<String,String>();
		param.put("packetid", addId);	
		param.put("kpi_desc",URLEncoder.encode(addTitle));	
		param.put("kpi_event_code", "2A");	
		
		// Copied into a final local so the success callback deletes the packet that was requested
		// even if addId is overwritten later.
		final String packetid = addId;
		//删除服务器端packet数据
		param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));	
		
		String requestURL=comUtil.getURL("http://api.example:1336/packet/unsubscribe?", param);
	    Log.e("url", requestURL);
		NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
			  @Override
			  public void reqSuccess(JSONObject response) {
				  addResult = response.toString();
				  //删除本地packet数据
				  dbManager.deletePackage(packetid);
				  comUtil.showToast("取消订阅");
			  }
			  
			  @Override
			  public void reqError(String s) {
			  }
			});
	}

    /**
     * Dispatches by message code; INITDATA and ADD_RESULT re-parse the stored JSON and continue
     * only when status is 200.
     */
    private Handler myHandler=new Handler(){

		@Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case INITDATA:
            	try {
					if(new JSONObject(result).getString("status").equals("200")){
						initData();
					}else{
						comUtil.showToastShort("请求失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
            case ADD_RESULT:
            	try{
            		// get().toString() matches both a numeric 200 and the string "200".
            		if(new JSONObject(addResult).get("status").toString().equals("200")){
            			insertDB();
            		}else{
            			comUtil.showToastShort("订阅失败");
            		}
            	}catch(Exception e){
            		e.printStackTrace();
            	}
                break;
			// Reads id, title, issubscribed and position from the Bundle before calling addEvent,
			// which depends on position being set. A row with issubscribed 1 is ignored; otherwise
			// it is marked subscribed before the reply arrives.
			case 1003:
				Log.e("ADD_EVENT","ADD_EVENT======");
				Bundle bundle = msg.getData();
				addId = bundle.getString("id");
				addTitle = bundle.getString("title");
				issubscribed=bundle.getString("issubscribed");
				position = bundle.getInt("position");
				if(!issubscribed.equals("1")){
					addEvent();
					dataList.get(position).put("issub", "1");
					listAdapter.notifyDataSetChanged();
				}
				break;
            }
        }
        
    };
	
	/**
	 * Builds one Packet per entry in content.eventlist, with missing fields becoming empty strings
	 * through optString, and saves the batch in a single dbManager.add call.
	 */
	private void insertDB() {
		try {
			JSONArray arr=new JSONObject(addResult).getJSONObject("content").getJSONArray("eventlist");
			List<Packet> packets=new ArrayList<Packet>();
			for(int i=0;i<arr.length();i++){
				JSONObject obj=arr.getJSONObject(i);
				//本地保存日历
				Packet packet=new Packet();
				packet.packetid=obj.optString("packetid");
				packet.userid=obj.optString("userid");
				packet.title=obj.optString("title");
				packet.content=obj.optString("content");
				packet.triggerTime=CommonUtil.getTriggerTime(obj.optString("dtstart"));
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
				packet.rrule=CommonUtil.buildRRule(packet);
				packet.type="1";
				// dtstart is read as 8 characters of date, one separator, then time up to the last
				// character. A shorter value throws an index exception that the JSONException
				// catch does not take, but the finally block still runs.
				packet.start_date = packet.dtstart.substring(0, 8);
				packet.start_time=packet.dtstart.substring(9, packet.dtstart.length()-1);
				packets.add(packet);
			}
			dbManager.add(packets);
			comUtil.showToast("订阅成功");
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			// The calendar fragment is refreshed whether or not parsing succeeded.
			mainActivity.calendarFragment.updateCalendarView();
		}
		Log.e(TAG, "------------------insert into db");
	}




	/**
	 * Empties the list at once and, once the view exists, reloads from skip 0.
	 */
	public void updateList() {
		dataList.clear();
		listAdapter.notifyDataSetChanged();
		if(isCreated){
		   requestList();	
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.e(TAG, "isVisibleToUser---------------"+isVisibleToUser);
		if(isVisibleToUser&&dataList.size()==0){
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG,"-------------------"+resultCode+"-----"+data);
		switch(requestCode){
			case 1005:
				clickItem = -1;
				// An update_data extra from the detail screen asks MainActivity to refresh all
				// fragments.
				if(data != null && (data.hasExtra("update_data"))){
					mainActivity.updateAllFragment();
				}
				break;
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG,"---------------onStart");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
		    // requestList and insertDB use mainActivity; if the host is not a MainActivity, the
		    // cast error is only printed and the field stays null.
		    mainActivity=(MainActivity) activity;
		}catch(Exception e){
			e.printStackTrace();
		}
	}


}
