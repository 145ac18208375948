/*
 * Performs a blocking HTTP GET with HttpURLConnection and returns the body as one string. Because
 * it blocks, Android requires it to run off the main thread.
 */
package com.pelderix.supercalendar.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetPostUtil {
    public static final String TAG = "GetPostUtil";

    /**
     * 发送GET请求，返回响应内容；失败时返回""
     */
    public static String sendGet(String url, String params) {
        StringBuilder result = new StringBuilder();
        // Params are appended after "?" only when non-empty. They are sent as given, with no
        // encoding.
        String urlName = (params == null || params.equals("")) ? url : url + "?" + params;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlName).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // The body is decoded as UTF-8 whatever charset the response declares. readLine drops
            // line breaks, so a multi-line body comes back joined into one line.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
            in.close();
        } catch (Exception e) {
            // Any error is logged, and whatever was read before it is returned, often an empty
            // string. This includes an error status, which makes getInputStream throw.
            Log.e(TAG, "sendGet failed: " + e);
        }
        return result.toString();
    }
}
