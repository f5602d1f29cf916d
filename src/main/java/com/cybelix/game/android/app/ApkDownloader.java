/*
 * Starts downloads of URLs ending in .apk through Android's DownloadManager, reuses an existing
 * download of the same URL, and hands a finished APK to InstallUtil for installation. downloadApk
 * first looks up a matching record with queryDownload and asks handleDownloadedApk whether that
 * record can be used: it is still in progress, or it has been installed or scheduled for
 * installation. Only when it cannot be used is a new request enqueued. Each new request gets a
 * one-shot completion receiver that calls handleDownloadedApk again. getApkDownloadStatus is a
 * separate read-only query that maps DownloadManager status codes to this class's own
 * DOWNLOAD_STATUS_* codes. All toasts are posted through UIThread so callers may run on any
 * thread.
 */
package com.cybelix.game.android.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.cybelix.game.android.utils.UIThread;
import com.cybelix.update.InstallUtil;

import java.io.File;

/**
 * The DOWNLOAD_STATUS_* values are this class's own codes and are not the numeric STATUS_*
 * constants of DownloadManager, so callers must compare against these constants.
 */
public class ApkDownloader {
	/** 下载状态 */
	/** 未知下载状态 */
	public static final int		DOWNLOAD_STATUS_NONE		= 0;
	/** 正在下载 */
	public static final int		DOWNLOAD_STATUS_RUNNING		= 1;
	/** 下载暂停 */
	public static final int		DOWNLOAD_STATUS_PAUSED		= 2;
	/** 下载准备中 */
	public static final int		DOWNLOAD_STATUS_PENDING		= 3;
	/** 下载完成 */
	public static final int		DOWNLOAD_STATUS_FINISHED	= 4;
	/** 下载失败 */
	public static final int		DOWNLOAD_STATUS_FAILED		= 5;
	/** 下载已安装 */
	public static final int		DOWNLOAD_STATUS_INSTALLED	= 6;
	/** 未知下载ID */
	public static final int		UNKOWN_DOWNLOAD_ID			= -1;

