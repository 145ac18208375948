/*
 * Completes a WeChat sign-in or share after the WeChat SDK reports back to this activity. onCreate
 * passes the launching intent to the SDK, which calls onResp; an authorization code is traded on a
 * worker thread for an access token, openid and unionid, and then for the user profile, which
 * saveWXInfo writes to the "setting" preferences. Login_WX sends these to the app's login
 * endpoint, and on success stores the server's user record and cookie, reports a tracking event
 * through sendInfo and opens MainActivity. Every failure ends in login_fail, which returns to
 * LaunchActivity.
 */
package com.pelderix.supercalendar.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.pelderix.supercalendar.DingdingApplication;
import com.pelderix.supercalendar.LaunchActivity;
import com.pelderix.supercalendar.MainActivity;
import com.pelderix.supercalendar.R;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.GetPostUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.android.volley.RequestQueue;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	public static String TAG = "WXEntryActivity";
	/**
	 * Created in onCreate before handleIntent, so the SDK has this activity as its event handler
	 * when it dispatches the response.
	 */
	private IWXAPI api;
	String signupReturn;
	String code;
	String access_token;
	String openid;
	String wxReturn;
	String unionid;
	private String actionCode;
	private RequestQueue mQueue;
	private CommonUtil comUtil; 

	/**
	 * Shared by both requests: Login_WX fills it for the login URL, and sendInfo later clears and
	 * refills it for the tracking URL.
	 */
	private ArrayMap<String, String> param;
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_entry);
		mQueue = DingdingApplication.mQueue;
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false); 
		// handleIntent is what calls onReq or onResp. onResp builds its own CommonUtil, so it does
		// not depend on the assignment on the next line.
		api.handleIntent(getIntent(), this);		
		comUtil =new CommonUtil(this);
		
	}
	 
	@Override
	public void onReq(BaseReq req) {
		
	}
	 
	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, resp + "_____onResp____" + resp);
		if (resp == null) {
			login_fail();
		} else {
			Log.e(TAG, resp.errCode + "_________" + resp.toString());
			comUtil=new CommonUtil(getApplicationContext());
			// Only ERR_OK continues. Any other code closes the activity without a message or a
			// return to the launch screen.
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Log.e(TAG+"_____errCode", resp.errStr + "_________" + resp.toString());
				// An authorization result carries a one-time code to exchange, while a share
				// result needs nothing beyond closing.
				if (resp instanceof SendAuth.Resp) {
					code = ((SendAuth.Resp) resp).code;
					
					// The two HTTP calls block, so they run off the UI thread. The fields they set
					// (access_token, openid, unionid, wxReturn) are read later by saveWXInfo and
					// Login_WX.
					new Thread(new Runnable() {
						public void run() {
							String requestURL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
									+ "YOUR_WECHAT_APP_ID"
									+ "&secret="
									+ "YOUR_WECHAT_APP_SECRET"
									+ "&code="
									+ code
									+ "&grant_type=authorization_code";
									
							String token=GetPostUtil.sendGet(requestURL, null);
							JSONObject tokenJson;
							try {
								tokenJson = new JSONObject(token);
								// optString yields an empty string for a missing key instead of
								// throwing, so only a reply that is not valid JSON reaches the
								// catch block.
								access_token=tokenJson.optString( "access_token");
								openid=tokenJson.optString( "openid");
								unionid=tokenJson.optString("unionid");
								
								requestURL=  "https://api.weixin.qq.com/sns/userinfo?access_token="
										+access_token
										+"&openid="
										+openid;
								wxReturn=GetPostUtil.sendGet( requestURL, null);
								Log.e(TAG, "userinfo--------------" + wxReturn);
								
								// saveWXInfo catches its own exceptions, so Login_WX still runs
								// when the profile lacks a field.
								saveWXInfo();
								Login_WX();
							} catch (Exception e1) {
								e1.printStackTrace();
								// login_fail shows a toast and starts an activity, so it is posted
								// to the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										login_fail();
									}
								});
							}
						}
					}).start();

				} else if (resp instanceof SendMessageToWX.Resp) {
					// textshare
					finish();
				}

				break;
			default:
				 finish();
				break;
			}

		}

	}
	/**
	 * 登录失败处理
	 */
	public void login_fail() {
		comUtil.showToast("登陆失败");
		Intent i = new Intent(this, LaunchActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * 保存微信登录信息到本地share作为本应用登录凭据
	 */
	public void saveWXInfo() {
		try {
			JSONObject obj = new JSONObject(wxReturn);

			SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("openid", obj.getString("openid"));
			editor.putString("nickname", obj.getString("nickname"));
			editor.putString("headimgurl", obj.getString("headimgurl"));
			editor.putString("loginfrom", "weixin");
			// Prefers the unionid in the profile and falls back to the one from the token reply.
			editor.putString("unionid", obj.optString("unionid", unionid));
			editor.commit(); 
 
 
		} catch (Exception e) {
			e.printStackTrace();

		}

	}
	
	private void Login_WX() {
		param = new ArrayMap<String, String>();
		
		param.put("access_token", access_token);
		param.put("openid", openid);
		
		// MD5 of the current milliseconds concatenated with the phone number. The same code goes
		// into the tracking request, which ties the two requests together.
		actionCode=CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum());
		param.put("client_action_code", actionCode);
		param.put("regids", UserUtil.getRegid(getApplicationContext()));
		param.put("phone_type", CommonUtil.getphone_type());
		param.put("unionid", unionid);
		
		
		String requestURL = comUtil.getURL("http://api.calendar.example:1336/login/weixin?", param);
		NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {

			@Override
			public void reqSuccess(JSONObject response) {
				Log.e(TAG, "response====="+response.toString());
				comUtil.showToastShort("登陆成功");
				sendInfo();
				try {
					// The server's values replace those saveWXInfo stored, and the "islogin" flag
					// is set.
					JSONObject obj = response.getJSONObject("content");					
					//将登录成功后信息保存	 		
					SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					editor.putString("userid", obj.getString("id"));
					editor.putString("unionid", obj.getString("unionid"));
					editor.putString("nickname", obj.getString("username"));
					editor.putString("avatar", obj.getString("avatar"));
					editor.putString("openid", obj.getString("weixin"));
					editor.putString("loginfrom", "weixin");
					editor.putString("isFirstStart", "no");
					editor.putString("islogin","login");
					
					//更新Cookie
					if(response.has("cookie")){
						String[] cok = response.getString("cookie").split(";");
						editor.putString("cookie", cok[0]);
					}			
					editor.commit();
					
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					Log.e(TAG, "nick--------------==="+ comUtil.getSharedPreferencesString("nickname")+"=====userid:"+UserUtil.getId(WXEntryActivity.this));
					finish();
				} catch (JSONException e) {
					comUtil.showToast("登录异常");
					e.printStackTrace();
				}

			}

			@Override
			public void reqError(String error) {
				login_fail();
			}

		});
	}
	/**
	 * 上传登录统计信息
	 */
	private void sendInfo(){
		param.clear();
		param.put("client_action_code", actionCode);
		// With a "from" extra on the launching intent, the event code is "0" and the description
		// comes from the "content" extra; otherwise the code is "1".
		if (getIntent().hasExtra("from")) {
			param.put("kpi_desc", getIntent().getStringExtra("content"));
			param.put("kpi_event_code", "0");
		}else{
			param.put("kpi_event_code", "1");
		}
		// The userid comes from the stored settings, so it is whatever value is there when this
		// request is built.
		param.put("userid", UserUtil.getId(getApplicationContext()));
		param.put("event", "start");
		String requestURL = comUtil.getURL("http://api.calendar.example:1336/tunnel/track?", param);
		Log.e("----LOGIN 统计-----", requestURL);
		NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {

			@Override
			public void reqSuccess(JSONObject response) {
				Log.e("Right",response.toString());
			}

			// A failed tracking request is ignored and does not affect the login.
			@Override
			public void reqError(String error) {

			}

		});
	
	}
}
