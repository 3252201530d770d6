/*
 * Page calls for the app version and the push alias. setAlias only starts the request, and the
 * result reaches the page later through the name kept in setAliasBackName.
 */
package com.JSInterfacePlugins;

import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import com.elmevo.elevator.BuildConfig;
import com.elmevo.elevator.MainActivity;

public class NativeJS extends JSInterfaceActivity {

    public static MainActivity _mainActivity;

    //别名设置结果的回调名，由 MyJPushMessageReceiver 读取
    public static String setAliasBackName;

    private static int aliasSequence = 0;

    public NativeJS(MainActivity activity) {
        super(activity);
        _mainActivity = activity;
    }

    @JavascriptInterface
    public void getAppVersion() {
        _mainActivity.InvokeJSASyn("onGetAppVersion", BuildConfig.VERSION_NAME);
    }

    @JavascriptInterface
    public void setAlias(String alias, String backName) {
        // Only one name is kept, so a second call made before the answer arrives replaces it.
        setAliasBackName = backName;
        JPushInterface.setAlias(_mainActivity, ++aliasSequence, alias);
    }
}
