/*
 * Robolectric tests that launch MainActivity and drive its WebView, clients and JavaScript
 * bridges, as well as SubWebViewActivity, through shadows. Answers to the page are read back as
 * the last evaluated script, so the helpers idle the main looper first and strip the
 * backName('...') wrapper before parsing the JSON. Push and payment run against the stub JPush and
 * Alipay classes, and printing against the Bluetooth shadows.
 */
package com.elmevo.elevator;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.*;

import com.JSInterfacePlugins.*;
import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.webView;
        page = shadowOf(webView);
    }

    private <T> T bridge(String name) {
        // Unchecked cast: the caller's target type decides T, so a wrong type surfaces as a
        // ClassCastException at the call site.
        return (T) page.getJavascriptInterface(name);
    }

    private String lastJS() {
        // Runs every queued main-looper task first, so scripts posted to the page are evaluated
        // before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return page.getLastEvaluatedJavascript();
    }

    //回调 backName('...') 中的 JSON
    private JSONObject lastResult(String backName) throws Exception {
        String js = lastJS();
        assertTrue(js, js.startsWith("javascript:" + backName + "('"));
        // 13 is the length of "javascript:" plus "('", and the last two characters dropped are
        // "')"; for onAlias the JSON starts at index 20. Doubled backslashes are collapsed to
        // single ones before parsing.
        return new JSONObject(js.substring(backName.length() + 13, js.length() - 2).replace("\\\\", "\\"));
    }

    @Test
    public void startLoadsPageWithBridges() {
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertTrue(bridge("nativeApi") instanceof JSInterfaceCommon);
        assertTrue(bridge("nativeBLEPrinter") instanceof BLEPrinter);
        assertTrue(bridge("nativeImageCrop") instanceof SelectImageAndCrop);
        assertTrue(bridge("NativeJS") instanceof NativeJS);
    }

    @Test
    public void pageFinishedFirstTimeTellsPageAndVersion() {
        page.getWebViewClient().onPageFinished(webView, "");
        // runOneTask runs only the first queued task, so the page-loaded call is checked before
        // the version answer that follows it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:onViewFinishedLoad()", page.getLastEvaluatedJavascript());
        assertEquals("javascript:onGetAppVersion('1.0.0')", lastJS());
        page.getWebViewClient().onPageFinished(webView, "");
        // A second finish queues nothing: only the first load notifies the page.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void linksGoToDialerPageOrSystem() {
        WebViewClient client = page.getWebViewClient();
        // tel: links are kept out of the WebView and handed on as an intent carrying the same
        // data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:400-800-1234"));
        assertEquals("tel:400-800-1234", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html#/about");
        assertEquals("file:///android_asset/index.html#/about", page.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://example.org/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        //没有应用能打开时不崩溃
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
    }

    @Test
    public void backKeyGoesBackPastSecondPage() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        page.pushEntryToHistory("a");
        page.pushEntryToHistory("b");
        // With two history entries, back does not call goBack.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, page.getGoBackInvocations());
        page.pushEntryToHistory("c");
        // A third entry makes back call goBack.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void permissionRequestIsGranted() {
        // A one-element array lets the anonymous request store what it was granted.
        final String[][] granted = new String[1][];
        page.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);
    }

    @Test
    public void fileChooserHandsPickedFilePhotoOrNullToPage() {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        //targetSdk 30 起系统不经媒体库转换拍照的 file: 输出（这里没有媒体库）
        activity.getApplicationInfo().targetSdkVersion = 30;
        final List<Uri[]> answers = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { answers.add(value); }
        };
        page.getWebChromeClient().onShowFileChooser(webView, callback, null);
        // The chooser is started with request code 1, which the three results below reuse.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/file/7")));
        assertEquals("content://media/file/7", answers.get(0)[0].toString());

        page.getWebChromeClient().onShowFileChooser(webView, callback, null);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        // OK with no result data gives the page a file: URI named img_*.jpg instead.
        assertTrue(answers.get(1)[0].toString().matches("file:/.*/img_.*\\.jpg"));

        page.getWebChromeClient().onShowFileChooser(webView, callback, null);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // A cancel hands over null, not an empty array, so the page's callback is still answered.
        assertNull(answers.get(2));
    }

    @Test
    public void showToastShowsMessage() {
        this.<JSInterfaceCommon>bridge("nativeApi").showToast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAliasAnswersPage() throws Exception {
        NativeJS nativeJS = bridge("NativeJS");
        // The stub JPushInterface answers by broadcast; lastJS idles the looper so that the
        // broadcast is delivered and the page answered.
        nativeJS.setAlias("user_1", "onAlias");
        assertEquals("javascript:onAlias('{\"status\":1,\"msg\":\"Alias注册成功\",\"data\":\"\"}')", lastJS());
        // An empty alias fails the stub's alias pattern, which needs at least one character.
        nativeJS.setAlias("", "onAlias");
        assertEquals("Alias注册失败", lastResult("onAlias").getString("msg"));
    }

    @Test
    public void notificationClickOpensPathByMessageType() {
        // messageType 3 opens the tender notice page with tenderNoticeID, and messageID becomes
        // the second argument.
        controller.newIntent(new Intent().putExtra("cn.jpush.android.EXTRA", "{messageType:3,tenderNoticeID:T9,messageID:M1}"));
        assertEquals("javascript:openViewFromNotification('/tenderDetail?tenderNoticeID=T9','M1')", lastJS());
        // messageType 5 opens the user's tender page; with no messageID the second argument is
        // empty.
        controller.newIntent(new Intent().putExtra("cn.jpush.android.EXTRA", "{messageType:5,tenderID:P2}"));
        assertEquals("javascript:openViewFromNotification('/myTenderDetail?tenderID=P2','')", lastJS());
    }

    @Test
    public void selectImageCropsAndAnswersDataUrl() throws Exception {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        SelectImageAndCrop crop = bridge("nativeImageCrop");
        // 200 by 100 should reach the crop intent as both aspect and output size.
        crop.selectImage(200, 100, "onImage");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropping = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(picked, cropping.getData());
        assertEquals(100, cropping.getIntExtra("aspectY", 0));
        //代替裁剪应用写入图片
        FileOutputStream out = new FileOutputStream(((Uri) cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // These five bytes encode to the eight Base64 characters checked below.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        out.close();
        // requestCode + 1 is 102, the crop code, since the pick used 101.
        activity.onActivityResult(pick.requestCode + 1, Activity.RESULT_OK, null);
        assertEquals("data:image/jpeg;base64,/9gBAgM=", lastResult("onImage").getString("data"));

        crop.selectImage(200, 100, "onImage");
        // A cancelled pick answers status 0 without starting a crop.
        activity.onActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(0, lastResult("onImage").getInt("status"));
    }

    @Test
    public void printWritesGbkTextInPiecesOf20() throws Exception {
        String mac = "00:11:22:33:44:55";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BLEPrinter printer = bridge("nativeBLEPrinter");
        printer.print(mac, "OK", "onPrint");
        // The adapter starts disabled here, so print answers status 0 at once.
        assertEquals(0, lastResult("onPrint").getInt("status"));
        shadowOf(adapter).setEnabled(true);
        //22 字节：先写 20 字节，再写最后 2 字节
        printer.print(mac, "电梯维保单 No.12345 OK", "onPrint");
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
        // A single characteristic with PROPERTY_WRITE, so it becomes the print target.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection runs discovery and all writes before the next line, which reads
        // them without idling the looper.
        shadowOf(gatt).notifyConnection(mac);
        // The 22 GBK bytes end with "OK", the 2-byte second piece.
        assertArrayEquals("OK".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(1, lastResult("onPrint").getInt("status"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void contentHeightFollowsKeyboard() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int full = webView.getRootView().getHeight();
        // Halving the display shrinks the visible frame as a keyboard would: with a full height of
        // 800, 400 is missing, more than a quarter, so the height becomes 400.
        display.setHeight(full / 2);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, webView.getLayoutParams().height);
        display.setHeight(full);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, webView.getLayoutParams().height);
    }

    private ActivityController<SubWebViewActivity> openSub(String url) {
        // Builds SubWebViewActivity with only the url extra and runs it to resumed.
        return Robolectric.buildActivity(SubWebViewActivity.class, new Intent().putExtra("url", url)).setup();
    }

    @Test
    public void openWebViewStartsSubWebView() {
        this.<JSInterfaceCommon>bridge("nativeApi").openWebView("https://shop.example/pay");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The recorded intent is launched by hand, since Robolectric records activity starts
        // without performing them.
        SubWebViewActivity sub = Robolectric.buildActivity(SubWebViewActivity.class, started).setup().get();
        // mWebView is private, so it is read by reflection.
        assertEquals("https://shop.example/pay", shadowOf(ReflectionHelpers.<WebView>getField(sub, "mWebView")).getLastLoadedUrl());
    }

    @Test
    public void subWebViewClosesOnSameUrlOrBackAndWarnsOnEmpty() {
        ActivityController<SubWebViewActivity> sub = openSub("https://shop.example/pay");
        // A pause and resume while still on the first URL finishes the activity.
        sub.pause().resume();
        assertTrue(sub.get().isFinishing());
        SubWebViewActivity other = openSub("https://shop.example/pay").get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        openSub("");
        assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    //等待支付回调线程
    private void waitForPayResult(ShadowWebView pay) throws InterruptedException {
        // Polls up to 200 times at 10 ms each, about 2 seconds, idling the main looper every
        // round, until a toast or a script shows that the stub's answer has come back from its
        // thread.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && pay.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void payLinksGoToWeixinAlipayOrLoadWithReferer() throws Exception {
        SubWebViewActivity sub = openSub("https://shop.example/pay").get();
        WebView view = ReflectionHelpers.getField(sub, "mWebView");
        ShadowWebView pay = shadowOf(view);
        WebViewClient client = pay.getWebViewClient();
        // weixin: links are started as an activity for the system to open.
        client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1");
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(sub).getNextStartedActivity().getDataString());

        String alipay = "https://mclient.alipay.com/cashier?return_url=https%3A%2F%2Fshop.example%2Fdone";
        // The stub claims this URL because its host ends in .alipay.com, and it answers 6001 by
        // default.
        client.shouldOverrideUrlLoading(view, alipay);
        waitForPayResult(pay);
        assertEquals("支付失败，错误代码为:6001", ShadowToast.getTextOfLatestToast());
        // Clearing the toast lets the next wait stop on the script rather than on the old toast.
        ShadowToast.reset();
        PayTask.setResultCodeForTest("9000");
        client.shouldOverrideUrlLoading(view, alipay);
        waitForPayResult(pay);
        // The code is static, so it is set back before asserting; later tests keep the default
        // even if this one fails.
        PayTask.setResultCodeForTest("6001");
        // On 9000 the page gets return_url, decoded from the query.
        assertEquals("javascript:onPayResult('https://shop.example/done')", pay.getLastEvaluatedJavascript());

        client.shouldOverrideUrlLoading(view, "https://shop.example/next");
        // Other links are loaded with a fixed Referer header.
        assertEquals("http://www.example", pay.getLastAdditionalHttpHeaders().get("Referer"));
    }
}
