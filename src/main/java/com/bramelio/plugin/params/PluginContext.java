/*
 * Keeps plugin-wide state in static fields: the application context and two lookup tables that the
 * static initializer fills once. setApplicationContext stores the context and also sets
 * PluginState.initialized to true.
 */
package com.bramelio.plugin.params;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public final class PluginContext {
	
	 static Context applicationContext = null;
	
	//可选支付参数的名称集合
	public static ArrayList payParamKeys = new ArrayList();
	
	//key为支付Window中图片名称，value为图片对应的index
    public static HashMap imageIndexes = new HashMap();
    
    //初始化
    static {
    	payParamKeys.add("mhtOrderTimeOut");
    	payParamKeys.add("payChannelType");
    	payParamKeys.add("mhtReserved");
    	payParamKeys.add("consumerId");
    	payParamKeys.add("consumerName");
    	imageIndexes.put("tips_bg.9.png", 0);
    }
    
    
	public static void setApplicationContext(Context context) {
	 // The flag is set right after the context is stored; nothing here resets it.
	 PluginContext.applicationContext = context;
	 PluginState.initialized = true;
	}

	public static Context getApplicationContext() {
	 return PluginContext.applicationContext;
	}
}
