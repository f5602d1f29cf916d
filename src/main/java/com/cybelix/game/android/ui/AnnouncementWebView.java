/*
 * Shows a web page as an overlay on the game screen, through one shared instance. Callers set the
 * URL and optionally a layout name before calling showAnnouncement. That call inflates the named
 * layout, configures the WebView inside it, loads the URL and attaches itself to the parent of the
 * activity's GL surface view. Some links go to an ACTION_VIEW intent instead of the page: those
 * that are not http or carry a blank target. After each page load, a JSON object of values from
 * ClientBaseJavaExports is passed to the page's completeData function. destroyAnnouncement
 * detaches the view on the UI thread.
 */
package com.cybelix.game.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybelix.game.android.app.ClientBaseJavaExports;
import com.cybelix.game.android.app.GameActivityBase;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AnnouncementWebView extends RelativeLayout{
	private static final String TAG = AnnouncementWebView.class.getSimpleName();
	/**
	 * Shared instance; only destroyAnnouncement resets it, and only when the view was attached to
	 * a parent.
	 */
	private static AnnouncementWebView m_this = null;
	private String boardUrl = null;
	private Activity mContext = null;
	private String boardLayoutFile = "board_layout";
	
	private AnnouncementWebView(Context context) {
		super(context);
		mContext = (Activity)context;
	}
	
	/**
	 * The context is used only when the instance is first built and must be an Activity, because
	 * the constructor casts it; later calls ignore the argument.
	 */
	public static AnnouncementWebView getInstance(Context context){
		if (m_this == null) {
			m_this = new AnnouncementWebView(context);
		}
		
		return m_this;
	}
	
	public void showAnnouncement(){
		// Dropping the previous inflated layout keeps repeated calls from stacking web views; the
		// parent check avoids adding a view that already has a parent, which ViewGroup.addView
		// rejects with an exception.
		removeAllViews();
		createWebview();
		RelativeLayout rlayout = (RelativeLayout)GameActivityBase.getInstance().mGLSurfaceView.getParent();
		if (getParent() == null) {
			rlayout.addView(this);
		}
	}
	
	public void destroyAnnouncement(){
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					// View hierarchy changes run on the UI thread; if the view was never attached,
					// the instance is kept and getInstance keeps returning it.
					ViewGroup vGroup = (ViewGroup)m_this.getParent();
					if (vGroup != null) {
						vGroup.removeView(m_this);
						m_this = null;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void setRequestUrl(String url){
		this.boardUrl = url;
	}
	
	public void setLayoutFile(String layoutFile){
		// A null or empty name is ignored, so the default "board_layout" stays.
		if (!TextUtils.isEmpty(layoutFile)) {
			this.boardLayoutFile = layoutFile;
		}
	}
	
	/**
	 * Looks up a resource id by name at run time; getIdentifier returns 0 when the name is not
	 * found.
	 */
	private int getResId(String name, String type){
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}
	
	private void createWebview(){
		// The layout must contain views with ids "board_webview" and "my_progress"; otherwise
		// findViewById returns null and the setup below cannot proceed.
		View layout = View.inflate(getContext(), getResId(boardLayoutFile, "layout"), null);
		this.addView(layout);
		
		final WebView webView = (WebView) layout.findViewById(getResId("board_webview", "id"));
		final ProgressBar pbar = (ProgressBar) layout.findViewById(getResId("my_progress", "id"));
		
        WebSettings webSettings = webView.getSettings();
        // Caching is off so each show fetches the page fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL with "target=_blank", or one whose scheme is not http or https (for
				// example "mailto:"), is opened by another app; returning true stops the WebView
				// loading it even when no activity resolves the intent.
				if (url.contains("target=_blank") || url.contains("target=blank") || !url.startsWith("http")) {
					Log.d(TAG, "override url: " + url);
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					if (intent.resolveActivity(mContext.getPackageManager()) != null) {
						mContext.startActivity(intent);
					}
					return true;
				}else {
					return false;
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url,	Bitmap favicon) {
				// Shown while a page loads and hidden again in onPageFinished.
				pbar.setVisibility(View.VISIBLE);
				Log.d(TAG, "board open url: " + url);
			}

			// Copies every exported key and value into one JSON object; an exception stops the
			// copy but keeps the entries already put, so a partial object is still returned.
			public String getJsonStrings(){
				JSONObject jo = new JSONObject();
				try {
					Map<String, String> jsMap = ClientBaseJavaExports.getJsValues();
					Iterator<Map.Entry<String, String>> iter = jsMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, String> entry = iter.next(); 
						jo.put(entry.getKey(), entry.getValue());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return jo.toString();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				pbar.setVisibility(View.INVISIBLE);
				// escape for embedding in a single-quoted JS string literal
				String json = getJsonStrings().replace("\\", "\\\\").replace("'", "\\'");
				// Runs after every finished page, including later in-page navigations; the page is
				// expected to define completeData, which receives the JSON text.
				view.loadUrl(String.format("javascript:completeData('%s')",json));
			}

		
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so a page with a certificate problem does not
				// display.
				handler.cancel();
			}
		});
        
        // Downloads started from the page pass only their URL to downloadApk; user agent, MIME
        // type and length are not used.
        webView.setDownloadListener(new myWebViewDownLoadListener());
        // boardUrl must already be set through setRequestUrl, since it is read here at show time.
        webView.loadUrl(boardUrl);
	}
	
	class myWebViewDownLoadListener implements DownloadListener {
	    @Override
	    public void onDownloadStart(String url, String userAgent,
	                                String contentDisposition, String mimetype,
	                                long contentLength) {
	        ClientBaseJavaExports.downloadApk(url);
	    }
	}

}
