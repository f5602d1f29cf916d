/*
 * Runs an update check on a background AsyncTask and reports the result to a listener, by default
 * this manager, which then shows an upgrade dialog. requireUpdate cancels any unfinished check,
 * stores the context in a shared field and starts a fresh UpdateTask. The task calls onPreUpdate
 * on the main thread and queries UpdateServiceClient in the background. It folds exceptions and
 * empty answers into one status code, then hands the info and status to onReceivedUpdate. As
 * AsyncTask requires, requireUpdate must be called on the main thread.
 */
package com.mimeren.eshore.ctsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import com.mimeren.eshore.update.model.UpdateInfo;
import com.mimeren.eshore.update.service.UpdateServiceClient;
import com.mimeren.eshore.update.service.UpdateServiceException;
import com.mimeren.eshore.util.LogUtil;

public class UpdateManager implements UpdateListener {

	private static final String TAG = "UpdateManager";
	private UpdateTask mTask;
	private Context mContext;
	private UpdateServiceClient mUpdateServiceClient;

	/**
	 * volatile so that the double-checked lock in getInstance publishes a fully built instance.
	 */
	private volatile static UpdateManager sInstance;

	private UpdateManager() {
		mUpdateServiceClient = UpdateServiceClient.getInstance();
	}

	public static UpdateManager getInstance() {
		if (sInstance == null) {
			synchronized (UpdateManager.class) {
				if (sInstance == null)
					sInstance = new UpdateManager();
			}
		}
		return sInstance;
	}

	/**
	 * 检查更新的入口
	 * 
	 * @param context
	 */
	public void requireUpdate(Context context) {
		if (context != null) {
			// Shared by the running task and the dialog code, so a newer call also changes the
			// context that an older, still-running doInBackground reads.
			mContext = context;
			if (mTask != null
					&& mTask.getStatus() != AsyncTask.Status.FINISHED) {
				// A cancelled AsyncTask does not reach onPostExecute, so the older listener never
				// receives a result.
				mTask.cancel(true);
			}

			mTask = new UpdateTask(this);
			try {
				mTask.execute();
			} catch (Exception e) {
				// Failures to start the task are logged here, not rethrown to the caller.
				LogUtil.i(TAG, "failed to requireUpdate " + e.toString());
			}
		}
	}

	/**
	 * 外部调用的检测升级的入口
	 * 
	 * @param context
	 * @param updateListener  更新回调
	 */
	public void requireUpdate(Context context, UpdateListener updateListener) {

		if (context != null) {
			mContext = context;

			if (mTask != null
					&& mTask.getStatus() != AsyncTask.Status.FINISHED) {
				mTask.cancel(true);
			}

			// A null listener falls back to this manager, so the default dialog is used.
			if (updateListener != null) {
				mTask = new UpdateTask(updateListener);
			} else {
				mTask = new UpdateTask(this);
			}
			try {
				mTask.execute();
			} catch (Exception e) {
				LogUtil.i(TAG, "failed to requireUpdate " + e.toString());
			}
		}

	}

	private class UpdateTask extends AsyncTask<Void, Void, UpdateInfo> {

		private UpdateListener mListener;
		private int mStatus;

		public UpdateTask(UpdateListener listener) {
			mListener = listener;
			mStatus = UpdateServiceClient.STATUS_UNKNOWN;
		}

		@Override
		protected void onPreExecute() {
			if (mListener != null) {
				mListener.onPreUpdate();
			}
		}

		@Override
		protected UpdateInfo doInBackground(Void... params) {
			UpdateInfo info = null;
			// 0: 无错误; 1: 有新版本; 3: 无新版本
			int status = UpdateServiceClient.STATUS_UNKNOWN;
			try {
				info = mUpdateServiceClient.getUpdateInfo(mContext);
			} catch (UpdateServiceException e) {
				status = e.getStatus();
				LogUtil.i(TAG, "failed to requireUpdate " + e.toString());
			}

			// Worked cases: an exception carrying status S leaves S in place unless S is
			// STATUS_UNKNOWN. With no exception, a valid info gives STATUS_OK, and null or invalid
			// info gives STATUS_NO_UPDATE.
			if (status == UpdateServiceClient.STATUS_UNKNOWN) {
				if (info != null && info.isValidInfo()) {
					status = UpdateServiceClient.STATUS_OK;
				} else {
					status = UpdateServiceClient.STATUS_NO_UPDATE;
				}
			}

			mStatus = status;

			return info;
		}

		@Override
		protected void onPostExecute(UpdateInfo result) {
			if (mListener != null) {
				mListener.onReceivedUpdate(result, mStatus);
				// Clearing the listener means each task delivers at most one result and then drops
				// its reference.
				mListener = null;
			}
		}
	}

	@Override
	public void onReceivedUpdate(UpdateInfo info, int nStatus) {
		if (info != null) {
			// Only STATUS_OK raises the dialog; every other status, and a null info, ends silently
			// here.
			if (nStatus != UpdateServiceClient.STATUS_OK) {
				return;
			}
			final String url = info.getUrl();
			String title = getClientUpdateDialogTitleString(mContext);
			String message = "当前版本：" + AppConfiguration.getInstance().getVersionName() + "\r\n"
				    + "最新版本：" + info.getVersionName() + "\r\n"
				    + "更新信息：" + info.getChangeLog();

			Context themeContext = new ContextThemeWrapper(mContext, android.R.style.Theme_Dialog);
			AlertDialog dialog = new AlertDialog.Builder(themeContext)
					.setTitle(title)
					.setMessage(message)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The download URL and the update info (for the file hash) are handed to CtsdkService.
							Intent intent = new Intent(mContext, CtsdkService.class);
							intent.putExtra("url", url);
							intent.putExtra("update_info", info);
							// The button labelled 确定 starts CtsdkService with the download url and
							// the whole UpdateInfo as extras; the 取消 button only dismisses.
							mContext.startService(intent);
							dialog.dismiss();
						}
					}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
			// The dialog is shown only for an Activity context that is not finishing; with any
			// other context it is built but never shown.
			if (mContext instanceof Activity) {
				if (!((Activity) mContext).isFinishing()) {
					dialog.show();
				}
			}
		}
	}

	/**
	 * App升级提醒的标题
	 */
	private static String getClientUpdateDialogTitleString(Context context){
		// Looks up app_name by name in the calling package; that resource must exist, since id 0
		// makes getString throw.
		int clientUpdateTitleId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
		String clientName = context.getString(clientUpdateTitleId);
		
		// Non-breaking spaces are removed and the ends trimmed, so " My App " gives the title "My
		// App升级提示".
		StringBuilder builder = new StringBuilder(clientName.replace(String.valueOf('\u00A0'), "").trim());
		builder.append("升级提示");
		
		return builder.toString();
	}

	@Override
	public void onPreUpdate() {
	}
}
