/* Stand-in for WeChat OpenSDK's WXAPIFactory (not served by any registry; no WeChat app here): the
 * link it makes finds WeChat not installed, so it supports no API level (0), registers nothing and
 * sends no request: a WeChat payment never happens. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
