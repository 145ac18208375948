/*
 * Provides one lazily created, process-wide instance of the VolleyHandler request helper.
 * getInstance is synchronized so that concurrent first calls share the same instance.
 */
package com.pelderix.supercalendar.util;

/**
 * 网络请求入口（单例）
 */
public class NetApi extends VolleyHandler {
    private static NetApi instance;

    public static synchronized NetApi getInstance() {
        if (instance == null) {
            instance = new NetApi();
        }
        return instance;
    }
}
