/*
 * Sends GET-style JSON requests through the application's shared Volley queue with the stored
 * cookie attached, and sorts each reply by its "status" field. makeRequest builds a
 * JsonObjectRequestImpl via reflection and allows one attempt with a 10-second timeout. A status
 * of 200 goes to reqSuccess, 401 triggers re-login, 409 shows a toast, and anything else goes to
 * reqError. Both listeners drop the result when the context is a finishing Activity. The static
 * Errcount is shared by all handlers and caps consecutive 401 re-logins at five.
 */
package com.pelderix.supercalendar.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pelderix.supercalendar.DingdingApplication;
import com.pelderix.supercalendar.JsonRequsetCookie;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Constructor;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley网络请求操作Helper类
 */
public abstract class VolleyHandler {

    private RequestQueue mQueue;
    /**
     * Reset to 0 by any 200 reply. Once it reaches 5, a 401 falls through to the final else branch
     * and is reported as an unknown server error.
     */
    private static int Errcount = 0; //权限过期（401）出错次数

    //获取请求队列
    private RequestQueue getRequestQueue() {
        // Lazily caches the application's queue; if that is still null, the check repeats on the
        // next call.
        if (mQueue == null) {
            mQueue = DingdingApplication.mQueue;
        }
        return mQueue;
    }

    /*使用Java反射机制构造并发送json请求*/
    protected void makeRequest(final Context context, final String url, final OnNetCallback<JSONObject> callback) {
        // Read each time a request is built, so the delayed retry picks up whatever cookie is
        // stored by then.
        final String localCookie = UserUtil.getCookie(context);
        final CommonUtil comUtil = new CommonUtil(context);

        // With a null callback nothing is sent at all.
        if (callback != null) {
            Request<JSONObject> request;
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Avoids calling back into an Activity that is closing; the error is only
                    // logged.
                    if (context instanceof Activity && ((Activity) context).isFinishing()) {
                        Log.e("activity finish", "error");
                    } else {
                        callback.reqError(error.getMessage());
                    }
                }
            };
            Response.Listener listener=new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (context instanceof Activity && ((Activity) context).isFinishing()) {
                        Log.e("activity finish", "error");
                    } else {
                        try {
                            //过滤出服务器返回错误
                            JSONObject obj = new JSONObject(response.toString());
                            // A missing "status" throws JSONException: the caller gets reqError.
                            String status = obj.get("status").toString();
                            // Comparing the toString() form means both a numeric 200 and a string
                            // "200" match.
                            if (status.equals("200")) {
                                callback.reqSuccess(obj);
                                Errcount = 0;
                            } else if (status.equals("401") && (Errcount < 5)) {
                                try {
                                    // For WeChat logins there is no retry and no callback; the
                                    // user is sent to LaunchActivity instead.
                                    if (comUtil.getSharedPreferencesString("loginfrom")
                                            .equals("weixin")) {
                                        comUtil.showToast("权限过期，需重新登录");
                                        UserUtil.loginWX(context);    //401权限过期,微信登录跳转到LaunchActivity
                                    } else {
                                        // Example: five 401 replies in a row raise Errcount from 0
                                        // to 5, each followed by a retry; a sixth gets the generic
                                        // error. The callback hears reqError("401") before each
                                        // retry, so it may later also get reqSuccess.
                                        Errcount++;
                                        callback.reqError("401");
                                        comUtil.LoginIn(); //重新登录，延迟0.5s后重发请求
                                        final Timer retryTimer = new Timer();
                                        retryTimer.schedule(new TimerTask() {

                                            @Override
                                            public void run() {
                                                // The TimerTask re-enters makeRequest on the timer's
                                                // thread, not the caller's.
                                                retryTimer.cancel(); // ends the timer's thread after this one run
                                                Log.e("VolleyHandler", "----------------------login again");
                                                makeRequest(context, url, callback);
                                            }
                                        }, 500);
                                    }
                                } catch (Exception e) {
                                    comUtil.showToast("权限异常");
                                    e.printStackTrace();
                                }
                            } else if (status.equals("409")) {
                                comUtil.showToastShort("你已经添加过该事件包");
                            } else {
                                callback.reqError("服务器未知错误");
                                comUtil.showToastShort("服务器未知错误");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.reqError("服务器未知错误");
                        }
                    }
                }
            };
            try {
                // If reflection fails, the error is logged and the method returns without queuing
                // anything or notifying the callback.
                Constructor<JsonObjectRequestImpl> constructor =
                        JsonObjectRequestImpl.class.getConstructor(
                                String.class,
        Response.Listener.class,
        Response.ErrorListener.class,
        String.class);
                request = constructor.newInstance(url, listener, errorListener, localCookie);
                // A 10000 ms timeout with 0 retries sends a timeout straight to errorListener.
                request.setRetryPolicy(new DefaultRetryPolicy(10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            } catch (Exception e) {
                L.e("error reflect", e);
                return;
            }
            getRequestQueue().add(request);
        }
    }

    private static class JsonObjectRequestImpl extends JsonRequsetCookie {

        public JsonObjectRequestImpl(String url,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener,
                                     String cookies) {
            // Passes null as the request body argument, together with the cookie string.
            super(url, null, listener, errorListener, cookies);
        }
    }

    public void jsonObjectRequest(final Context context, final String url, final OnNetCallback<JSONObject> callback) {
        makeRequest(context, url, callback);
    }


    /**
     * reqSuccess always receives a JSONObject, whatever T is.
     */
    public interface OnNetCallback<T> {
        void reqError(String error);

        void reqSuccess(JSONObject result);
    }

}
