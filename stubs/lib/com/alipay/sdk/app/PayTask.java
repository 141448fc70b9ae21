/* Stand-in for Alipay's PayTask (not served by any registry; no Alipay app or server here): a payment
 * answers cancelled (resultStatus 6001), unless a test's own call to setResultForTest chose another
 * resultStatus. The answer is Alipay's result text, "resultStatus={..};memo={..};result={..}". */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String CANCELLED = "6001";
    private static volatile String testStatus;

    public PayTask(Activity activity) {
    }

    /** Stand-in only, for tests: the resultStatus every later payment answers; null goes back to cancelled. */
    public static void setResultForTest(String resultStatus) {
        testStatus = resultStatus;
    }

    /**
     * Ignores both arguments and pays nothing, unlike the SDK's pay, which runs the order through
     * Alipay.
     */
    public String pay(String orderInfo, boolean showPayLoading) {
        String status = testStatus != null ? testStatus : CANCELLED;
        String memo = CANCELLED.equals(status) ? "用户取消" : "";
        return "resultStatus={" + status + "};memo={" + memo + "};result={}";
    }
}
