/*
 * Full-screen dialog that shows a help page in a WebView, with a progress bar and a back button.
 * The layout, view ids and animation style are looked up by name at run time. The URL and layout
 * name are read only in onCreate, which runs on the first show, so both setters must be called
 * before show.
 */
package com.cybelix.game.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

public class MjHelpDialog extends Dialog {

	private final static String TAG = MjHelpDialog.class.getSimpleName();

	private String helpUrl = null;
	private Activity mContext = null;
    private String helpLayoutFile ="help_layout";
    /**
     * The context is cast to Activity, so it must be one; it supplies the resources and window
     * manager used later.
     */
    public MjHelpDialog(Context context, int theme) {
		super(context, theme);
		mContext = (Activity) context;
	}

	public void setRequestUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}


    /**
     * A null or empty name keeps the current layout, "help_layout" by default.
     */
    public void setLayoutFile(String layoutFile){
        if(!TextUtils.isEmpty(layoutFile)){
            helpLayoutFile = layoutFile;
        }
    }

    /**
     * Returns 0 when no resource of that name and type exists in the app's package.
     */
    private int getResId(String name, String type){
        Resources r = mContext.getResources();
        return r.getIdentifier(name,type,mContext.getPackageName());
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView adds the content; Android rejects
		// it afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int resId = getResId(helpLayoutFile, "layout");
        View v = View.inflate(getContext(), resId, null);
		setContentView(v);

		// 设置关闭按钮
		WebView mWebView = (WebView)v.findViewById(getResId("help_webview", "id"));
		final ProgressBar progressBar = (ProgressBar) v
				.findViewById(getResId("my_progress", "id"));
		Button btn = (Button) v.findViewById(getResId("help_back", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		WebSettings settings = mWebView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		mWebView.requestFocus();
		mWebView.requestFocusFromTouch();
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				Log.d(TAG, "board open url: " + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		mWebView.loadUrl(helpUrl);
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float screenWidth = dm.widthPixels;
		float screenHeigh = dm.heightPixels;
		// The scale factors cancel out, so the window takes the screen's pixel size. On 1920x1080,
		// 1920/1280 = 1.5 and 1.5 * 1280 = 1920, and likewise for 1080; float rounding can lose a
		// pixel in the int cast.
		float widthS = screenWidth / 1280F;
		float heightS = screenHeigh / 720F;
		this.getWindow().setLayout((int) (widthS * 1280), (int) (heightS * 720));
	}

	@Override
	public void show() {
		// The guard stops a second show on a visible dialog. The animation style is set just
		// before both showing and dismissing, so both transitions use it.
		if (isShowing() == false) {
            int resId = getResId("help_dialog_animstyle", "style");
			Window w = getWindow();
			w.setWindowAnimations(resId);
			super.show();
		}
	}

	@Override
	public void dismiss() {
		if (isShowing() == true) {
            int resId = getResId("help_dialog_animstyle", "style");
			Window w = getWindow();
			w.setWindowAnimations(resId);
			super.dismiss();
		}
	}
}
