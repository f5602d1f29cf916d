/*
 * Loads libplugin_phone.so, preferring a copy shipped in assets under so/<abi>/ over the one
 * packaged with the app's libs. loadNativeLibrary first runs isLibraryInAssets, which picks the
 * ABI folder from Build.CPU_ABI and stores it in libPath; extractAndLoad then reads libPath, so
 * that order is required. setContext must be called before loadNativeLibrary, since both steps use
 * the stored context.
 */
package com.bramelio.plugin.c.nativeloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.bramelio.plugin.utils.AssetUtils;

import java.io.File;
import java.io.IOException;

/**
 * 本地loader类
 */

public final class NativeLoader{
	
	//保存上下文
	private Context context=null;
	
	/**
	 * lib的文件路劲
	 */
	private final String soDir="so"+File.separator;
	
	/**
	 * Each path is the asset folder for one ABI; for arm64 it is "so/arm64-v8a", and the full
	 * asset name adds "/libplugin_phone.so".
	 */
	private final String arm64Abi="arm64-v8a";
	private final  String arm64Path=soDir+arm64Abi;
	
	private final String armeabiAbi="armeabi";
	private final  String armeabiPath=soDir+armeabiAbi;
	
	private final String armeabiV7aAbi="armeabi-v7a";
	private final  String armeabiV7aPath=soDir+armeabiV7aAbi;
	
	private final String mipsAbi="mips";
	private final  String mipsPath=soDir+mipsAbi;
	
	private final String mips64Abi="mips64";
	private final  String mips64Path=soDir+mips64Abi;
	
	private final String x86Abi="x86";
	private final  String x86Path=soDir+x86Abi;
	
	private final String x86_64Abi="x86_64";
	private final  String x86_64Path=soDir+x86_64Abi;
	
	/**
	 * lib的文件名称
	 */
	private final String libName="libplugin_phone.so";
	
	/**
	 * Both are filled by isLibraryInAssets; libPath stays null until it has run.
	 */
	private String abiName;
	private String libPath=null;
	
	/**
	 * Package-private, so the single instance comes from NativeLoaderHolder through getInstance.
	 */
	NativeLoader() {
		
	}
	
	/**
	 * 获取NativeLoader唯一实例
	 */
	public static NativeLoader getInstance(){
		
		return NativeLoaderHolder.instance;
		
	}
	
	/**
	 * 判读要加载的本地库是否存在于assets中
	 */
	private boolean isLibraryInAssets(){
		
		// Only the primary ABI in Build.CPU_ABI is matched, ignoring case; a value not listed
		// falls through to the arm64 folder.
		if(Build.CPU_ABI.equalsIgnoreCase(arm64Abi)){
			abiName=arm64Abi;
			libPath=arm64Path;
		}else if(Build.CPU_ABI.equalsIgnoreCase(armeabiAbi)){
			abiName=armeabiAbi;
			libPath=armeabiPath;
		}else if(Build.CPU_ABI.equalsIgnoreCase(armeabiV7aAbi)){
			abiName=armeabiV7aAbi;
			libPath=armeabiV7aPath;
		}else if(Build.CPU_ABI.equalsIgnoreCase(mipsAbi)){
			abiName=mipsAbi;
			libPath=mipsPath;
		}else if(Build.CPU_ABI.equalsIgnoreCase(mips64Abi)){
			abiName=mips64Abi;
			libPath=mips64Path;
		}else if(Build.CPU_ABI.equalsIgnoreCase(x86Abi)){
			abiName=x86Abi;
			libPath=x86Path;
		}else if(Build.CPU_ABI.equalsIgnoreCase(x86_64Abi)){
			abiName=x86_64Abi;
			libPath=x86_64Path;
		}else{
			abiName=arm64Abi;
			libPath=arm64Path;
		}
		
		AssetManager am=context.getAssets();
		boolean isInAssets=false;
		// Opening the asset is the existence test: success means present, and an IOException
		// leaves the result false.
		try {
			//打开后立即关闭文件流
			am.open(libPath+File.separator+libName).close();
			isInAssets=true;
		} catch (IOException e) {
		}
		
		return isInAssets;
		
	}
	
	/**
	 * 从assets中解压库文件并加载。
	 */
	private boolean extractAndLoad(){
		boolean isOk=false;
		// getDir creates the private directory when needed; the library is copied there because
		// System.load takes a file path, not an asset.
		File nativeLibFileDir = context.getDir("lib", Context.MODE_PRIVATE);
	    File lib = new File(nativeLibFileDir, libName);//目标文件

		 // A copy older than the app's package (the app was updated since) is extracted again.
		 if(!lib.exists()||lib.lastModified()<new File(context.getApplicationInfo().sourceDir).lastModified()){
			//如果不存在，从assets解压文件到指定位置
		     AssetUtils.copyAsset(context,libPath+File.separator+libName,lib);
		 }
		//加载解压的本地库
		try{
			// A failure, whether an Exception or an UnsatisfiedLinkError, is reported only as
			// false.
			System.load(lib.getAbsolutePath());
			isOk=true;
		}catch(Exception|UnsatisfiedLinkError e){
		}
		return isOk;
	}
	
	/**
	 * 设置上下文
	 */
	public NativeLoader setContext(Context context){
		this.context=context;
		return this;
	}
	
	/**
	 * 加载本地库
	 */
	public boolean loadNativeLibrary(){
		boolean isOk=false;
		if(isLibraryInAssets()){ //lib在assets中
			// When the library is in assets but fails to load, this returns false without trying
			// System.loadLibrary.
			if(!extractAndLoad()){
				return isOk;
			}
		}else{ //从libs文件夹中加载
			try {
				// The runtime maps the name plugin_phone to libplugin_phone.so in the app's native
				// library directory.
				System.loadLibrary("plugin_phone");
			} catch (Exception | UnsatisfiedLinkError e) {
				//加载so库失败，直接返回
				return isOk;
			}
		}
		isOk=true;
		return isOk;
	}

}
