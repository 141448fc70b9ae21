/* Stand-in for okhttputils' RequestCall (not served by any registry): sends the request over the
 * client given to OkHttpUtils.initClient; a status other than 2xx or any exception goes to onError.
 * A call cancelled by OkHttpUtils.cancelTag before its answer is handled reaches no callback. */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Only the asynchronous execute is here; okhttputils' RequestCall also runs synchronously and sets
 * per-call timeouts.
 */
public class RequestCall {

    /** calls whose answer the main thread has not handled yet */
    public static final List<Call> PENDING = new ArrayList<>();

    private final Request request;
    private final int id = 0;

    public RequestCall(Request request) {
        this.request = request;
    }

    /**
     * A null callback is not replaced, whereas okhttputils substitutes a default callback that
     * does nothing.
     */
    public <T> void execute(final Callback<T> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Call pending = OkHttpUtils.getOkHttpClient().newCall(request);
        synchronized (PENDING) {
            PENDING.add(pending);
        }
        pending.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(mainHandler, callback, call, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A cancelled call is dropped silently; okhttputils instead hands it
                            // to onError with an IOException.
                            if (handled(call)) {
                                callback.onResponse(result, id);
                            }
                        }
                    });
                } catch (Exception e) {
                    postError(mainHandler, callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void postError(Handler mainHandler, final Callback<?> callback, final Call call, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handled(call)) {
                    callback.onError(call, e, id);
                }
            }
        });
    }

    /** Takes the call off the pending list; false when it was cancelled. */
    private static boolean handled(Call call) {
        synchronized (PENDING) {
            PENDING.remove(call);
        }
        return !call.isCanceled();
    }
}
