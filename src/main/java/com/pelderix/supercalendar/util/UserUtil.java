/*
 * Reads and writes the current user's session values in the private "setting" SharedPreferences
 * file: login flag, first-start flag, user id, nickname, avatar URL, cookie, last find id,
 * registration id and a stored JSON string. When a key is absent, the getters return a default of
 * "", "0" or "yes". logout wipes every key except "regids", while loginWX only blanks the login
 * flag and reopens LaunchActivity. Several getters also leave the preferences object in the static
 * settings field.
 */
package com.pelderix.supercalendar.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelderix.supercalendar.LaunchActivity;

/**
 * 记录当前用户信息
 */
public class UserUtil {
    /**
     * Overwritten by getJson, isLogin, isFirstStart, getId, getCookie, getFindLast and getRegid on
     * each call; getNickname, getAvatar, logout and loginWX do not touch it.
     */
    public static SharedPreferences settings;

    /**
     * 获取json
     */
    public static String getJson(Context thisContext) {
        settings = thisContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return settings.getString("json", "");
    }

    /**
     * 判断是否登录
     */
    public static boolean isLogin(Context thisContext) {
        boolean sta = false;
        settings = thisContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Only the exact value "login" counts; a missing key yields "", so the result is false.
        if (settings.getString("islogin", "").equals("login")) {
            sta = true;
        }
        return sta;
    }

    /**
     * 判断是否第一次启动
     */
    public static boolean isFirstStart(Context thisContext) {
        boolean sta = true;
        settings = thisContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The default "yes" makes a missing key count as a first start; any stored value other
        // than "no" also returns true.
        if (settings.getString("isFirstStart", "yes").equals("no")) {
            sta = false;
        } else {
            sta = true;
        }
        return sta;
    }

    /**
     * 获取账户id
     */
    public static String getId(Context thisContext) {
        settings = thisContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return settings.getString("userid", "");
    }

    /**
     * 获取昵称
     */
    public static String getNickname(Context thisContext) {
        return thisContext.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("nickname", "");
    }

    /**
     * 获取头像URL
     */
    public static String getAvatar(Context thisContext) {
        return thisContext.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("avatar", "");
    }


    /**
     * 获取cookie
     */
    public static String getCookie(Context context) {
        settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return settings.getString("cookie", "");
    }

    /**
     * 获取最后一项id（last_findid）
     */
    public static String getFindLast(Context context) {
        settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return settings.getString("last_findid", "0");
    }

    /**
     * 获取registrationid
     */
    public static String getRegid(Context context) {
        settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return settings.getString("regids", "0");
    }


    /**
     * 用户登出，清除信息（保留registrationid）
     */
    public static void logout(Context thisContext) {
        SharedPreferences setting = thisContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Read before clear() so the registration id survives; if it was absent, "0" is written
        // back, so after logout the key exists with "0".
        String regids = setting.getString("regids", "0");
        SharedPreferences.Editor edit = setting.edit();
        edit.clear();
        edit.putString("regids", regids);
        // commit() writes synchronously; its boolean result is ignored.
        edit.commit();
    }

    /**
     * 权限过期，重新登陆
     */
    public static void loginWX(Context thisContext) {
        SharedPreferences setting = thisContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = setting.edit();
        // Blanking "islogin" makes isLogin return false while the id, cookie and other keys stay
        // stored.
        edit.putString("islogin", "");
        edit.commit();
        Intent intent = new Intent(thisContext, LaunchActivity.class);
        // Required because the context may be a non-Activity, such as an application context,
        // which cannot start an activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("login", true);
        thisContext.startActivity(intent);
    }
}