	/**
	 * Returns the DownloadManager id now in charge of this URL: an existing id when that download
	 * can be reused, a newly enqueued id, or UNKOWN_DOWNLOAD_ID when the URL is rejected or
	 * enqueueing throws.
	 */
	public static long downloadApk(final Context context, String url) {
		long reference = UNKOWN_DOWNLOAD_ID;
		// The suffix check is case-insensitive, so ".APK" passes; a URL with a query string after
		// ".apk" is rejected.
		if (!url.toLowerCase().endsWith(".apk"))
			return reference;
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		reference = queryDownload(context, url);
		if (reference != UNKOWN_DOWNLOAD_ID) {
			// A true result means the old record is still running, paused or pending, or has been
			// handled as a finished APK. A false result covers a failed download (already
			// removed), a vanished record, a non-APK MIME type or a deleted file, and falls
			// through to a fresh download.
			boolean hashandle = handleDownloadedApk(context, reference);
			if (hashandle) {
				return reference;
			}
		}
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setVisibleInDownloadsUi(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		// The URL is known to end in ".apk", so subEnd is always the string length and the name is
		// everything after the last slash; for a URL ending in "/files/Game.APK" the name is
		// "Game.APK".
		int subStart = url.lastIndexOf("/") + 1;
		int subEnd = url.toLowerCase().lastIndexOf(".apk") + 4;
		String fileName = url.substring(subStart, subEnd);
		// Any exception from choosing the public Downloads directory or from enqueue lands in the
		// catch below, which resets the id and shows the storage toast.
		try {
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			reference = downloadManager.enqueue(request);

			UIThread.run(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "程序已开始下载！", Toast.LENGTH_SHORT).show();
				}
			});
			// The id is copied into a final local so the anonymous receiver can capture it.
			final long downloadReference = reference;
			BroadcastReceiver receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// ACTION_DOWNLOAD_COMPLETE is broadcast for every download in the system, so
					// unrelated ids are ignored; the default of -1 never equals a real id.
					if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, UNKOWN_DOWNLOAD_ID) != downloadReference)
						return;
					// Unregistering before handling makes the receiver act at most once per
					// download.
					context.unregisterReceiver(this);
					ApkDownloader.handleDownloadedApk(context, downloadReference);
				}
			};
			context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} catch (Exception e) {
			reference = UNKOWN_DOWNLOAD_ID;
			UIThread.run(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "您的手机缺少存储空间，无法进行下载！", Toast.LENGTH_SHORT).show();
				}
			});
		}
		return reference;
	}

	/**
	 * Scans every DownloadManager record without a filter and returns the id of the first one
	 * whose URI equals the URL ignoring case, or UNKOWN_DOWNLOAD_ID when none matches or the
	 * service or cursor is unavailable; the cursor is closed on both exit paths.
	 */
	public static int queryDownload(Context context, String url) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager != null) {
			DownloadManager.Query query = new DownloadManager.Query();
			Cursor cursor = downloadManager.query(query);
			if (cursor != null) {
				int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
				int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
				while (cursor.moveToNext()) {
					String currentUrl = cursor.getString(uriIndex);
					if (currentUrl.equalsIgnoreCase(url)) {
						int id = cursor.getInt(idIndex);
						cursor.close();
						return id;
					}
				}
				cursor.close();
			}
		}
		return UNKOWN_DOWNLOAD_ID;
	}

	/**
	 * UNKOWN_DOWNLOAD_ID short-circuits to DOWNLOAD_STATUS_NONE without a query, and an id with no
	 * matching row also yields NONE.
	 */
	public static int getApkDownloadStatus(Context context, int downloadId) {
		int apkStatus = DOWNLOAD_STATUS_NONE;
		if (downloadId != UNKOWN_DOWNLOAD_ID) {
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			if (cursor.moveToFirst()) {
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				switch (status) {
				case DownloadManager.STATUS_PAUSED:
					apkStatus = DOWNLOAD_STATUS_PAUSED;
					break;
				case DownloadManager.STATUS_PENDING:
					apkStatus = DOWNLOAD_STATUS_PENDING;
					break;
				case DownloadManager.STATUS_RUNNING:
					apkStatus = DOWNLOAD_STATUS_RUNNING;
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					apkStatus = DOWNLOAD_STATUS_FINISHED;
					break;
				case DownloadManager.STATUS_FAILED:
					apkStatus = DOWNLOAD_STATUS_FAILED;
					break;
				// Any status code outside the five handled ones leaves the result at
				// DOWNLOAD_STATUS_NONE.
				default:
					break;
				}
			}
			cursor.close();
		}
		return apkStatus;
	}

	/**
	 * Returns true when the caller should keep the existing download: the download is still
	 * running, paused or pending; it succeeded on a pre-Honeycomb system; or it succeeded and its
	 * APK file still exists, in which case installation is scheduled. All other cases return
	 * false.
	 */
	private static boolean handleDownloadedApk(final Context context, long downloadId) {
		boolean result = true;
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = downloadManager.query(query);
		if (cursor.moveToFirst()) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					UIThread.run(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, "抱歉！当前系统版本过低，请手动到下载中心安装。", Toast.LENGTH_SHORT).show();
						}
					});
					cursor.close();
					return result;
				} else {
					String type = downloadManager.getMimeTypeForDownloadedFile(downloadId);
					if (type.equalsIgnoreCase("application/vnd.android.package-archive")) {
						// COLUMN_LOCAL_URI holds a file URI string, and getPath turns it into the
						// filesystem path that is checked and passed to the installer.
						final Uri fileUri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
						File file = new File(fileUri.getPath());
						result = file.exists();
						if (result) {
							// Installation is posted through UIThread with a delay of 500 rather
							// than started inline from the query or receiver.
							UIThread.runDelayed(new Runnable() {

								@Override
								public void run() {
									InstallUtil.install(null, fileUri.getPath(), false);
								}
							}, 500);
						} else {
							UIThread.run(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(context, "抱歉！当前下载程序已经被删除。", Toast.LENGTH_SHORT).show();
								}
							});
						}
						cursor.close();
						return result;
					}
				}
			} else if (status == DownloadManager.STATUS_FAILED) {
				// A failed record is removed here and control falls through to return false, so
				// downloadApk enqueues a new download.
				downloadManager.remove(downloadId);
			} else {
				cursor.close();
				return result;
			}
		}
		// Reached when no row matches the id, after a failed download is removed, or when a
		// successful download is not of the APK MIME type.
		cursor.close();
		return false;
	}

}
