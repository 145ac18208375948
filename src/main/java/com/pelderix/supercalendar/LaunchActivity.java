/*
 * Serves as the app's entry screen. A user who is already logged in is sent straight to
 * MainActivity, and this screen finishes. Anyone else sees a ViewPager of guide pictures, shown
 * only on the first start, followed by an entry page. That page has a button that sends a WeChat
 * SDK authorization request and a link that skips it. The skip link calls loginin, which stores
 * the returned user data in the "setting" preferences, opens MainActivity and then calls sendInfo
 * with the same action code. Page changes update a row of dots through onPageSelected and
 * setCurDot.
 */
package com.pelderix.supercalendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelderix.supercalendar.adapter.ViewPagerAdapter;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.android.volley.RequestQueue;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pager's page-change listener so that page selection can move the
 * highlighted dot.
 */
public class LaunchActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

	public static String TAG = "LaunchActivity";
	private TextView nologinTV;
	private ViewPager vp; 
	private ViewPagerAdapter vpAdapter; 
	private List<View> views; 
	private Button start;
	private ProgressBar loading;

	/**
	 * pics only sets the page and dot counts, while the bitmaps come from the asset names in
	 * pictures at the same index. The loop reads pictures[i] for every index of pics, so both
	 * arrays must keep the same length.
	 */
	private static final int[] pics = { R.drawable.start1, R.drawable.start2, R.drawable.start3};
	private static final String pictures[]={"start1.png","start2.png","start3.png"};
	
	/**
	 * Holds one dot per page. setCurDot reads indices 0 through pics.length, so it relies on
	 * initDots having added pics.length + 1 entries.
	 */
	private ArrayList<ImageView> dots = new ArrayList<ImageView>();
	private int currentIndex;
	private RequestQueue mQueue;
	private ArrayMap<String, String> param;
	private CommonUtil comUtil;
	private static final int SEND_INFO = 0x01;
	/**
	 * Set in loginin and sent again by sendInfo, so the login request and the tracking request
	 * carry the same code. It stays empty until loginin runs.
	 */
	private String actionCode = "";
	
	/**
	 * Set once the authorization request has been sent. onResume uses it to restore the button
	 * after returning to this screen.
	 */
	boolean isLogin;
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI wxApi;
	SendAuth.Req req;
	private ImageView login_wx;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			Log.e(TAG, "------------onCreate");
			// An exception from initView is only printed, and the activity stays on whatever
			// content view was set before the failure.
			try {
				SysApplication.getInstance().addActivity(this);
				initView();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

	}
	
	public void initView(){
		param = new ArrayMap<String, String>();
		comUtil = new CommonUtil(getApplicationContext());
		mQueue = DingdingApplication.mQueue;
		
		req = new SendAuth.Req();
		
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		
		SysApplication.getInstance().addActivity(this);
		if (!UserUtil.isLogin(this)) {
			setContentView(R.layout.activity_launch);
			views = new ArrayList<View>();
			
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Without the first-start flag, views ends up holding only the entry page, and
			// initDots is never called, so no dots are created.
			if(UserUtil.isFirstStart(this)){
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 stores 2 bytes per pixel instead of the default 4, which halves the
				// memory used by full-screen pictures.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// A failure while opening or decoding an asset ends the loop early but keeps the
				// pages already added. For example, if the second asset fails, the pager shows one
				// picture and then the entry page.
				try {
					for (int i = 0; i < pics.length; i++) {
						ImageView iv = new ImageView(this);
						iv.setLayoutParams(mParams);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						InputStream picture = getResources().getAssets().open(pictures[i]);
						iv.setImageBitmap(BitmapFactory.decodeStream(picture, null, options));
						picture.close();
						views.add(iv);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				initDots();
			}
			
			// The entry page is always the last page. On a first start with 3 pictures, it sits at
			// position 3, matching dot index 3.
			View entryView = LayoutInflater.from(this).inflate(R.layout.launch_guide, null);
			views.add(entryView); 
			Log.e("views size", "view size===========" + views.size());
			vp = (ViewPager)findViewById(R.id.viewpager); 
			vpAdapter = new ViewPagerAdapter(views);
			vp.setAdapter(vpAdapter); 
			vp.setOnPageChangeListener(this); 
			
			nologinTV = (TextView) entryView.findViewById(R.id.nologinTV);
			nologinTV.setText(Html.fromHtml("<u>跳过此步>></u>"));
			nologinTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a network connection, the click only shows a toast and no request is
					// made.
					if(!netUtil.isNetworkConnected()){
						comUtil.showNetExceptionToast();
					}else{
						loginin();
					}
				}
			});
			loading = (ProgressBar) entryView.findViewById(R.id.loading);

			start = (Button) entryView.findViewById(R.id.login);
			
			start.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (netUtil.isNetworkConnected()) {
						if (wxApi.isWXAppInstalled()) {
							
							try {
								// Gives the button a waiting look while the request is out.
								// onResume puts the original text and background back.
								start.setBackground(getResources().getDrawable(R.drawable.btn_unable));
								start.setText("正在登录，请稍候...");
								wxApi.sendReq(req);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Sits outside the try block, so the flag is set even when sendReq
							// throws.
							isLogin = true;
						} else {
							comUtil.showToast("您还没有安装微信");
						}
					} else {
						comUtil.showNetExceptionToast();
					}
				}
			});
			
		} else {
			Intent intent = new Intent(LaunchActivity.this,
					MainActivity.class);
			startActivity(intent);
			views = null;
			finish();
		}
	}
	

	private void loginin() {
		// param is shared with sendInfo, so each request clears it before filling it.
		param.clear();
		param.put("nologin", comUtil.getPhoneNum());
		// Hashes the current milliseconds followed by the phone number. For example, 1000 and
		// "123" give the md5 of "1000123".
		actionCode = CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum());
		param.put("client_action_code", actionCode);
		param.put("phone_type", CommonUtil.getphone_type());
		param.put("regids", UserUtil.getRegid(getApplicationContext()));
		String requestURL = comUtil.getURL("http://calendar.example:1336/login/nologin?", param);
		Log.e(TAG, "login--requestURL==============" + requestURL);
		
		NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
			
			@Override
			public void reqSuccess(JSONObject response) {
				Log.e("Right", response.toString());
				try {
					// A missing "content" object or field jumps to the catch block before commit.
					// Nothing is stored, and the user stays on this screen.
					JSONObject obj = response.getJSONObject("content");
					SharedPreferences setting = getSharedPreferences("setting",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					editor.putString("userid", obj.getString("id"));
					editor.putString("phonenum", obj.getString("nologin"));
					editor.putString("loginfrom", "nologin");
					editor.putString("isFirstStart", "no");
					editor.putString("islogin", "login");
					if(response.has("cookie")){
						// Keeps only the text before the first semicolon. For example, "sid=abc;
						// Path=/" is stored as "sid=abc".
						String[] cok=response.getString("cookie").split(";");
						editor.putString("cookie", cok[0]);
					}
					// Commits synchronously before MainActivity starts and before sendInfo reads
					// the stored user id.
					editor.commit();
				} catch (JSONException e1) {
					e1.printStackTrace();
					comUtil.showToast("登录异常");
					return;
				}
				Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);
				startActivity(intent);
				// Swaps in an empty layout so the guide pages are dropped before the activity
				// finishes.
				setContentView(R.layout.view_null);
				sendInfo();
				views = null;
				System.gc();
				finish();
				
			}
			
			@Override
			public void reqError(String error) {
				comUtil.showNetExceptionToast();
			}
		});
		Log.e("url", requestURL);
	}

	/**
	 * Reports a start event. Its outcome is only logged and never changes the screen or any stored
	 * state.
	 */
	private void sendInfo() {
		param.clear();
		param.put("client_action_code", actionCode);
		// A launch intent with a "from" extra sends event code "0" and uses its "content" extra as
		// the description. Every other launch sends "1".
		if(getIntent().hasExtra("from")){
			param.put("kpi_desc", getIntent().getStringExtra("content"));
			param.put("kpi_event_code", "0");
		}else{
			param.put("kpi_event_code", "1");
		}
		param.put("userid", UserUtil.getId(getApplicationContext()));
		param.put("event", "start");
		String requestURL = comUtil.getURL("http://calendar.example:1336/tunnel/track?", param);
		Log.e("----LOGIN 统计-----", requestURL);
		
		NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
			
			@Override
			public void reqSuccess(JSONObject response) {
				Log.e("login 统计", response.toString());
				
			}
			
			@Override
			public void reqError(String error) {
				Log.e("LOGIN ERROR", error.toString());
			}
		});
	}

	/**
	 * 初始化图标
	 */
	private void initDots(){  
		// Adds pics.length + 1 dots, one per picture plus the entry page, giving 4 for 3 pictures.
		// Each dot is 20 by 20 with a margin of 10 on each side, and only the first starts
		// enabled.
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);  
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
		params.setMargins(10, 0, 10, 0);
		// one dot per guide picture plus one for the entry page
		for( int i = 0 ; i <= pics.length ; i++ ){
			ImageView img = getImageView(R.drawable.dot);
			img.setEnabled(false);
			img.setLayoutParams(params);
			dots.add(img);
			ll.addView(img);
		}
		dots.get(0).setEnabled(true); 
	}
	
	private ImageView getImageView( int resId ){
		ImageView image = new ImageView(this);
		image.setImageResource(resId);
		return image;
	}

	/**
	 * Enables only the dot at position and disables all the others. For example, position 2 of 4
	 * pages leaves dots 0, 1 and 3 disabled.
	 */
	private void setCurDot(int position){  
		for( int i = 0 ; i <= pics.length ; i++ ){
			if( i == position ){
				dots.get(i).setEnabled(true); 
			}else{
				dots.get(i).setEnabled(false);  
			}
		}
		
	}
 
	public void onPageScrollStateChanged(int arg0) { 
	} 
 
	public void onPageScrolled(int arg0, float arg1, int arg2) { 
	} 
 
	/**
	 * Called by the pager each time a new page becomes selected, with that page's index.
	 */
	public void onPageSelected(int position) { 
		setCurDot(position); 
		
	}   

	@Override
	protected void onDestroy() {
		Log.e(TAG, "------------------onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing back first calls exit on the SysApplication instance, where this activity
		// registered itself, and then runs the default back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			SysApplication.getInstance().exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "-------------onResume");
		// Resets the button after the authorization round trip, because this screen is resumed
		// when control comes back to it.
		if (isLogin) {
			start.setText("登录");
			start.setBackground(getResources().getDrawable(R.drawable.btn_common));
		}
	}
}
