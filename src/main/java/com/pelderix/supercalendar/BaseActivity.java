/*
 * Base for the app's activities. Each instance gets its own CommonUtil and NetUtil, and the first
 * one created in the process also sets up the shared ImageLoader. A static isActive flag records
 * trips to the background: onStop clears it when no foreground process of this package is found,
 * and the next onResume sets it again.
 */
package com.pelderix.supercalendar;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetUtil;
import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.List;

public class BaseActivity extends FragmentActivity {
	/**
	 * Static, so the image-loader configuration is built once per process and reused by every
	 * later activity.
	 */
	static ImageLoaderConfiguration configuration;
	/**
	 * Shared log tag; subclasses such as AddActivity log under it too.
	 */
	public static String TAG = "BaseActivity";
	public CommonUtil comUtil;
	public NetUtil netUtil;

    private RequestQueue mQueue;
	/**
	 * Static and shared by all activities. It starts true and turns false only after an onStop
	 * that finds the app out of the foreground.
	 */
	public static boolean isActive = true;

	/**
	 * Looks for a running process whose name equals the package name and whose importance is
	 * IMPORTANCE_FOREGROUND. It returns false when the system gives no list or no process matches.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the device

		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		boolean isOnForeground = false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isOnForeground = true;
				break;
			}
		}

		return isOnForeground;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag changes only when no foreground process of this package is found at this point
		// in onStop.
		if (isAppOnForeground() == false) {
			isActive = false;
			Log.e(TAG, "-------------background");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the return from the background is logged; resuming while already active does
		// nothing here.
		if (isActive == false) {
			isActive = true;
			Log.e(TAG, "-------------foreground");
		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Both helpers are created before super.onCreate, so a subclass can use them as soon as
		// its own call to super returns.
		if (comUtil == null) {
			comUtil = new CommonUtil(getApplicationContext());
		}
		if (netUtil == null) {
			netUtil = new NetUtil(getApplicationContext());
		}

		if (configuration==null){
			// Two low-priority loader threads, a FIFO queue, a weak memory cache with images
			// capped at 480x640, a 50 MB (52428800-byte) disk cache with MD5 file names, one size
			// per image in memory, and debug logging.
			configuration=new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2)
					.memoryCacheExtraOptions(480, 640)
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.threadPoolSize(2)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.memoryCache(new WeakMemoryCache())
					.discCacheSize(50 * 1024 * 1024)
					.denyCacheImageMultipleSizesInMemory().writeDebugLogs().build();
		}
		// ImageLoader is a process-wide singleton, so init runs once and later activities skip it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(configuration);
		}

		super.onCreate(savedInstanceState);
	}


}
