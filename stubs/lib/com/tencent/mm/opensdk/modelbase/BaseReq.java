/* Stand-in for WeChat OpenSDK's BaseReq (not served by any registry): a request to the WeChat app. */
package com.tencent.mm.opensdk.modelbase;

/**
 * Empty here, while the SDK's BaseReq holds transaction and openId and declares getType and
 * checkArgs.
 */
public abstract class BaseReq {
}
