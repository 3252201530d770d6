/*
 * Hosts the app's bundled web page in a WebView and bridges it to native code. onCreate builds the
 * bridge object and the WebView; initWebView registers four JavaScript interface objects, which
 * are also kept in JSList so activity results can be routed to them, and then loads the local
 * index page. Native code calls page functions through InvokeJSASyn, which posts to the WebView's
 * thread and builds a javascript: call from escaped, single-quoted arguments. A file input in the
 * page opens a chooser for content or a camera photo, and the pending callback waits in a field
 * until onActivityResult answers it. Notification taps arriving through onNewIntent are mapped to
 * a page route and passed to the page.
 */
package com.elmevo.elevator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.JSInterfacePlugins.BLEPrinter;
import com.JSInterfacePlugins.JSInterfaceActivity;
import com.JSInterfacePlugins.JSInterfaceCommon;
import com.JSInterfacePlugins.NativeJS;
import com.JSInterfacePlugins.SelectImageAndCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity  {

    private static final String TAG =  MainActivity.class.getSimpleName();
    /**
     * Must be assigned before initWebView runs, because initWebView registers this field with the
     * page as "nativeApi".
     */
    JSInterfaceCommon jsInterface = null;

    public WebView webView = null;

    /**
     * Every object registered through AddJSInterface, in registration order; onActivityResult
     * offers each result to them in this order before its own file-upload handling.
     */
    protected List<JSInterfaceActivity> JSList = new ArrayList<JSInterfaceActivity>();

    private static final int FILE_CHOOSER_REQUEST=1;

    /**
     * A "file:" URI string for the temp photo made by the latest chooser; it is returned when the
     * camera app comes back with no data URI.
     */
    private String mCameraPhotoPath;
    /**
     * Pending callback from the older openFileChooser path; it takes a single Uri rather than an
     * array.
     */
    private ValueCallback mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; each request has to be answered with
     * onReceiveValue, so every path below either delivers a result or null and then clears this
     * field.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    String fileUploadResult = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackground(null);

        jsInterface = new JSInterfaceCommon(this);

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview1);
        initWebView(webView);

        AndroidBug5497Workaround.assistActivity(this);

        // Starts the push SDK with debug logging on; taps on its notifications come back through
        // onNewIntent with the SDK's extras.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        try{
            // Pauses onCreate for one second before it returns; an interruption is only logged.
            Thread.sleep(1000);//睡眠1S
        }catch (InterruptedException e){
            e.printStackTrace();
        }

    }

    private void initWebView(WebView webview){
        WebSettings webSettings = webview.getSettings();

        webSettings.setJavaScriptEnabled(true);//可用JS
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);  //支持缩放,前提是setJavaScriptEnabled(true)
        webSettings.setBuiltInZoomControls(true); //缩放控件
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  //优先使用缓存
        webSettings.setAllowFileAccess(true);  //可以读取文件缓存(manifest生效)
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持打开新窗口
        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式

        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);  //HTML5 Local Storage
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowContentAccess(true);

        // Turns on remote debugging for every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);

        // Each name becomes a global object in the page; AddJSInterface also records it in JSList
        // for result dispatch.
        AddJSInterface(jsInterface,"nativeApi");
        AddJSInterface(new BLEPrinter(this),"nativeBLEPrinter");
        AddJSInterface(new SelectImageAndCrop(this),"nativeImageCrop");

        // Kept final because the WebViewClient below calls getAppVersion on it after the first
        // page load.
        final NativeJS nativeJS = new NativeJS(this);

        AddJSInterface(nativeJS,"NativeJS");


        webView.loadUrl("file:///android_asset/index.html");  //路径为asset目录下

        webView.setWebViewClient(new WebViewClient() {
            // onPageFinished fires for every finished navigation, so this flag limits the startup
            // calls to the first load of this activity instance.
            private boolean isLoad = true;  //为false时页面已经加载完成

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isLoad) {
                    InvokeJSASyn("onViewFinishedLoad");
                    nativeJS.getAppVersion();
                    isLoad = false;
                }
            }

            @Override  //重写 shouldOverrideUrlLoading for load 'tel:' succeed
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true at the end means the WebView never follows a link on its own:
                // tel: links go to the dialer, asset pages are loaded here explicitly, and
                // anything else goes to an external app.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("file:///android_asset/")) {
                    view.loadUrl(url);
                } else {
                    //非本地页面交由系统打开，不在带有原生接口的webview中加载
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        webView.setWebChromeClient(CreateWebChromeClient());

    }

    private WebChromeClient CreateWebChromeClient()
    {
        return new WebChromeClient(){
            // Android 5.0以上
            /**
             * 当页面使用中需要用到摄像头，录音等权限的时候，在此直接授予页面请求的权限
             */
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Grants every requested resource on the UI thread without asking the user.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        request.grant(request.getResources());
                    }
                });
            }

            //Android 5.0以上 js选择文件
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser still waiting for an answer gets null first, so the earlier callback
                // is not lost when the field is overwritten.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                startFileChooser();
                return true;
            }

            //Android 5.0以下 js选择文件
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                startFileChooser();
            }
        };
    }

    //选择文件，或拍照存入 createImageFile()
    private void startFileChooser() {
        // Offers openable content of any MIME type; the camera is added as an extra initial choice
        // only when a temp image file could be created.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, null);
        File photoFile = createImageFile();
        if (photoFile != null) {
            mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        }
        // The result comes back to onActivityResult under FILE_CHOOSER_REQUEST, after the plugins
        // in JSList have had a chance to claim it.
        startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST);
    }


    //以下js上传文件需要
    @Nullable
    public static File createImageFile() {
        // createTempFile appends a random part before ".jpg", so two calls in the same second
        // still get distinct files; an IOException yields null.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+ timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        try {
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }



    /**
     * Registers the object with the page under jsname and adds it to JSList so it also receives
     * onActivityResult.
     */
    private void AddJSInterface(JSInterfaceActivity act,String jsname){
        webView.addJavascriptInterface(act, jsname);
        JSList.add(act);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        WebBackForwardList history = webView.copyBackForwardList();
        // Back goes back in page history only when the current index is above 1; with history
        // [index, pageA] at index 1, Back falls through to the default handling, which leaves the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && history.getCurrentIndex() > 1) {
            webView.goBack();
        } else
            result=super.onKeyDown(keyCode, event);

        return result;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each plugin returns an int; the first non-zero value stops dispatch, so a plugin that
        // claims the request keeps the file-upload code below from seeing it.
        for(int i=0;i<JSList.size();i++){

            int re=JSList.get(i).onActivityResult(requestCode, resultCode, data);

            if(re!=0){
                return;
            }
        }

        //以下为上传文件需要
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if(requestCode==FILE_CHOOSER_REQUEST) {
                if( null == mUploadMessage ) return;
                // Cancel or a missing Intent gives the page null instead of a Uri.
                Uri result = data == null || resultCode != RESULT_OK ? null
                        : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }else{

            // A successful result with no data URI is taken as a camera capture and returns the
            // stored temp photo path; otherwise the returned data string is passed on.
            if (resultCode == RESULT_OK && requestCode == FILE_CHOOSER_REQUEST) {
                if (null == mFilePathCallback) {
                    return;
                }
                Uri[] results = null;
                // Check that the response is a good one
                if (data == null || data.getData() == null) {
                    // If there is not data, then we may have taken a photo

                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
            else
            {
                // Also reached for any unclaimed request code or a cancel; a pending chooser is
                // answered with null so the page's file input does not stay waiting.
                if (null != mFilePathCallback) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }

            }

        }

    }

    /**
     * Escapes backslashes and single quotes, wraps each argument in single quotes and joins them
     * with commas: ("f", "a'b", "c") gives javascript:f('a\'b','c'). A null argument becomes the
     * text 'null', and no arguments gives f(). The return value is ignored.
     */
    private void InvokeClientJSMethod(String methodName, String... parameter){
        String pStr="";
        for(int i=0;i<parameter.length;i++){
            String parameterValue = parameter[i];
            //转义后放入单引号字符串
            if(parameterValue!=null){
                parameterValue=parameterValue.replace("\\","\\\\").replace("'","\\'");
            }
            if(i==0){
                pStr="'"+parameterValue+"'";
            }else{
                pStr+=",'"+parameterValue+"'";
            }
        }

        String url="javascript:"+methodName+"("+pStr+")";
        webView.evaluateJavascript(url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Posting to the WebView lets plugins and receivers call this from any thread;
     * evaluateJavascript then runs on the view's thread.
     */
    public void InvokeJSASyn(final String callBackName ,final String... parameter) {

        webView.post(new Runnable() {
            @Override
            public void run() {
                InvokeClientJSMethod(callBackName,parameter);
            }
        });
    }


    /**
     * Shows a long toast on the UI thread so callers on other threads can use it.
     */
    public void NativeAlert(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }


    //点击推送通知时打开对应页面
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            if (extras != null) {
                try {
                    JSONObject jsonObject = new JSONObject(extras);
                    String openWhere = "";
                    int messageType = jsonObject.optInt("messageType");
                    String tenderNoticeID = jsonObject.optString("tenderNoticeID");//招标公告
                    String tenderID = jsonObject.optString("tenderID");//投标项目
                    String messageID = jsonObject.optString("messageID");//所有的都有，需传给网页

                    switch (messageType) {
                        case 0://报名
                            openWhere = "/myEnroll";
                            break;
                        case 1://报名
                            openWhere = "/myEnroll";
                            break;
                        case 2://项目邀请
                            openWhere = "/myInviteProject";
                            break;
                        case 3://中标
                        case 4://未中标
                            if (!tenderNoticeID.equals("")) {
                                openWhere = "/tenderDetail?tenderNoticeID=" + tenderNoticeID;
                            }
                            break;
                        case 5://投标
                            if (!tenderID.equals("")) {
                                openWhere = "/myTenderDetail?tenderID=" + tenderID;
                            }
                            break;
                    }

                    InvokeJSASyn("openViewFromNotification",openWhere,messageID);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
