/* Stand-in for okhttputils' OkHttpUtils (not served by any registry): holds the OkHttpClient handed to
 * initClient, starts the request builders the app chains and cancels the calls made with a tag. */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OtherRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static final OkHttpUtils instance = new OkHttpUtils();
    private static OkHttpClient client;

    public static OkHttpUtils getInstance() {
        return instance;
    }

    /** Cancels the calls made with the tag whose answers are not handled yet: they reach no callback. */
    public void cancelTag(Object tag) {
        synchronized (RequestCall.PENDING) {
            for (Call call : RequestCall.PENDING) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    public static void initClient(OkHttpClient okHttpClient) {
        // Each call replaces the client, and there is none before the first; okhttputils builds a
        // default client when none is given and ignores later calls.
        client = okHttpClient;
    }

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static OtherRequestBuilder put() {
        return new OtherRequestBuilder("PUT");
    }

    public static OtherRequestBuilder delete() {
        return new OtherRequestBuilder("DELETE");
    }
}
