// Stand-in for the Alipay payment client (billing). No payment service can be reached here, so every
// payment answers unpaid: resultStatus 4000 (payment failed). Main code has no way to change that;
// only a test placed in this package (src/test/java/com/alipay/sdk/app/) may set the package-private
// field `paid`, which then answers resultStatus 9000.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** Written only by tests in this package; false = every payment answers unpaid. */
    static boolean paid = false;

    public PayTask(Activity activity) {
    }

    /**
     * Answers in the form "resultStatus={..};memo={..};result={..}".
     */
    public String pay(String orderInfo, boolean showLoading) {
        if (paid) {
            return "resultStatus={9000};memo={paid};result={}";
        }
        return "resultStatus={4000};memo={not paid: no payment service};result={}";
    }
}
