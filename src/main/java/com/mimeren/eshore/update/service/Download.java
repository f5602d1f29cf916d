/*
 * Downloads a full installation package or a patch into the app's private files directory for one
 * service, checks it against an MD5 hash, and can launch the system installer. setDownloadTarget
 * must come before download. download streams the response to a file named from the package name
 * and the url's extension, updating the service's notification as bytes arrive, then checks the
 * file hash. isUpdatePackageReady later compares the saved package with the package hash, and
 * installApk opens that package. The singleton keeps the first service it is given.
 */
package com.mimeren.eshore.update.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.mimeren.eshore.ctsdk.CtsdkService;
import com.mimeren.eshore.network.HttpRequester;
import com.mimeren.eshore.util.HttpUtils;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.PackageInfoUtil;
import com.mimeren.eshore.util.SecurityUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/** update binary file downloader which will download a complete package or patch 
 * and get the update package ready. */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class Download {
	
	/**
	 * A url ending in this suffix selects a full package download; the suffix is also part of the
	 * saved package's file name.
	 */
	public static final String DEFAULT_DL_BINARY_EXTENSION = ".apk";
    /** default extension of binary patch */
    public static final String DEFAULT_DL_BINARY_PATCH_EXTENSION = ".patch";
	
	private static final String TAG = "Download";
	
	/** instance of {@link CtsdkService} */
	private CtsdkService mContext;
	
	/** url of downloaded file */
	private String mUrl = null;
	
	/** hash of downloaded file */
	private String mFileHash;
	
	/** hash of installation package */
	private String mPackageHash;
	
	/**
	 * The instance is created once; later getInstance calls ignore their argument and return the
	 * instance bound to the first service.
	 */
	private static Download sInstance;
	
	private Download(CtsdkService context) {
		init(context);
	}
	
	public static synchronized Download getInstance(CtsdkService context) {
		if (sInstance == null) {
			sInstance = new Download(context);
		}
		return sInstance;
	}
	
	private void init(CtsdkService context) {
		mContext = context;
	}
	
	/**
	 * Removes both the package file and the patch file that an earlier download may have left in
	 * the files directory.
	 */
	public void initApkFile() {  
        // delete the apk and patch files that have already been downloaded.
		String apkName = getApkName();
		String patchName = getPatchName(); 
		File f = new File(mContext.getFilesDir(),apkName);
        if(f.exists()){
            f.delete();
        }    
        f = new File(mContext.getFilesDir(),patchName);
        if(f.exists()){
            f.delete();
        }
         
    }
	
	/**
	 * install app when download finished.
	 */
    public void installApk(){  
    	
    	// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
    	// context, not from an activity.
    	Intent apkintent = new Intent(Intent.ACTION_VIEW);  
    	apkintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File apkfile = new File(mContext.getFilesDir(),getApkName());  
        Uri apkUri = Uri.fromFile(apkfile);  
        apkintent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        mContext.startActivity(apkintent); 
        
    }
    
    /** download complete package or patch. This is a 
     * blocking procedure, so please do NOT execute it in UI thread. You 
     * are suggested to directly call it in downloading/updating
     * service */
    public boolean download() {
    	// download
    	final HttpRequester request = new HttpRequester.Builder(mUrl).build();
    	String downloadFile = "";
    	DataInputStream dataInput = null;
    	DataOutputStream dataOutput = null;
    	boolean isDownloadSucc = false;
    	try {
    		LogUtil.d(TAG, "begin to download target: " +  mUrl);
    		final HttpUtils.HttpRequestResult result = request.request(true);
    		final HttpResponse response = result.response;
    		final Header len = response.getFirstHeader("Content-Length");
    		final int responseCode = response.getStatusLine().getStatusCode();
    		if (responseCode == HttpStatus.SC_OK) {
    			dataInput = new DataInputStream(response.getEntity().getContent());
    			// A missing or empty Content-Length gives a total of 0; for example, a header of
    			// "2048" gives 2048. A non-numeric value throws, which the catch below handles,
    			// and the hash check still decides the result.
    			int totalLength = Integer.parseInt(len == null || TextUtils.isEmpty(len.getValue()) ? "0" : len.getValue());
    			int downLength = 0;

    			// update notification progress
    			mContext.updateNotification(0, totalLength);
		    	
		    	// Only the url suffix chooses the target file. Any other suffix returns false
		    	// before anything is written, and the finally block still closes the input stream.
		    	if (mUrl.endsWith(Download.DEFAULT_DL_BINARY_EXTENSION)) {
		    		// download complete package
		    		downloadFile = getApkName();
		    	} else if (mUrl.endsWith(Download.DEFAULT_DL_BINARY_PATCH_EXTENSION)) {
		    		// download patch
		    		downloadFile = getPatchName();
		    	} else {
		    		// neither complete package nor patch package is saved locally.
		    		isDownloadSucc = false;
		    		return isDownloadSucc;
		    	}

				dataOutput = new DataOutputStream(mContext.openFileOutput(downloadFile, Context.MODE_WORLD_READABLE));
				byte[] buffer = new byte[4096];
				int readLength = 0;
				// read returns -1 at the end of the stream, which stops the loop. With full
				// 4096-byte reads, a 10000-byte body is copied as 4096, 4096 and 1808 bytes,
				// reporting progress of 4096, 8192 and 10000.
				while ((readLength = dataInput.read(buffer)) > 0) {
					dataOutput.write(buffer, 0, readLength);
					downLength += readLength;
					mContext.updateNotification(downLength, totalLength);
				}
    		}    		
    	} catch (Exception e) {
    		// Exceptions and non-200 responses do not decide the outcome by themselves; the hash
    		// check below does.
    		LogUtil.i(getClass().getSimpleName(), e.toString());
    	} finally {
			try {
				// Both streams are closed on every path, including the early return for an unknown
				// suffix.
				if (dataOutput != null) {
					dataOutput.close();
				}
				if (dataInput != null) {
					dataInput.close();
				}
			} catch (IOException e) {
				LogUtil.i(getClass().getSimpleName(), e.toString());
			}
    	}
    	
		// Success depends only on whether the saved file matches mFileHash, the hash of the
		// downloaded file itself, whether that file is a patch or a full package.
		if (isDownloadSuccess(downloadFile)) {
			isDownloadSucc = true;
		} else {
			isDownloadSucc = false;
		}
    			    	
    	if (isDownloadSucc && downloadFile.endsWith(Download.DEFAULT_DL_BINARY_PATCH_EXTENSION)) {
			// patch downloaded: prepare the path of the new apk
			final String oldPath = mContext.getPackageCodePath();
			final File newFile = new File(mContext.getFilesDir(), getApkName());
			// Any apk left at the target path is deleted before the patch branch continues.
			if (newFile.exists()) {
				newFile.delete();
    		}
			final String newPath = newFile.getAbsolutePath();
			final File patchFile = new File(mContext.getFilesDir(), downloadFile);
			final String patchPath = patchFile.getAbsolutePath();
			LogUtil.d(TAG, "download: patch found, oldPath: " + oldPath + ", newPath: " + newPath + ", downloadFile: " + patchPath);
			// no patch is applied here; the result is always treated as success
			int resultCode = 0;

			LogUtil.d(TAG, "download: resultCode: " + resultCode);
			isDownloadSucc = resultCode == 0;

			if (isDownloadSucc) {
			    String labelString = PackageInfoUtil.getClientUpdateLabel(mContext);
				String showLabel = "update_client-->partial_update-->" + labelString;
				LogUtil.i("beluga_show", showLabel);
				
				//make the apk file readable
				File newApkPath = new File(newPath);
				// setReadable(true, false) grants read access to every user, not only the owner.
				newApkPath.setReadable(true, false);
			}
    	} else if (isDownloadSucc) {
    		// log
    		String labelString = PackageInfoUtil.getClientUpdateLabel(mContext);
			String showLabel = "update_client-->full_update-->" + labelString;
			LogUtil.i("beluga_show", showLabel);
    	}

    	// return whether update succeed or not.
    	return isDownloadSucc;
    }
    
    /** 
     * 
     * @param url url of downloaded file
     * @param packageHash hash of downloaded package
     * @param fileHash hash of downloaded file
     */
    public void setDownloadTarget(String url, String packageHash, String fileHash) {
    	mUrl = url;
    	mPackageHash = packageHash;
		mFileHash = fileHash;
    }
    
    /**
     * Returns false for a null file, a missing file or an empty expected hash. Otherwise it
     * compares the MD5 from SecurityUtil without regard to letter case, so uppercase and lowercase
     * hex digests match.
     */
    private static boolean isFileCorrect(File file, String checkHash) {
    	if (null == file) {
    		LogUtil.d(TAG, "isFileCorrect file is null");
    		return false;
    	}
    	if (!file.exists()) {
    		LogUtil.d(TAG, "isFileCorrect " + file.getPath() + " does not exist");
    		return false;
    	}
    	if (TextUtils.isEmpty(checkHash)) {
    		LogUtil.d(TAG, "isFileCorrect empty targetHash");
    		return false;
    	}
    	
    	final String fileHash = SecurityUtil.md5(file);
    	LogUtil.d(TAG, "isFileCorrect expected hash: " + checkHash + " actual fileHash: " + fileHash);
    	return checkHash.equalsIgnoreCase(fileHash);
    }
    
	private boolean isDownloadSuccess(String downloadFilePath) {
		// get file
        final File file = new File(mContext.getFilesDir(), downloadFilePath);
		LogUtil.d(TAG, "isDownloadSuccess expected file hash: " + mFileHash);
		// An empty expected file hash fails at once, without reading the file.
		if (!TextUtils.isEmpty(mFileHash)) {
			LogUtil.d(TAG, "isDownloadSuccess expected file hash: " + mFileHash);
			return isFileCorrect(file, mFileHash);
		} else {
			LogUtil.d(TAG, "isDownloadSuccess invalid expected hash");
			return false;
		}
	}
	
    public boolean isUpdatePackageReady() {
    	return isUpdatePackageReady(mContext, mPackageHash);
    }
    
    private String getPatchName() {
    	return getPatchName(mContext);
    }
    
    private String getApkName() {
    	return getApkName(mContext);
    }
    
    private static String getPatchName(Context context) {
    	// For example, the package name com.example.app gives the file name
    	// com.example.app_.patch.
    	return context.getPackageName() + "_" + DEFAULT_DL_BINARY_PATCH_EXTENSION;
    }
    
    private static String getApkName(Context context) {
    	return context.getPackageName() + "_" + DEFAULT_DL_BINARY_EXTENSION;
    }
    
    /**
     * This is static so callers can check without the singleton; an empty hash returns false. The
     * timing split is printed only when the TimingLogger tag is enabled for verbose logging.
     */
    public static boolean isUpdatePackageReady(Context context, String packageHash) {
    	final TimingLogger logger = new TimingLogger("TimingLogger", "isUpdatePackageReady");
    	boolean isUpgradeReady = false;
    	
    	if (!TextUtils.isEmpty(packageHash)) {
			LogUtil.d(TAG, "isUpdatePackageReady package hash: " + packageHash);			
            final File file = new File(context.getFilesDir(), getApkName(context));
            isUpgradeReady = isFileCorrect(file, packageHash);
    	} else {
    		LogUtil.d(TAG, "isUpdatePackageReady invalid hash");
    	}
    	
    	logger.addSplit("isFileCorrect");
    	logger.dumpToLog();
    	
        return isUpgradeReady;    	
    }
}
