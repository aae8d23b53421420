package com.bribenor.kindergarten.utils.alipay;

/**
 * The answer of a payment, given as text of the form "resultStatus={9000};memo={...};result={...}":
 * the status code ("9000" paid, "8000" being confirmed, anything else failed) and the result text.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        for (String param : rawResult.split(";")) {
            if (param.startsWith("resultStatus=")) {
                resultStatus = getValue(param);
            } else if (param.startsWith("result=")) {
                result = getValue(param);
            }
        }
    }

    private static String getValue(String param) {
        return param.substring(param.indexOf("={") + 2, param.length() - 1);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
