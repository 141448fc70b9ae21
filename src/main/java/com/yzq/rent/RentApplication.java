/*
 * Sets up, once at process start, the OkHttp client that every OkHttpUtils request in the app
 * shares. Host names resolve through HybridDns. An interceptor adds a "token" header to each
 * request.
 */
package com.yzq.rent;

import android.app.Application;

import com.king.base.util.PrefsUtils;
import com.yzq.rent.network.HybridDns;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 应用入口: 给网络请求配置 DNS 和 token 请求头
 */
public class RentApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(new HybridDns())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The token is read from preferences on every request, so a token saved
                        // after login applies at once. If none is saved, the header is still sent
                        // with an empty value.
                        String token = PrefsUtils.getString(RentApplication.this, "token", "");
                        return chain.proceed(chain.request().newBuilder().header("token", token).build());
                    }
                })
                .build();
        OkHttpUtils.initClient(client);
    }
}
