/*
 * Gives the page two simple native calls: one passes a message to the activity's NativeAlert, the
 * other opens a URL in a separate SubWebViewActivity.
 */
package com.JSInterfacePlugins;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.elmevo.elevator.MainActivity;
import com.elmevo.elevator.SubWebViewActivity;

public class JSInterfaceCommon extends JSInterfaceActivity {

    public JSInterfaceCommon(MainActivity activity) {
        super(activity);
    }

    @JavascriptInterface
    public void showToast(String message) {
        activity.NativeAlert(message);
    }

    //在新的 webview 中打开支付等页面
    @JavascriptInterface
    public void openWebView(String url) {
        Intent intent = new Intent(activity, SubWebViewActivity.class);
        // SubWebViewActivity loads its page from this "url" extra, as the test shows.
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }
}
