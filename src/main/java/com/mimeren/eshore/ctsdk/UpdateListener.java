package com.mimeren.eshore.ctsdk;

import com.mimeren.eshore.update.model.UpdateInfo;

/**
 * Callbacks for an update check; both run on the main thread when driven by UpdateManager's task.
 */
public interface UpdateListener {
	/**
	 * 检测升级前
	 */
	public void onPreUpdate();

	/**
	 * 回调接收
	 * 
	 * @param info
	 * @param nStatus
	 */
	public void onReceivedUpdate(UpdateInfo info, int nStatus);
}
