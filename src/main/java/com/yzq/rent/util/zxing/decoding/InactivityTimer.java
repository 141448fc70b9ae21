/*
 * Finishes the given activity after a fixed period with no activity. A Runnable posted on the main
 * looper calls finish, and onActivity cancels and re-posts it, so only the latest countdown is
 * ever pending. The constructor starts the first countdown.
 */
package com.yzq.rent.util.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面闲置 5 分钟（其间没有 onActivity）后关闭该界面，以免相机一直开着耗电
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    /**
     * 有动作，重新计时
     */
    public void onActivity() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
