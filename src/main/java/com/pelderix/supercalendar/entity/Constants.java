/*
 * Holds app-wide constants: the download directory under external storage, computed once when the
 * class loads, and the drawable used as the notification icon.
 */
package com.pelderix.supercalendar.entity;

import android.os.Environment;

import com.pelderix.supercalendar.R;

public class Constants {
    /**
     * 更新包下载目录
     */
    public static final String APP_DIRNAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dingding";
    /**
     * 通知栏图标
     */
    public static final int NOTIFICATION_DRAWABLE = R.drawable.ic_launcher;
}
