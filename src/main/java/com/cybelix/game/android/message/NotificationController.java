/*
 * Wraps one notification id. setNotification stores title and content, and sendNotification later
 * posts them through NotificationManager under that id, replacing any notification already shown
 * with it. A tap fires the PendingIntent passed in. A dismissal broadcasts the package's
 * .deletePush action, which LocalPushReceiver logs. cancelNotification removes the posted
 * notification.
 */
package com.cybelix.game.android.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cybelix.game.android.app.CommonSettings;

public class NotificationController {

	private static String TAG = "NotificationController";

	private Context mContext;
	private final NotificationManager mNotificationManager;
	// アラーム発報時のID
	private final int mNotificationId;

	private final PendingIntent mAction;

	private String mTitle;
	private String mContent;

	Notification mNotification;

	public NotificationController(Context context,
			PendingIntent action, int notificationId) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mAction = action;
		mNotificationId = notificationId;

		mNotification = null;
	}

	public void sendNotification() {
		Notification notification = new Notification();

		// The icon is looked up by name among the app's drawables; getIdentifier returns 0 when no
		// such name exists.
		notification.icon = mContext.getResources().getIdentifier(CommonSettings.getSharedInstance().getPushIcon(), "drawable", mContext.getPackageName());
		notification.setLatestEventInfo(mContext, mTitle, mContent, mAction);

		//通知の色
		notification.contentView.setTextColor(android.R.id.title, 0xFF379C00);
		//タイミング時間
		notification.when = System.currentTimeMillis();
		//FLAG_AUTO_CANCEL→勾選後即清除通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// No default sound, vibration or lights, so the notification posts silently.
		notification.defaults=0;
		notification.sound=null;

		Intent delIntent = new Intent();
		delIntent.setAction(mContext.getPackageName() + ".deletePush");
		delIntent.putExtra("msg","delete");
		// Using the notification id as request code keeps each delete intent separate, and
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		notification.deleteIntent=PendingIntent.getBroadcast(mContext,mNotificationId,delIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationManager.notify(mNotificationId, notification);
	}

	public void cancelNotification() {
		mNotificationManager.cancel(mNotificationId);
	}

	/**
	 * Only title and content are kept; the send time is not stored here.
	 */
	public void setNotification(String title, String content, long sendTime) {
		mTitle = title;
		mContent = content;
	}

	public void updateSendTime(long sendTime) {
		if (mNotification != null) {
			mNotification.when = sendTime;
		}
	}

	/**
	 * Posts the given text once without changing the stored title and content, and sets no delete
	 * intent.
	 */
	public void sendNotification(String title, String content) {
		Notification notification = new Notification();
		notification.icon = mContext.getResources().getIdentifier(CommonSettings.getSharedInstance().getPushIcon(), "drawable", mContext.getPackageName());
		notification.setLatestEventInfo(mContext, title, content, mAction);

		//通知の色
		notification.contentView.setTextColor(android.R.id.title, 0xFF379C00);
		//タイミング時間
		notification.when = System.currentTimeMillis();
		//FLAG_AUTO_CANCEL→勾選後即清除通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults=0;
		notification.sound=null;

		mNotificationManager.notify(mNotificationId, notification);
	}
}
