package com.bribenor.kindergarten.utils.alipay;

import android.text.TextUtils;

/**
 * The answer of a payment, given as text of the form "resultStatus={9000};memo={...};result={...}":
 * the status code ("9000" paid, "8000" being confirmed, anything else failed) and the result text.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String param : rawResult.split(";")) {
            if (param.startsWith("resultStatus=")) {
                resultStatus = getValue(param);
            } else if (param.startsWith("result=")) {
                result = getValue(param);
            }
        }
    }

    private static String getValue(String param) {
        String value = param.substring(param.indexOf('=') + 1);
        if (value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
