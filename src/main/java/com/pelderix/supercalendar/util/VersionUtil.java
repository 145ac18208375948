/*
 * Reads the installed package's version name and version code, returning "" or -1 if the package
 * lookup fails. Also fetches the latest version description from the update server as raw JSON
 * text, using a blocking GET.
 */
package com.pelderix.supercalendar.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.util.ArrayMap;

public class VersionUtil {

    /**
     * 当前版本名称
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 当前版本号
     */
    public static int getVerCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * 从服务器获取最新版本信息（json）
     */
    public static String getVersionFromServer(Context context) {
        // CommonUtil builds the full URL from the base address and an empty parameter map, so
        // sendGet receives no extra params. The call blocks and must not run on the main thread.
        String url = new CommonUtil(context).getURL("http://server.example:1336/version?", new ArrayMap<String, String>());
        return GetPostUtil.sendGet(url, null);
    }
}
