/*
 * Stand-in for the WeChat open SDK (a sign-in service that cannot be had here): only what the app calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
