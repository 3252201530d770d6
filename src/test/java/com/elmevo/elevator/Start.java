/*
 * Asserts nothing and only prints what the launched app set up and then what it sends the page, so
 * it passes whatever the output, unless launching or a task throws.
 */
package com.elmevo.elevator;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

//启动示例：由启动器启动 MainActivity，代替 WebView 通知页面加载完成，打印加载的网址、接口和执行的 JS
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowWebView page = shadowOf(activity.webView);
        System.out.println("loaded: " + page.getLastLoadedUrl());
        for (String name : new String[]{"nativeApi", "nativeBLEPrinter", "nativeImageCrop", "NativeJS"}) {
            System.out.println("bridge " + name + ": " + page.getJavascriptInterface(name));
        }
        page.getWebViewClient().onPageFinished(activity.webView, page.getLastLoadedUrl());
        // Running tasks one at a time shows each script as it is evaluated; a task that evaluates
        // nothing prints the previous script again.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            System.out.println("evaluated: " + page.getLastEvaluatedJavascript());
        }
    }
}
