/*
 * Reacts to the result of an update check by starting CtsdkService in the background to download
 * the package. It does this only when the check returned STATUS_OK and the info carries a package
 * hash; otherwise it does nothing.
 */
package com.mimeren.eshore.update.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mimeren.eshore.ctsdk.CtsdkService;
import com.mimeren.eshore.ctsdk.UpdateListener;
import com.mimeren.eshore.update.model.UpdateInfo;
import com.mimeren.eshore.util.LogUtil;

/**
 * 自动升级操作，收到可用的升级信息时启动下载服务
 * 
 */
public final class AutoUpdater implements UpdateListener {

	private static final String TAG = "AutoUpdater";

	private Context mContext;
	

	public AutoUpdater(Context context) {
		mContext = context;
	}

	@Override
	public void onPreUpdate() {
		//do nothing
	}
    
	/**
	 * 检查更新工作完成后回调接口
	 * 如有新更新包，启动下载服务
	 * 
	 * @param updateInfo
	 *            更新对象
	 * @param status
	 *            检查结果状态
	 */
	@Override
	public void onReceivedUpdate(UpdateInfo updateInfo, int status) {
		
		LogUtil.d(TAG, "onReceivedUpdate info: " + updateInfo + " status: " + status);
		
		if (updateInfo == null) {//do nothing
			return;
		}

		// The url, the whole parceled UpdateInfo and a visibility of false travel as extras under
		// fixed string keys, so renaming a key here changes what the started service receives.
		final String patchUrl = updateInfo.getUrl();
		// Both conditions are required. With an empty package hash, Download.isUpdatePackageReady
		// would return false for the downloaded package.
		if (status == UpdateServiceClient.STATUS_OK 
				&& !TextUtils.isEmpty(updateInfo.getPackageHash())) { // you should start the downloading service		
			Intent downIntent = new Intent(mContext, CtsdkService.class);
			downIntent.putExtra("url", patchUrl);
			downIntent.putExtra("update_info", updateInfo);
			downIntent.putExtra("visibility", false);			
			// start downloading service if needed
			mContext.startService(downIntent);			
		}
	}
}
