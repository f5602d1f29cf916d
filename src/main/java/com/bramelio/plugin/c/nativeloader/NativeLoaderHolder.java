/*
 * Holds the one NativeLoader, built when getInstance first reads this class.
 */
package com.bramelio.plugin.c.nativeloader;

/**
 * 获取NativeLoader的实例
 */

	class NativeLoaderHolder{
		
		static NativeLoader instance=new NativeLoader();
		
	}
