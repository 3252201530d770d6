package com.elmevo.elevator;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class SubWebViewActivity extends Activity {

	private WebView mWebView;

	//已加载的url，再次恢复时url相同则关闭页面
	String previousURL = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which is called just below.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout linearLayout=new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams rootParam =new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(linearLayout,rootParam);


		mWebView = new WebView(getApplicationContext());
		LinearLayout.LayoutParams mWebViewParam=new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		// With weight 1 the WebView fills the vertical layout.
		mWebViewParam.weight=1;
		mWebView.setVisibility(View.VISIBLE);
		linearLayout.addView(mWebView, mWebViewParam);

		initWebView(mWebView);
	}

	@SuppressLint("SetJavaScriptEnabled")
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

		WebView.setWebContentsDebuggingEnabled(true);

		mWebView.setVerticalScrollbarOverlay(true);


		mWebView.setWebViewClient(new MyWebViewClient());
	}

	@Override
	public void onResume() {
		super.onResume();
		String url;
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle == null) {
				finish();
				return;
			}
			url = bundle.getString("url");
		} catch (Exception e) {
			finish();
			return;
		}
		if (TextUtils.isEmpty(url)) {
			new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("必须配置需要打开的url 站点")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		if(!previousURL.equals(url)){
			previousURL=url;
			mWebView.loadUrl(url);
		}else{
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes the activity at once instead of going back in the WebView's history.
		finish();
    }

	@Override
	public void finish() {
		super.finish();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Child views are removed before destroy; errors from destroy are ignored, and the field
		// is nulled.
		if (mWebView != null) {
			mWebView.removeAllViews();
			try {
				mWebView.destroy();
			} catch (Throwable ex) {
			}
			mWebView = null;
		}
	}




	private class MyWebViewClient extends WebViewClient {

		/**
		 * Created on the first intercepted URL and reused for later URLs.
		 */
		PayTask task=null;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if(task==null) task=new PayTask(SubWebViewActivity.this);

			if(url.startsWith("weixin://wap/pay?")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				SubWebViewActivity.this.startActivity(intent);
			} else if (!task.payInterceptorWithUrl(url, true, new H5PayCallback() {
				@Override
				public void onPayResult(final H5PayResultModel result) {

					String code = result.getResultCode();
					String url = result.getReturnUrl();
					if (code.equals("9000")) {
						InvokeJSASyn("onPayResult", url);
					} else {
						NativeAlert("支付失败，错误代码为:" + code);
					}
				}
			})) {

				// URLs that no one else handled load in this view with a Referer header added.
				Map<String, String> extraHeaders = new HashMap<String, String>() ;
				extraHeaders.put("Referer", "http://www.example") ;

				view.loadUrl(url,extraHeaders);
			}
			return true;
		}

	}


	/**
	 * In MessageFormat '' is a literal quote and substituted arguments are not re-parsed, so
	 * ("onPayResult", "a'b") gives javascript:onPayResult('a\'b'). A null parameter is formatted
	 * as 'null'.
	 */
	public void InvokeClientJSMethod(String methodName, String parameter){

		//转义后放入单引号字符串
		String safeParameter = parameter == null ? null : parameter.replace("\\","\\\\").replace("'","\\'");
		String url= MessageFormat.format("javascript:{0}(''{1}'')",methodName,safeParameter);
		mWebView.evaluateJavascript(url, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {

			}
		});
	}

	/**
	 * Posting to the WebView lets callers on other threads, such as the pay callback, invoke page
	 * functions.
	 */
	public void InvokeJSASyn(final String callBackName ,final String parameter) {

		mWebView.post(new Runnable() {
			@Override
			public void run() {
				InvokeClientJSMethod(callBackName,parameter);
			}
		});
	}

	/**
	 * Shows a long toast on the UI thread, whatever thread the caller is on.
	 */
	public void NativeAlert(final String message) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SubWebViewActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
