/*
 * The constructor extracts only the resultStatus value from the raw pay text. A null or empty
 * input leaves it null, as does text with no resultStatus={...} entry.
 */
package com.yzq.rent.pay;

import android.text.TextUtils;

/**
 * 支付宝支付结果，读自 PayTask.pay 返回的文本：
 * resultStatus={9000};memo={...};result={...}
 */
public class PayResult {

    private String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        resultStatus = valueOf(rawResult, "resultStatus");
    }

    /**
     * key={...} 花括号中的内容；值本身可含花括号（如 result 中的 JSON），以 "};" 或最后一个 "}" 为止
     */
    private static String valueOf(String raw, String key) {
        String start = key + "={";
        // The key must start the text or follow a semicolon. This keeps a longer key ending in the
        // same name, such as xresultStatus={...}, from matching.
        int from = raw.startsWith(start) ? 0 : raw.indexOf(";" + start);
        if (from < 0) {
            return null;
        }
        from = raw.indexOf(start, from) + start.length();
        // For "resultStatus={9000};memo={}" the value runs from just after "{" to the first "};",
        // giving 9000. With no "};" after it, the last "}" ends the value.
        int to = raw.indexOf("};", from);
        if (to < 0) {
            to = raw.lastIndexOf("}");
        }
        return to < from ? null : raw.substring(from, to);
    }

    /**
     * 9000 成功，8000 处理中，4000 失败，6001 用户取消，6002 网络错误
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
