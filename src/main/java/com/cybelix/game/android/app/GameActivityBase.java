/*
 * Sets up the Cocos2d-x game activity and runs a portrait-picking flow. onCreate registers the
 * static instance and starts onCreateInBackground on an AsyncTask. onCreateOnUIThread then sets up
 * tracking, schedules push handling and an auto-update check, and sets the activation prefix.
 * Portrait selection goes from showSelectImageDialog to the camera or a content chooser.
 * onActivityResult passes the image to doCrop, which either saves it or sends it to a crop
 * activity, and doSelectImageCallback passes any saved path to native code. Listener classes
 * registered by Class object receive lifecycle and activity-result calls through reflection on
 * their static methods.
 */
package com.cybelix.game.android.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.mimeren.browser.util.Watcher;
import com.mimeren.eshore.ctsdk.CtsdkSetting;
import com.mimeren.eshore.message.PushNotificationManager;
import com.mimeren.eshore.message.model.Command;
import com.cybelix.game.android.message.LocalPushManager;
import com.cybelix.game.android.ui.DialogHost;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;
import com.cybelix.update.DolphinUpdateManager;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivityBase extends Cocos2dxActivity {
	private final static String TAG = GameActivityBase.class.getSimpleName();

	private DialogHost mDialogHost;

	/**
	 * Request codes routed by onActivityResult; results with any other code reach only the
	 * registered listener classes.
	 */
	private final static int REQUEST_CODE_CAPTURE_IMAGE = 0x201;

	private final static int REQUEST_CODE_SELECT_IMAGE = 0x202;

	private final static int REQUEST_CODE_CROP_IMAGE = 0x203;

	/**
	 * Milliseconds between showing the progress dialog and launching the crop activity in doCrop.
	 */
	private final static int CROP_DELAY = 500;

	/**
	 * Images wider or taller than 256, or not square, are sent to cropping, and the crop intent
	 * asks for a 256 by 256 output.
	 */
	private final static int MAX_PORTRAIT_WIDTH = 256;

	private final static int MAX_PORTRAIT_HEIGHT = 256;

	/**
	 * Built when the activity is constructed and read from AppConfig, so AppConfig.init in
	 * GameApplicationBase.onCreate must already have run.
	 */
	private final File TEMP_CAPTURE_CACHE_DIR = new File(AppConfig.getInstance().getCachePath("portraits"));

	/**
	 * Fixed file URI the camera writes to; each capture overwrites the same temp.png.
	 */
	private final Uri TEMP_CAPTURE_PATH = Uri.fromFile(TEMP_CAPTURE_CACHE_DIR).buildUpon()
			.appendPath("temp.png")
			.build();;

	/**
	 * Output file for the current selection; ensureSelectedImagePath creates it lazily and
	 * doSelectImageCallback clears it, so one flow reuses one file for saving and cropping.
	 */
	private File mSelectedImagePath;

	/**
	 * Holds listener classes, not instances: their static onPause, onResume, onDestroy and
	 * onActivityResult are called reflectively with a null receiver. The list is created on the
	 * first add, and adding a class already present does nothing.
	 */
	private static List<Class<?>> sActivityResultListeners;

	/**
	 * Set in onCreate; null until the first activity is created.
	 */
	private static GameActivityBase sInstance;

	private Thread mExitingThread;

	public static GameActivityBase getInstance() {
		return sInstance;
	}

	public static void setInstance(GameActivityBase instance) {
		sInstance = instance;
	}

	public static void addActivityResultListener(Class<?> listener) {
		if (sActivityResultListeners == null) {
			sActivityResultListeners = new ArrayList<Class<?>>();
		}

		if (!sActivityResultListeners.contains(listener)) {
			sActivityResultListeners.add(listener);
		}
	}

	public static void removeActivityResultListener(Class<?> listener) {
		if (sActivityResultListeners != null) {
			sActivityResultListeners.remove(listener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first so static callers reached later in onCreate can find this activity.
		setInstance(this);

		Thread currentThread = Thread.currentThread();
		// Raises the priority of the thread running onCreate, which is the UI thread.
		currentThread.setPriority(Thread.MAX_PRIORITY);

		// onCreateInBackground starts on a worker thread and may run at the same time as the
		// UI-thread setup below; neither waits for the other.
		new AsyncInitializationTask().execute();

		onCreateOnUIThread(this);

		ClientBaseJavaExports.launchApp();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles push commands in intents delivered to the running activity; the launch intent is
		// handled in the delayed push task instead.
		PushCommandReceiver.handlePushCommand(this, intent);
	};

	protected void onCreateInBackground() {
		/* to be implemented by subclass in background thread */
	};

	protected void onCreateOnUIThread(final Context context) {
		mDialogHost = DialogHost.getDialogHost(context);
		// Must run before the UIThread.runDelayed calls below.
		UIThread.init();
		AppConfig conf = AppConfig.getInstance();
		initTrack(context);
		// Push is on unless the config value is false. After 2000 ms the task starts the push
		// manager, shows any stored push dialog, and then handles a command in the launch intent.
		if (conf.getValue("push_notification_enable", true)) {
			UIThread.runDelayed(new Runnable() {

				@Override
				public void run() {
					PushNotificationManager.start(context, true, null);

					checkPushDialog(context);

					PushCommandReceiver.handlePushCommand(context, getIntent());
				}
			}, 2000);
		}
		
		// The auto-update check starts 3000 ms after creation, one second after the push task.
		UIThread.runDelayed(new Runnable() {

			@Override
			public void run() {
				GameUpdateConfiguration configuration = new GameUpdateConfiguration();
				DolphinUpdateManager.init(context, configuration );
				DolphinUpdateManager.getInstance().requireAutoUpdate();
				
			}
			
		}, 3000);
		
		String prefix = CommonSettings.getSharedInstance().getActivationPrefix();
		GameActivationListener.getInstance().setActivationChannelPrefix(prefix);

		LocalPushManager.stopLocalPushEx(context);
	}

	
	private void initTrack(Context context){
		TalkingDataGA.sPlatformType = 1;
		TalkingDataGA.DEBUG = false;
		
		ApplicationInfo info = null;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String talkingDataAppId = info.metaData.getString("TDGA_APP_ID");
		
		String talkingDataChannelId = CommonSettings.getSharedInstance().getChannelId();
		TalkingDataGA.init(context, talkingDataAppId, talkingDataChannelId);
		
		Log.i("talkingDataAppId:" + talkingDataAppId + "  talkingDataChannelId: " + talkingDataChannelId);
		
	}
	
	private void BelugaUpdateTrack(Context context){
	}
	
	/**
	 * 检测是否有push提示信息,有则弹出提示信息的dialog
	 * 
	 * @param context
	 */
	private static void checkPushDialog(final Context context) {
		SharedPreferences sp = context.getSharedPreferences("pending_notification", Context.MODE_PRIVATE);
		// A dialog is shown only when the SDK setting allows it and a pending entry is stored
		// under dialog. The value is JSON that needs title and description; if either is missing,
		// a JSONException is thrown and caught below. The optional click_action and click_value
		// are parsed into a Command that runs when the positive button is tapped. message_id
		// defaults to -2 when absent.
		if (CtsdkSetting.getInstance(context).getAppPushDialogEnabled() && sp.contains("dialog")) {
			
			final String value = sp.getString("dialog", null);
			final int messageId = sp.getInt("message_id", -2);
			Log.v(TAG, "checkPushDialog() push dialog found, dialogValue: " + value);
			try {
				// Looks up the icon resource by the name held in settings; getIdentifier yields 0
				// when no drawable matches.
				int iconId = context.getResources().getIdentifier(CommonSettings.getSharedInstance().getPushIcon(),
						"drawable",
						context.getPackageName());
				final JSONObject dialogJson = new JSONObject(value);
				AlertDialog dlg = new AlertDialog.Builder(context)
						.setIcon(iconId)
						.setTitle(dialogJson.getString("title"))
						.setMessage(dialogJson.getString("description"))
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Command command;
								command = Command.parse(dialogJson.optString("click_action"),
														dialogJson.optJSONObject("click_value"));
								command.setMessageId(messageId);
								command.execute(context);
							}
						}).create();
				dlg.show();
			} catch (JSONException e) {
				// The removal below still runs after a parse failure, so a malformed entry is
				// dropped rather than shown again.
				e.printStackTrace();
			}
			// 移除所有值以免重复弹出
			sp.edit().remove("dialog").remove("message_id").commit();
		} else {
			Log.i("changephone", "call method");
		}
	}

	@Override
	protected void onPause() {
		// Screen-on is released before the listener is notified; onResume reapplies it only when
		// KeepScreenOn is set, which defaults to true.
		AppUtils.keepScreenOn(this, false);
		TalkingDataGA.onPause(this);
		try {
			if (sActivityResultListeners != null) {
				// only the first registered listener is notified
				Iterator<Class<?>> iterator = sActivityResultListeners.iterator();
				if (iterator.hasNext()) {
					Class<?> listener = iterator.next();
					// The listener class must declare a public static no-argument onPause. A
					// missing or throwing method is caught and only printed, and super.onPause
					// still runs.
					Method method = listener.getMethod("onPause");
					method.invoke(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TalkingDataGA.onResume(this);
		if (AppConfig.getInstance().getValue("KeepScreenOn", true)) {
			AppUtils.keepScreenOn(this, true);
		}

		try {
			if (sActivityResultListeners != null) {
				// only the first registered listener is notified
				Iterator<Class<?>> iterator = sActivityResultListeners.iterator();
				if (iterator.hasNext()) {
					Class<?> listener = iterator.next();
					Method method = listener.getMethod("onResume");
					method.invoke(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (sActivityResultListeners != null) {
				// only the first registered listener is notified
				Iterator<Class<?>> iterator = sActivityResultListeners.iterator();
				if (iterator.hasNext()) {
					Class<?> listener = iterator.next();
					Method method = listener.getMethod("onDestroy");
					// Reflective failures are caught, so super.onDestroy still runs.
					method.invoke(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void showSelectImageDialog() {
		// Without a camera app the chooser opens directly. Otherwise index 0 of
		// select_image_dialog_items starts the camera and index 1 opens the chooser.
		if (hasCamara()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.change_portrait_prompt);
			builder.setItems(R.array.select_image_dialog_items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: // from camera
						showCamara();
						break;
					case 1: // from fileChooser
						showSelectImageChooser();
						break;
					default:
						break;
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			builder.create().show();
		} else {
			showSelectImageChooser();
		}
	}

	private void ensureSelectedImagePath() {
		if (mSelectedImagePath == null) {
			// The name is the current time in milliseconds as 16 hex digits; for example, 255 ms
			// gives 00000000000000ff.png.
			mSelectedImagePath = new File(TEMP_CAPTURE_CACHE_DIR,
					String.format("%016x.png", System.currentTimeMillis()));
		}
	}

	private boolean hasCamara() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_CAPTURE_PATH);

		PackageManager pm = getPackageManager();
		// Counts the activities able to handle a capture intent; at least one means a camera app
		// is available.
		List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
		return result != null && result.size() > 0;
	}

	protected void showSelectImageChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The result arrives under REQUEST_CODE_SELECT_IMAGE, with the picked image's URI in the
		// result data.
		intent.putExtra("return-data", true);
		startActivityForResult(Intent.createChooser(intent,
				getText(R.string.pick_portrait_title)),
				REQUEST_CODE_SELECT_IMAGE);
	}

	protected void showCamara() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, TEMP_CAPTURE_PATH);
			// The photo is written to TEMP_CAPTURE_PATH, and onActivityResult passes that URI to
			// doCrop on success.
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
		} catch (android.content.ActivityNotFoundException anfe) {
			anfe.printStackTrace();
			Toast.makeText(getApplication(), R.string.unable_to_use_camara, Toast.LENGTH_LONG).show();
		}
	}

	protected void showToast(CharSequence text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	protected void showToast(int resId) {
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
	}

	private String saveBitmap(Bitmap bitmap) {
		ensureSelectedImagePath();
		Log.d(TAG, "saveBitmap(...) to %s", mSelectedImagePath.toString());
		OutputStream fout = null;
		try {
			fout = new FileOutputStream(mSelectedImagePath);
			// PNG is lossless, so the quality argument 0 does not lower image quality.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, fout);
			fout.flush();
			// The path is returned only when compression and flush finish without an exception;
			// otherwise the stream is closed and null is returned.
			return mSelectedImagePath.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private void doCrop(final Uri path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The image is decoded once in full, and the decode fills opts.outWidth and outHeight,
		// which the size test below reads.
		opts.inDensity = getResources().getDisplayMetrics().densityDpi;
		Bitmap bitmap = null;
		if (path != null) {
			// Content URIs from the chooser are read through the ContentResolver; other URIs, such
			// as the camera's file URI, are decoded from their path. A null path leaves bitmap
			// null and leads to the load-failed branch.
			if (path.getScheme() != null && path.getScheme().equalsIgnoreCase("content")) {
				InputStream fin = null;
				try {
					fin = getContentResolver().openInputStream(path);
					bitmap = BitmapFactory.decodeStream(fin, null, opts);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (fin != null) {
						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				bitmap = BitmapFactory.decodeFile(path.getPath(), opts);
			}
		}

		ensureSelectedImagePath();
		// Cropping is needed when either side exceeds 256 or the image is not square. For example,
		// 640x480 and 100x120 both go to cropping, while 200x200 and 256x256 are saved as they
		// are.
		if (bitmap != null &&
				(opts.outWidth > MAX_PORTRAIT_WIDTH ||
				opts.outHeight > MAX_PORTRAIT_HEIGHT ||
				opts.outWidth != opts.outHeight)) {
			// The decoded bitmap is freed because the crop activity loads the image again from
			// path.
			bitmap.recycle();

			mDialogHost.showProgressDialog(R.string.processing);
			// The progress dialog stays up for CROP_DELAY ms before the crop activity starts. If
			// no crop activity exists, the flow ends with a failure toast and a null callback.
			UIThread.runDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mDialogHost.dismissProgressDialog();
						Intent intent = createCropIntent();
						intent.setDataAndType(path, "image/*");
						startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
					} catch (ActivityNotFoundException anfe) {
						showToast(R.string.crop_portrait_failed);
						doSelectImageCallback(null);
					}
				}
			}, CROP_DELAY);
		} else if (bitmap != null) {
			// Small square images skip cropping and are written straight to mSelectedImagePath.
			String imagePath = saveBitmap(bitmap);
			doSelectImageCallback(imagePath);
			bitmap.recycle();
		} else {
			showToast(R.string.load_portrait_failed);
			// A null callback calls no native code but still resets mSelectedImagePath.
			doSelectImageCallback(null);
		}
	}

	private Intent createCropIntent() {
		ensureSelectedImagePath();
		Log.d(TAG, "createCropIntent({output=%s, ...})", mSelectedImagePath.toString());
		// Asks for a square crop scaled to 256 by 256 and returned inline; the crop case of
		// onActivityResult reads it from the data extra.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", MAX_PORTRAIT_WIDTH);
		intent.putExtra("outputY", MAX_PORTRAIT_HEIGHT);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);

		return intent;
	}

	private void doSelectImageCallback(String imagePath) {
		// Native code is called only for a non-empty path. Every call, including one with null,
		// clears mSelectedImagePath, so the next selection gets a new file name.
		if (!TextUtils.isEmpty(imagePath)) {
			Log.d(TAG, "doSelectImageCallback(%s)", mSelectedImagePath.toString());
			ClientBaseNativeLib.callbackSelectImageResultSafe(imagePath);
		}

		mSelectedImagePath = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_CAPTURE_IMAGE:
			// A cancelled capture goes to doCrop with no path, so an earlier photo left in the temp
			// file is not taken; as when no file was written, the load-failed toast is shown.
			doCrop(RESULT_OK == resultCode ? TEMP_CAPTURE_PATH : null);
			break;

		case REQUEST_CODE_SELECT_IMAGE:
			// If data is present, doCrop runs whatever the result code is. With no data, a failure
			// code ends the flow with a toast, while RESULT_OK ends it without any callback.
			if (data != null) {
				doCrop(data.getData());
			} else if (RESULT_OK != resultCode) {
				showToast("选择头像失败");
				doSelectImageCallback(null);
			}
			break;

		case REQUEST_CODE_CROP_IMAGE: {
			boolean outputOk = false;
			if (RESULT_OK == resultCode && data != null) {
				Log.d(TAG, "onActivityResult(REQUEST_CODE_CROP_IMAGE, RESULT_OK,...) output = %s",
						mSelectedImagePath);
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The crop activity returns the bitmap under the extra data, as requested by
					// return-data in createCropIntent.
					Bitmap bitmap = extras.getParcelable("data");
					if (bitmap != null) {
						outputOk = true;
						// The bitmap is saved into the file chosen for this flow, and that path
						// then goes to native code.
						saveBitmap(bitmap);
						bitmap.recycle();
						doSelectImageCallback(mSelectedImagePath.toString());
					}
				}
			}
			// A missing result, extras or bitmap ends the flow with a null callback.
			if (!outputOk) {
				doSelectImageCallback(null);
			}
		}

		// The crop case has no break and also runs this branch, so listener classes are offered
		// crop results too. Listeners are tried in registration order until one returns true. A
		// listener lacking the three-argument static method throws NoSuchMethodException, which
		// ends the loop.
		default:
			try {
				if (sActivityResultListeners != null) {
					for (Class<?> listener : sActivityResultListeners) {
						Method method = listener.getMethod("onActivityResult", new Class[] { int.class, int.class, Intent.class });
						Boolean handled = (Boolean)method.invoke(null, requestCode, resultCode, data);
						if (handled.booleanValue()) {
							break;
						}
					}
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	
	public void uninstallWatcherStart(String url){
		Context context = AppConfig.getInstance().getAppContext();
		
		String pn = context.getPackageName();
		int v = AppUtils.getVersionCode(context);
		String s = CommonSettings.getSharedInstance().getChannelId();
		String id = AppUtils.getDeviceId(context);
		String m = AppUtils.getDeviceModel();
		long it = AppUtils.getFirstInstallTime(context);
		long ut = AppUtils.getLastUpdateTime(context);
		long t = System.currentTimeMillis();
		String gd = CommonSettings.getSharedInstance().getGameId();
		// Only the channel, device id and model are URI-encoded; the game id and package name are
		// inserted as they are, and t is the current time in milliseconds.
		String urlnow = String.format("%s?gameId=%s&pn=%s&v=%d&s=%s&id=%s&m=%s&it=%d&ut=%d&t=%d", url,gd, pn, v, Uri.encode(s), Uri.encode(id), Uri.encode(m), it, ut, t);
		Watcher.run(this, urlnow, true);
	}
	/**
	 * 创建快捷方式
	 * @param draw 图标id
	 * @param cls 快捷方式启动的activity
	 */
	public void installShortcut(int draw, Class<?> cls){
		// The first-launch flag is cleared before the broadcast, so the shortcut request is sent
		// at most once while the saved flag stays false.
		if (AppConfig.getInstance().isFirstLaunch()) {
			AppConfig.getInstance().saveFirstLaunch(false);
			Intent launchIntent = new Intent(getApplicationContext(), cls);
			launchIntent.setAction(Intent.ACTION_MAIN);
			Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// duplicate false asks the launcher not to add a second shortcut, and the shortcut
			// name is the activity title.
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent).putExtra("duplicate", false).putExtra(Intent.EXTRA_SHORTCUT_NAME, getTitle())
				.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
				.fromContext(getApplicationContext(), draw));
			getApplicationContext().sendBroadcast(shortcutIntent);
		}
	}
	/**
	 * A non-static inner task, so doInBackground can call the subclass's onCreateInBackground on a
	 * worker thread; it returns nothing to the UI thread.
	 */
	final class AsyncInitializationTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			onCreateInBackground();
			return null;
		}
	}

}
