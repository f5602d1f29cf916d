/*
 * Loads a BKS-format trust store from the app's assets through a lazily created singleton that is
 * shared across the process. setContext must run before getTrustStore; until then, getTrustStore
 * returns null.
 */
package com.mimeren.eshore.network;

import android.content.Context;

import com.mimeren.eshore.util.LogUtil;

import java.io.InputStream;
import java.security.KeyStore;

/**
 * 读取assets目录下的truststore文档， 用于HTTPs可信链接管理
 *
 */

public class MyTrustStoreManager {

	private static final String TAG = "MyTrustStoreManager";
	private Context mContext = null;
	/**
	 * The field is volatile so that the double-checked locking in getInstance hands other threads
	 * a fully constructed instance.
	 */
	private static volatile MyTrustStoreManager sInstance = null;
	private static final String TRUST_STORE_PASSWORD = "secret";
	
	public static MyTrustStoreManager getInstance() {
		if (sInstance == null) {
			synchronized (MyTrustStoreManager.class) {
				if (sInstance == null)
					sInstance = new MyTrustStoreManager();
			}
		}
		return sInstance;
	}
	
	public void setContext(Context context) {
		// Storing the application context keeps the singleton from holding a shorter-lived
		// component such as an activity.
		mContext = context.getApplicationContext();
	}
	
	public KeyStore getTrustStore() {
		KeyStore truststore = null;
		
		if(mContext == null) {
			return truststore;
		}
		
		InputStream in = null;
		try {
			truststore = KeyStore.getInstance("BKS"); 
			in = mContext.getAssets().open("mytruststore.bks"); 
			truststore.load(in, TRUST_STORE_PASSWORD.toCharArray());
		} catch (Exception e) {
			LogUtil.i(getClass().getSimpleName(), e.toString());
			LogUtil.i(TAG, "failed to load truststore!");
		}
		return truststore;
	}
	
}
