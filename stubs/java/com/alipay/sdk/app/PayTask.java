// Stand-in for Alipay's SDK PayTask (com.alipay.sdk:alipaysdk-android): the served SDK reaches Alipay's own servers
// (outside this machine) once its repeat-request guard lets a call through. A payment service, so it always answers
// unpaid: the result string says the payment was not completed (status 6001), in the SDK's own format.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={支付未完成};result={}";
    }
}
