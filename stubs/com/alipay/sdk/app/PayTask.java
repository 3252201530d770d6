/*
 * Stand-in for the Alipay SDK (a payment service): intercepts Alipay H5 pay pages only and answers, on another
 * thread, unpaid (6001) with the page's return_url; only a test's setResultCodeForTest changes the code.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {

    private static String resultCode = "6001";

    public PayTask(Activity activity) {
    }

    public static void setResultCodeForTest(String code) {
        resultCode = code;
    }

    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, final H5PayCallback callback) {
        final Uri uri = Uri.parse(url);
        boolean alipay = "https".equals(uri.getScheme()) && ("." + uri.getHost()).endsWith(".alipay.com");
        if (!alipay && !"alipays".equals(uri.getScheme())) {
            return false;
        }
        final String code = resultCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(new H5PayResultModel(code, uri.getQueryParameter("return_url")));
            }
        }).start();
        return true;
    }
}
