/*
 * Stand-in for the JPush Android client, which no registry serves (nor its push server): called members only.
 * setAlias checks the alias as the service would and answers the app's JPushMessageReceiver by a broadcast.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

public class JPushInterface {

    public static final String EXTRA_SEQUENCE = "sequence";
    public static final String EXTRA_ALIAS = "alias";
    public static final String EXTRA_ERROR_CODE = "errorCode";

    private static final int ERROR_NOT_INITIALISED = 1;
    private static final int ERROR_INVALID_ALIAS = 2;
    private static final int MAX_ALIAS_BYTES = 40;

    private static Context appContext;

    //替身没有调试日志
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        int errorCode = 0;
        if (appContext == null) {
            errorCode = ERROR_NOT_INITIALISED;
        } else if (alias == null || alias.getBytes(StandardCharsets.UTF_8).length > MAX_ALIAS_BYTES
                || !alias.matches("[A-Za-z0-9_\\u4e00-\\u9fa5@!#$&*+=.|]+")) {
            errorCode = ERROR_INVALID_ALIAS;
        }
        //由应用清单中声明的 JPushMessageReceiver 接收
        context.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra(EXTRA_SEQUENCE, sequence)
                .putExtra(EXTRA_ALIAS, alias).putExtra(EXTRA_ERROR_CODE, errorCode));
    }
}
