/*
 * Hosts a three-tab bottom navigation over one frame container, switching between calendar,
 * discovery and settings fragments by hiding the current one and adding or showing the chosen one.
 * On creation it wires the tab listeners, picks the opening tab from a stored flag, asks the
 * server whether discovery has new content, starts a background service and launches a version
 * check off the main thread. When the check finds a newer build it shows a dialog; accepting
 * starts a worker-thread download that reports progress and outcome to a main-thread handler
 * through integer message codes. The worker and the handler share the count and length fields.
 */
package com.pelderix.supercalendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelderix.supercalendar.adapter.FragmentAdapter;
import com.pelderix.supercalendar.entity.Constants;
import com.pelderix.supercalendar.model.VersionInfo;
import com.pelderix.supercalendar.service.PushCoreService;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.KPIUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VersionUtil;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.pelderix.supercalendar.view.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class MainActivity extends BaseActivity {

	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	
	/**
	 * Tutorial overlays, one per tab, shown over a tab until the user taps them once.
	 */
	private LinearLayout maskLayer_calendar, maskLayer_msg, maskLayer_find;
	private FrameLayout mainFragment;
	/**
	 * find_point is the badge on the discovery tab, shown when the server reports new content and
	 * hidden when that tab is opened.
	 */
	private View find_point, wo_point;

	public CalendarFragment calendarFragment;
	public FindFragment findFragment;
	public SettingFragment settingFragment;

	private FragmentAdapter fragmentAdapter;
	/**
	 * Tab position is the list index: 0 calendar, 1 discovery, 2 settings, matching the parallel
	 * arrays below.
	 */
	private ArrayList<Fragment> mFragmentList = new ArrayList<>();
	private Fragment mCurrentFrgment;
	
	/**
	 * Static flag: while it is true, the next switch to tab 0 refreshes the calendar view and then
	 * clears it.
	 */
	public static boolean isUpdated = false;
	public static final String TAG = "MainActivity";
	private VersionInfo verInfo;
	
	private Dialog updateDialog = null;
	private UpdateDialog udialog;
	/**
	 * Message codes handled in myHandler; they only need to be distinct.
	 */
	private final static int DOWNLOAD_EXCEPTION = 1;
	private final static int DOWNLOAD_FAILED = 3;
	private final static int SD_EXCEPTION = 2;
	public final static int UPDATE_PROGRESS = 4;
	public final static int UPDATE = 5;
	public final static int CREATE_DIR_FAIL = 6;
	
	/**
	 * count is bytes written so far; length is the entity's content length, which is negative when
	 * the server gives none.
	 */
	private int count = 0;
	private long length = 0;
	private int currentIndex = 0;
	/**
	 * These five arrays are indexed by tab position, so all must keep the same length and order as
	 * mFragmentList.
	 */
	public int[] fragmentImgID = new int[] { R.id.bottomNavImg1, R.id.bottomNavImg2, R.id.bottomNavImg3 };
	public int[] fragmentTextID = new int[] { R.id.text1, R.id.text2, R.id.text3 };
	public int[] buttomLayouts = new int[] { R.id.bottomNav1, R.id.bottomNav2, R.id.bottomNav3 };
	public int[] fragmentDrawable = new int[] { R.drawable.calendar, R.drawable.eye, R.drawable.wo };
	public int[] fragmentDrawableOn = new int[] { R.drawable.calendar_on, R.drawable.eye_on, R.drawable.wo_on };

	public long exitTime = 0;
	
	/**
	 * Reused for each request and cleared before being filled.
	 */
	private ArrayMap<String, String> param = new ArrayMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Only layout and tab setup are guarded; if they throw, the error is logged and the
		// service start and version check below still run.
		try {
			Log.e(TAG, "--------------onCreate");
			SysApplication.getInstance().addActivity(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_main);
			initView();
			KPIUtil.sendStart(this, "1", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(getApplicationContext(), PushCoreService.class);
		startService(intent);
		// The version check does network work, so it runs in an AsyncTask; its dialog appears from
		// onPostExecute on the main thread.
		new checkNewestVersionAsyncTask().execute();
	}

	private void initView() {
		Log.e("initView", "----------initView------------");
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		maskLayer_calendar = (LinearLayout) findViewById(R.id.maskLayer_calendar);
		maskLayer_msg = (LinearLayout) findViewById(R.id.maskLayer_msg);
		maskLayer_find = (LinearLayout) findViewById(R.id.maskLayer_find);
		mainFragment = (FrameLayout) findViewById(R.id.mainFragment);

		find_point = findViewById(R.id.find_point);
		wo_point = findViewById(R.id.wo_point);
		
		calendarFragment = new CalendarFragment();
		findFragment = new FindFragment();
		settingFragment = new SettingFragment();

		mFragmentList.add(calendarFragment);
		mFragmentList.add(findFragment);
		mFragmentList.add(settingFragment);

		// Each listener captures its own tab index, so a tap on layout i calls changeTab(i).
		for (int i = 0; i < fragmentDrawable.length; i++) {
			LinearLayout layout = (LinearLayout) findViewById(buttomLayouts[i]);
			layout.setOnClickListener(new FragmentClickListener(i));
		}
		// An empty stored value marks the first launch: it opens discovery once and stores "no",
		// so every later launch opens the calendar.
		if (comUtil.getSharedPreferencesString("find_first").equals("")) {
			changeTab(1);
			comUtil.setSharedPreferencesString("find_first", "no");
		}else {
			changeTab(0);
		}
		getFindPoint();
		logWeekDay();
	}

	private void getFindPoint() {
		param.clear();
		// The action code is the MD5 of the current millisecond time joined to the phone number,
		// so it differs per request.
		param.put("client_action_code", CommonUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
		param.put("kpi_desc", "find_new");
		// The last seen packet id lets the server judge whether anything newer exists.
		param.put("last_packetid", UserUtil.getFindLast(getApplicationContext()));
		NetApi.getInstance().jsonObjectRequest(this, comUtil .getURL("http://api.example:1336/packet/isnew?", param),
				new VolleyHandler.OnNetCallback<JSONObject>() {
					@Override
					public void reqSuccess(JSONObject response) {
						try {
							// Only status "200" is acted on; "isnew" of "1" shows the badge, "0"
							// hides it, and any other value leaves it as it was; network errors
							// are ignored.
							if (response.get("status").toString().equals("200")) {
								JSONObject obj = new JSONObject(response.toString());
								String hasPoint = obj.getJSONObject("content").getString("isnew");
								if (hasPoint.equals("1")) {
									find_point.setVisibility(View.VISIBLE);
								} else if (hasPoint.equals("0")) {
									find_point.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void reqError(String error) {
					}
				});
	}

	// 切换tab
	private void changeTab(int index) {
		currentIndex = index;
		// Each switch uses its own transaction, committed once below.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mCurrentFrgment != null) {
			ft.hide(mCurrentFrgment);
		}

		// A fragment the manager already holds under its class-name tag is reused in preference to
		// the list instance.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(mFragmentList.get(currentIndex).getClass().getName());
		if (fragment == null) {
			fragment = mFragmentList.get(index);
		}
		mCurrentFrgment = fragment;
		// The first visit adds the fragment under its class name, the tag the lookup above depends
		// on; later visits just show it.
		if (!fragment.isAdded()) {
			ft.add(R.id.mainFragment, fragment, fragment.getClass().getName());
		} else {
			ft.show(fragment);
		}
		ft.commit();
		try {
			// Every other tab gets its normal icon and text color, then the chosen tab gets the
			// highlighted ones.
			for (int i = 0; i < fragmentDrawable.length; i++) {
				if (i != index) {
					ImageView imageView = (ImageView) findViewById(fragmentImgID[i]);
					imageView.setImageResource(fragmentDrawable[i]);
					TextView textView = (TextView) findViewById(fragmentTextID[i]);
					textView.setTextColor(getResources().getColor(R.color.nav_font_color));
				}
			}
			ImageView img = (ImageView) findViewById(fragmentImgID[index]);
			img.setImageResource(fragmentDrawableOn[index]);
			TextView textView = (TextView) findViewById(fragmentTextID[index]);
			textView.setTextColor(getResources().getColor(R.color.title_bar_bg));
			// Applies a pending calendar refresh flagged through isUpdated.
			if (index == 0 && isUpdated) {
				calendarFragment.updateCalendarView();
				isUpdated = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (index == 1) {
			find_point.setVisibility(View.GONE);
		}

		// 日历引导
		if (index == 0) {
			String hasTutorial = this.getSharedPreferences("setting", MODE_PRIVATE).getString("tutorial_calendar", "");
			if (!hasTutorial.equals("no")) {
				maskLayer_calendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("setting", MODE_PRIVATE).edit();
						editor.putString("tutorial_calendar", "no");
						editor.commit();
						maskLayer_calendar.setVisibility(View.GONE);
					}
				});
				maskLayer_calendar.setVisibility(View.VISIBLE);
			}
		}
		// 发现引导
		if (index == 1) {
			String hasTutorial = this.getSharedPreferences("setting", MODE_PRIVATE).getString("tutorial_find", "");
			if (!hasTutorial.equals("no")) {
				maskLayer_find.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("setting", MODE_PRIVATE).edit();
						editor.putString("tutorial_find", "no");
						editor.commit();
						maskLayer_find.setVisibility(View.GONE);
					}
				});
				maskLayer_find.setVisibility(View.VISIBLE);
			}
		}
		// 订阅引导
		if (index == 2) {
			String hasTutorial = this.getSharedPreferences("setting", MODE_PRIVATE).getString("tutorial_msg", "");
			if (!hasTutorial.equals("no")) {
				maskLayer_msg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("setting", MODE_PRIVATE).edit();
						editor.putString("tutorial_msg", "no");
						editor.commit();
						maskLayer_msg.setVisibility(View.GONE);
					}
				});
				maskLayer_msg.setVisibility(View.VISIBLE);
			}
		}
		// 刷新发现列表
		if (index == 1 && findFragment.listView != null) {
			findFragment.updateList();
		}
	}

	/**
	 * Returns true once server version data parses, not whether it is newer; the newer-or-not
	 * decision happens in doInBackground, and any exception yields false.
	 */
	private Boolean getUpdateInfo() {
		Log.e(TAG, "getUpdateInfo==============");
		Boolean hasUpdate = false;
		try {
			JSONObject versionInfoJson = new JSONObject(VersionUtil.getVersionFromServer(getApplicationContext()));
			if (versionInfoJson != null && !versionInfoJson.equals("[]") && !versionInfoJson.equals("")) {
				// Version data is read from the entry under the key "1", holding version, url and
				// date.
				JSONObject obj = versionInfoJson.getJSONObject("1");
				verInfo = new VersionInfo(obj.getString("version"), obj.getString("url"), obj.getString("date"));
				// Forced update: the digits after the last dot of "verlow" are compared with the
				// installed version code; for "2.3.15" against code 12, 15 > 12 sets forcedUpdate.
				if ( !obj.optString("verlow").equals("") && Integer.valueOf(obj.optString("verlow") .substring(obj.optString("verlow").lastIndexOf(".") + 1)) .intValue() > VersionUtil.getVerCode(getApplicationContext()) ) {
					verInfo.forcedUpdate = true;
				}
				hasUpdate = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "update err:" + e.getMessage() + "---" + VersionUtil.getVersionFromServer(getApplicationContext()));
		}
		return hasUpdate;
	}

	/**
	 * 执行更新操作
	 */
	private void doNewVersionUpdate() {
		String verName = VersionUtil.getVerName(getApplicationContext());
		String message = "当前版本：" + verName + "\n发现新版本：" + verInfo.getVersion() + "\n是否更新？";
		// The update button needs both an SD card and a network connection before downFile runs;
		// otherwise it only shows a toast.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle("软件更新").setMessage(message).setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!CommonUtil.ExistSDCard()) {
					comUtil.showToast("没有找到SD卡，无法下载");
				} else if (netUtil.isNetworkConnected()) {
					downFile(verInfo.getUrl());
				} else {
					comUtil.showNetExceptionToast();
				}
			}
		});
		// With a forced update no dismiss button is added, and since the dialog cannot be
		// cancelled, the update button is the only way out.
		if (!verInfo.forcedUpdate) {
			dialogBuilder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		}
		updateDialog = dialogBuilder.create();
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.setCancelable(false);
		updateDialog.show();
	}

	/**
	 * Runs getUpdateInfo off the main thread and hands the result to onPostExecute, which runs on
	 * the main thread.
	 */
	class checkNewestVersionAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean hasNewer = false;
			if (getUpdateInfo()) {//版本更新
				int vercode = VersionUtil.getVerCode(getApplicationContext());
				Log.e(TAG, vercode + "===========verinfo" + verInfo.getDate());
				// 版本判断
				if (Integer.valueOf(verInfo.getDate()) > vercode) {
					hasNewer = true;
				}
			}
			return hasNewer;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// 版本更新
				doNewVersionUpdate();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * 点击对应按钮事件处理
	 */
	public void bottomClick(View v) {
	}

	/**
	 * 显示已是最新版本的对话框
	 */
	private void notNewVersionDlgShow() {
		String verName = VersionUtil.getVerName(this);
		String message = "当前版本:" + verName + "\n已是最新版,无需更新!";
		Dialog dialog = new AlertDialog.Builder(this).setTitle("软件更新").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	@SuppressWarnings("static-access")
	private void downFile(final String url) {
		// The progress dialog cannot be dismissed by the user; only myHandler cancels it once an
		// outcome arrives.
		udialog = new UpdateDialog(this, R.style.updateDialog);
		udialog.setCancelable(false);
		udialog.setCanceledOnTouchOutside(false);
		udialog.show();
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					length = entity.getContentLength();
					// Requires free space of at least twice the content length: a 10 MB package
					// needs 20 MB free; with a negative (unknown) length this check does not
					// block.
					if (CommonUtil.getSDFreeSize() < length * 2) {
						myHandler.sendEmptyMessage(SD_EXCEPTION);
					} else {
						udialog.progressBar.setMax((int) length);
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						File file = null;
						if (is != null) {
							// mkdir creates only the last directory level; failing that, the
							// download stops with CREATE_DIR_FAIL.
							File pathDir = new File(Constants.APP_DIRNAME);
							if (!pathDir.exists()) {
								if (!pathDir.mkdir()) {
									myHandler.sendEmptyMessage(CREATE_DIR_FAIL);
									return;
								}
							}
							// The data is written under a temporary name. It becomes the .apk only
							// after the byte count matches the content length (when one is given)
							// and the file is renamed.
							file = new File(Constants.APP_DIRNAME, "dingding.download");
							fileOutputStream = new FileOutputStream(file);
							// Each 128-byte chunk posts a progress message when the length is
							// known, so a 1 MB package posts about 8192 updates.
							byte[] buf = new byte[128];
							int currentLen = 0;
							while ((currentLen = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, currentLen);
								count += currentLen;
								if (length > 0) {
									myHandler.sendEmptyMessage(UPDATE_PROGRESS);
								}
							}
							is.close();
						}
						fileOutputStream.flush();
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						// A known length must equal the bytes received: 5000 expected and 4872
						// received reports DOWNLOAD_EXCEPTION; with an unknown length any count
						// passes.
						if (length >= 0 && count != length) {
							myHandler.sendEmptyMessage(DOWNLOAD_EXCEPTION);
						} else {
							File apkFile = new File(Constants.APP_DIRNAME, "dingding.apk");
							file.renameTo(apkFile);
							// A renamed package whose signature does not match the installed app
							// is deleted instead of being offered for install.
							if (hasOwnSignature(apkFile)) {
								myHandler.sendEmptyMessage(UPDATE);
							} else {
								apkFile.delete();
								myHandler.sendEmptyMessage(DOWNLOAD_EXCEPTION);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "IOException");
					myHandler.sendEmptyMessage(DOWNLOAD_FAILED);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Accepts the archive only when it can be parsed, carries at least one signature, has this
	 * app's package name and has the same signer set as the installed app; set comparison ignores
	 * order, and any exception returns false.
	 */
	private boolean hasOwnSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Built during activity construction, so it is bound to the main thread's looper and
	 * handleMessage can touch the dialog views.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 获取消息, 更新UI
			switch (msg.what) {
			case DOWNLOAD_EXCEPTION:
				comUtil.showToast("下载异常");
				udialog.cancel();
				break;
			case SD_EXCEPTION:
				comUtil.showToast("SD卡空间不够啦，请您先清理一下吧~");
				udialog.cancel();
				break;
			case DOWNLOAD_FAILED:
				comUtil.showToast("网络异常，下载失败");
				udialog.cancel();
				break;
			case UPDATE_PROGRESS:
				udialog.progressBar.setProgress(count);
				// The long multiply keeps count * 100 from overflowing int: 2560 of 10240 bytes
				// shows 25%; length is positive here, since progress is only sent when it is.
				udialog.progress.setText((int) (count * 100L / length) + "%");
				break;
			case UPDATE:
				udialog.cancel();
				update();
				break;
			case CREATE_DIR_FAIL:
				comUtil.showToast("创建目录失败，请查看SD卡是否正常");
				udialog.cancel();
				break;

			}
		};
	};

	/**
	 * Opens the system installer on the saved package through a file Uri, then ends this app's
	 * process right after handing off.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File dlFile = new File(Constants.APP_DIRNAME, "dingding.apk");
		intent.setDataAndType(Uri.fromFile(dlFile), "application/vnd.android.package-archive");
		startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 点击Back时回到桌面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back sends the user to the home screen instead of finishing this activity; other keys
		// get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * fragment导航点击事件
	 */
	public class FragmentClickListener implements View.OnClickListener {

		int index;

		public FragmentClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			changeTab(index);
		}
	}
	
	// 更新各fragment数据
	public void updateAllFragment(){
		try {
			if (calendarFragment!=null) {
				calendarFragment.updateCalendarView();
			}
			if (findFragment!=null) {
				findFragment.updateList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts DAY_OF_WEEK to a Monday-first 1..7 scale when the locale's week starts on Sunday:
	 * Sunday 1 becomes 0 and then 7, Monday 2 becomes 1; otherwise the raw value is kept, and the
	 * result is only logged.
	 */
	public void logWeekDay(){
		Calendar calendar = Calendar.getInstance();
		boolean isFirstSunday = (calendar.getFirstDayOfWeek() == Calendar.SUNDAY);
		//获取DAY_OF_WEEK, 一周从周日开始时把周日的数值转为7
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		Log.e(TAG, "DAY_OF_WEEK:" + calendar.getFirstDayOfWeek() + "--------------------" + weekDay);
		if (isFirstSunday) {
			weekDay = weekDay - 1;
			if (weekDay == 0) {
				weekDay = 7;
			}
		}
		Log.e(TAG, "DAY_OF_WEEK:" + calendar.getFirstDayOfWeek() + "--------------------" + weekDay);
	}
}
