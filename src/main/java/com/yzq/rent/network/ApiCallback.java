/*
 * Reads each response body once as text, logs it while ApiUrls.DEBUG_ENABLED is true, checks that
 * it parses as a BaseResponse, and returns the raw string as the callback result.
 */
package com.yzq.rent.network;

import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Response;

public abstract class ApiCallback extends Callback {
    @Override
    public Object parseNetworkResponse(Response response, int id) throws Exception {
        return readBody(response, id);
    }

    /**
     * 读取响应内容,调试模式下输出日志
     */
    public String readBody(Response response, int id) throws Exception {
        // An OkHttp body can be read only once, so the later steps reuse this string.
        String result = response.body().string();
        if (ApiUrls.DEBUG_ENABLED) com.king.base.util.Logger.error(result);
        // a body that is not a JSON envelope throws here, so the call ends in onError
        new Gson().fromJson(result, BaseResponse.class);
        return result;
    }

}
