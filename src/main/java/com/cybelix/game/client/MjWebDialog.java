/*
 * Full-screen dialog that shows a board web page in a WebView, with a progress bar, a close button
 * and a download hook. The layout and view ids are resolved by name at run time, from
 * "board_layout" or the name given to setLayoutFile. The URL and layout are read only in onCreate,
 * which runs on the first show, so both setters must come first.
 */
package com.cybelix.game.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

public class MjWebDialog extends Dialog {

	private final static String TAG = MjWebDialog.class.getSimpleName();

	private String boardUrl = null;
	private Activity mContext = null;
    private String boardLayoutFile ="board_layout";
    /**
     * The cast means the context must be an Activity; it later starts download intents and
     * supplies the screen size.
     */
    public MjWebDialog(Context context, int theme) {
		super(context, theme);
		mContext = (Activity) context;
	}

	public void setRequestUrl(String boardUrl) {
		this.boardUrl = boardUrl;
	}


    /**
     * A null or empty name keeps the current layout name.
     */
    public void setLayoutFile(String layoutFile){
        if(!TextUtils.isEmpty(layoutFile)){
            boardLayoutFile = layoutFile;
        }
    }

    /**
     * Returns 0 when nothing of that name and type exists in the app's package.
     */
    private int getResId(String name, String type){
        Resources r = mContext.getResources();
        return r.getIdentifier(name,type,mContext.getPackageName());
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because Android refuses window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int resId = getResId(boardLayoutFile, "layout");
        View v = View.inflate(getContext(), resId, null);
		setContentView(v);

		WebView mWebView = (WebView)v.findViewById(getResId("board_webview", "id"));
		// Downloads are handed to an outside app through ACTION_VIEW; with no app able to open the
		// URL, nothing is started.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// resolveActivity is null when no installed app handles the URI, which keeps
				// startActivity from throwing ActivityNotFoundException.
				if (intent.resolveActivity(mContext.getPackageManager()) != null) {
					mContext.startActivity(intent);
				}
			}
		});

		final ProgressBar progressBar = (ProgressBar) v
				.findViewById(getResId("my_progress", "id"));
		Button btn = (Button) v.findViewById(getResId("board_close", "id"));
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

		mWebView.loadUrl(boardUrl);
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float screenWidth = dm.widthPixels;
		float screenHeigh = dm.heightPixels;
		// The scale and multiply cancel, so the window is set to the screen's pixel size; a
		// 1280x720 screen gives factors of 1.0 and a 1280x720 window.
		float widthS = screenWidth / 1280F;
		float heightS = screenHeigh / 720F;
		this.getWindow().setLayout((int) (widthS * 1280), (int) (heightS * 720));
	}

	@Override
	public void show() {
		// Shows only if not already visible. Unlike the help dialog, no window animation is set
		// here, and dismiss keeps its default behaviour.
		if (isShowing() == false) {
			super.show();
		}
	}
}
