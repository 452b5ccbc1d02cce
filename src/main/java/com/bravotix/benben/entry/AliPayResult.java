/*
 * Splits the raw pay result on semicolons and keeps the text inside each key's braces. Keys absent
 * from the string stay null.
 */
package com.bravotix.benben.entry;

import android.text.TextUtils;

/**
 * 说明:支付宝同步返回结果, 格式 resultStatus={9000};memo={...};result={...}
 */
public class AliPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AliPayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) return;
        for (String item : rawResult.split(";")) {
            // resultStatus must be tested before result, because startsWith("result") is also true
            // for a resultStatus item. Swapping the branches would store the status under result.
            if (item.startsWith("resultStatus")) {
                resultStatus = getValue(item, "resultStatus");
            } else if (item.startsWith("result")) {
                result = getValue(item, "result");
            } else if (item.startsWith("memo")) {
                memo = getValue(item, "memo");
            }
        }
    }

    /**
     * Takes the text between "key={" and the last "}", so "resultStatus={9000}" gives "9000". A
     * malformed item such as "memo=x" yields an empty string instead of throwing.
     */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        int end = content.lastIndexOf("}");
        if (!content.startsWith(prefix) || end < prefix.length()) return "";
        return content.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }
}
