/*
 * Shows one news item: onCreate reads newsid and news_title from the launch intent, prepares a
 * WebView, then requests the detail from the server. The success callback stores the JSON in
 * result and calls initData directly. initData shows the title and loads the first entry of
 * content.news into the WebView with the CSS block placed before it. Network images stay blocked
 * until that content is loaded. Failures end in a printed stack trace or a failure toast.
 */
package com.pelderix.supercalendar;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.android.volley.RequestQueue;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HotnewsDetailActivity extends BaseActivity{
	
	public String TAG="NewsDetailActivity";
	private LinearLayout loading;
	private ProgressBar progressBar;
	private TextView title;
	private TextView content;
	private ImageView cover;
	private ImageView back;
    private ScrollView scroll;
    private WebView currentWebView;
    private String cssStr="";
	
	private String result;
	private String addResult;
	private ArrayMap<String,String> param=new ArrayMap<String,String>();
	private CommonUtil comUtil;
	private RequestQueue mQueue; 
	private InputMethodManager manager;
	private String newsid;
	private String newsTitle;

	private static final int INITDATA=1;
	private static final int SWITCH_BUTTON=2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "------------------onCreate");
		// Setup and the first request share one try, so a missing intent extra skips initWebView
		// and requestDetail and only prints the error.
		try{
			SysApplication.getInstance().addActivity(this);
			setContentView(R.layout.activity_hotnews_detail);
			initView();
			initWebView();
			mQueue=DingdingApplication.mQueue;
			requestDetail();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	
	public void initView(){
		comUtil=new CommonUtil(getApplicationContext());
        loading=(LinearLayout)findViewById(R.id.loading);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
		manager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		back=(ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title=(TextView)findViewById(R.id.title);
		content=(TextView)findViewById(R.id.content);
		cover=(ImageView)findViewById(R.id.cover);
        scroll=(ScrollView)findViewById(R.id.scroll);
        currentWebView=(WebView)findViewById(R.id.webview);
        // get(...).toString() throws when the extra is absent; onCreate catches it.
        newsid=getIntent().getExtras().get("newsid").toString();

        newsTitle=getIntent().getExtras().get("news_title").toString();
	}

	
    
    private void initWebView() {
		// Prepended to the article HTML in initData, so these rules style server content: fixed
		// text colour and size, images and frames capped at page width, and a first-line indent on
		// paragraphs.
		cssStr = "<style type='text/css'>*{color:#333;" +
				"line-height:1.8;" +
				"font-size:17px;" +
				"}" +
				"table{max-weight:100%;} " +
				"ol{margin:0 auto;" +
				"padding:0;" +
				"word-wrap:break-word; " +
				"word-break:normal;" +
				"max-width:100% !important;} " +
				"li{max-width:100% !important;} " +
				"img, object,section { " +
				"max-width:100% !important;" +
				"margin:0 auto;" +//图片居中
				"display:block;} " +
				"a{color:#555; " +
			    "text-decoration:none;} " +
			    "div{ " +
			    "word-wrap:break-word; " +
			    "word-break:normal;" +
			    "max-width:100% !important;} " +
			    "p{ word-wrap:break-word; " +
			    "word-break:normal;" +
			    "margin:0 !important;" +
			    "text-indent:2em;" +//首行缩进
			    "padding-bottom:0.5em; } " +//段落除间距
			    "p span{font-size:16px !important;} " +
			    "span img{max-width:100% !important,display:block;} " +
			    "iframe{max-width:100% !important;} </style>";
		WebSettings webSettings = currentWebView.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setLoadWithOverviewMode(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			webSettings.setLoadsImagesAutomatically(true);
		} else {
			webSettings.setLoadsImagesAutomatically(false);
		}
		// Network images are blocked while the page is empty; initData releases them right after
		// loading the content.
		webSettings.setBlockNetworkImage(true);
	    
	}
	
	
	
	public void requestDetail(){
		// Without a connection only a toast appears and no request is sent.
		if(!netUtil.isNetworkConnected()){
			comUtil.showNetExceptionToast();
		}else{
		    param.put("newsid", 	newsid);
		    param.put("kpi_desc", URLEncoder.encode(newsTitle));	

		    param.put("kpi_event_code", "0");	
		    // An md5 of the current milliseconds and the phone number, so each request carries a
		    // different code.
		    param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis()+comUtil.getPhoneNum()));	

			String requestURL=comUtil.getURL("http://api.example:1336/news/detail?", param);
		    Log.e(TAG, "requestURL------"+requestURL); 
			NetApi.getInstance().jsonObjectRequest(getApplicationContext(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
				  
				  @Override
				  public void reqSuccess(JSONObject response) {
					  result = response.toString();//服务器调用成功,返回成功json
					  // The reply is parsed directly in the callback, with no handler in between.
					  initData();
				  }
				  
				  @Override
				  public void reqError(String s) {
					//服务器调用失败,返回错误信息
					progressBar.setVisibility(View.GONE);
					comUtil.showToast("加载失败");
				  }
				});
			
		}
		
	}
	
	
    public void initData(){
    	try{
        	progressBar.setVisibility(View.GONE);
    			Log.e(TAG, "--------"+result);
    			// Only the first entry of content.news is shown; an empty array throws and ends in
    			// the failure toast.
    			JSONObject obj=new JSONObject(result).getJSONObject("content").getJSONArray("news").getJSONObject(0);
                scroll.setVisibility(View.VISIBLE);
    			title.setText(obj.getString("title"));

    			// With a null base URL the page loads as about:blank, so relative links and images
    			// in the content do not resolve against a server.
    			currentWebView.loadDataWithBaseURL(null, cssStr+obj.getString("content"), "text/html", "utf-8", null);
    			currentWebView.getSettings().setBlockNetworkImage(false);
				
			}catch(Exception e){
				comUtil.showToast("加载失败");
				e.printStackTrace();
			}
    	}
    	
    	
    
}
