/*
 * Wraps a Volley JSON object request so that a stored cookie string goes out in the Cookie header,
 * and any Set-Cookie header on the reply is copied into the parsed JSON under the key "cookie".
 * The cookie can be given to the constructor or set later, but it must be set before Volley asks
 * for headers. The returned cookie reaches the caller's listener inside the result object.
 */
package com.pelderix.supercalendar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON请求（body为null时为GET）：发送本地保存的cookie，并把服务器返回的Set-Cookie放入返回json的"cookie"字段
 */
public class JsonRequsetCookie extends JsonObjectRequest {
    /**
     * Sent only when it is non-null and non-empty. Otherwise the headers stay exactly as the
     * superclass built them.
     */
    private String sendCookie;

    public JsonRequsetCookie(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    public JsonRequsetCookie(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener, String cookie) {
        this(url, jsonRequest, listener, errorListener);
        setSendCookie(cookie);
    }

    public void setSendCookie(String cookie) {
        sendCookie = cookie;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the superclass map into a fresh HashMap rather than writing into it, so the
        // Cookie entry is added on top of a new map on every call.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        if (sendCookie != null && !sendCookie.equals("")) {
            headers.put("Cookie", sendCookie);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> res = super.parseNetworkResponse(response);
        // Only the one value the headers map holds for Set-Cookie is read. It is attached only
        // when parsing succeeded, because a failed Response has no result object to write into.
        String cookie = response.headers.get("Set-Cookie");
        if (res.isSuccess() && cookie != null) {
            try {
                res.result.put("cookie", cookie);
            } catch (JSONException e) {
                // A failed put is only logged. The response is still delivered, just without the
                // cookie field.
                e.printStackTrace();
            }
        }
        return res;
    }
}
