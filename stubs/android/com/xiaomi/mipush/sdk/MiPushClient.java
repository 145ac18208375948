/*
 * Stand-in for the Xiaomi push client (a push service that cannot be had here): registering does nothing.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        Log.e("MiPushClient", "push service not available, registerPush ignored");
    }
}
