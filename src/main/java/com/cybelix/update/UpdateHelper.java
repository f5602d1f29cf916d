/*
 * Base for update helpers. Its static methods store MD5 hashes of update-info JSON under
 * caller-chosen keys in a private SharedPreferences file, to tell whether an update was already
 * answered, and choose an actionable dialog button. Instances hold the current update info, a
 * download cursor and URI, and a downloaded flag, while subclasses supply the hash key,
 * persistence of info, paths and extras, and version data.
 */
package com.cybelix.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.mimeren.eshore.update.model.DialogButton;
import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.browser.util.PreferenceHelper;
import com.mimeren.eshore.util.SecurityUtil;
import com.cybelix.game.android.AppContext;

import java.util.Iterator;
import java.util.List;

public abstract class UpdateHelper {
    
    /**
     * Name of the private preferences file that holds every hash, each under the key its caller
     * passes, such as the dialog's.
     */
    private static final String UPDATE_HELPER_NAME = "update_helper_name";
    UpdateInfo mUpdateInfo;
    Cursor mCursor;
    Uri mDownloadUri;
    boolean mIsAppDownloaded = false;
    
    /**
     * The abstract refreshUpdateInfo() runs here, before any subclass field initializer or
     * constructor body, so an implementation can't rely on its own fields yet.
     */
    public UpdateHelper() {
        refreshUpdateInfo();
    }
    
    public void setDownloadUri(Uri uri) {
        mDownloadUri = uri;
    }
    
    public Uri getDownloadUri() {
        return mDownloadUri;
    }
    
    public boolean isAppDownloaded() {
        return mIsAppDownloaded;
    }
    
    public void setAppDownloaded(boolean state) {
        mIsAppDownloaded = state;
    }
    
    /**
     * Does nothing without a cursor, and the observer is tied to the current cursor only, so it
     * must be registered again after setCursor supplies a new one.
     */
    public void registerContentObserver(ContentObserver observer) {
        if (mCursor != null) {
            mCursor.registerContentObserver(observer);
        }
    }
    
    public Cursor getCursor() {
        return mCursor;
    }
    
    public void setCursor(Cursor c) {
        mCursor = c;
    }
    
    /**
     * The field is set to null after closing, so repeated calls and registerContentObserver skip
     * the closed cursor.
     */
    public void closeCursor() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Stores an empty string rather than removing the key; reading it back yields the same "" that
     * getSharedPreferencesString returns for a missing key.
     */
    public static void removeInvaliedUpdateInfoHash(String key) {
        saveSharedPreferencesString(key, "");
    }


    /**
     * Null info leaves the stored value untouched. The hash covers the whole JSON string, so a
     * change in any field gives a new hash and makes the update show again.
     */
    public static void saveInvaliedUpdateInfoHash(String key, UpdateInfo info) {
        if (info == null) {
            return;
        }
        String md5 = SecurityUtil.md5Hash(info.toJson().toString());
        saveSharedPreferencesString(key, md5);
    }


    /**
     * Instance form that stores under the subclass's getHashKey().
     */
    public void saveInvaliedUpdateInfoHash(UpdateInfo info) {
        saveInvaliedUpdateInfoHash(getHashKey(), info);
    }

    public static String getLastInvaliedUpdateInfoHash(String key) {
        return getSharedPreferencesString(key);
    }

    static SharedPreferences getSharedPreferences() {
        return AppContext.getInstance().getSharedPreferences(UPDATE_HELPER_NAME, Context.MODE_PRIVATE);
    }

    static String getSharedPreferencesString(String key) {
        return getSharedPreferences().getString(key, "");
    }

    /**
     * The edit is handed to PreferenceHelper to save instead of being committed here.
     */
    static void saveSharedPreferencesString(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        PreferenceHelper.getInstance().save(editor);
    }

    /**
     * Returns the first button, in list order, whose action is download, launch or open; for
     * actions close, open, download it returns the open button. It returns null when info, its
     * button list or any match is missing.
     */
    public static DialogButton getFirstValiedButton(UpdateInfo info) {
        if (info == null) {
            return null;
        }
        DialogButton ret = null;
        List<DialogButton> buttons = info.getButtons();
        if (buttons != null) {
            Iterator<DialogButton> it = buttons.iterator();
            while (it.hasNext()) {
                DialogButton button = it.next();
                String buttonAction = button.getButtonAction();
                if (TextUtils.equals("download", buttonAction)
                        || TextUtils.equals("launch", buttonAction) ||  TextUtils.equals("open", buttonAction)) {
                    ret = button;
                    break;
                }
            }
        }
        return ret;
    }
    
    public UpdateInfo getUpdateInfo() {
        return mUpdateInfo;
    }

    /**
     * Syncs the package name both ways: a non-empty button value overwrites the info's, otherwise
     * the button takes the info's value, so both end equal to the returned name.
     */
    private static String ensurePackageName(DialogButton button, UpdateInfo info) {
        String pkg = button.getPackageName();
        if (TextUtils.isEmpty(pkg)) {
            pkg = info.getPackageName();
            button.setPackageName(pkg);
        } else {
            info.setPackageName(pkg);
        }
        return pkg;
    }

    /**
     * Same two-way sync as ensurePackageName, applied to the URL.
     */
    private static String ensureUrl(DialogButton button, UpdateInfo info) {
        String url = button.getUrl();
        if (TextUtils.isEmpty(url)) {
            url = info.getUrl();
            button.setUrl(url);
        } else {
            info.setUrl(url);
        }
        return url;
    }

    /**
     * False for an empty key or null info; otherwise true when the MD5 of the info's JSON differs
     * from the one stored under the key, meaning this exact info has not been answered there.
     */
    public static boolean isUpdateInfoValied(String key,  UpdateInfo info) {
        boolean ret = false;
        if (!TextUtils.isEmpty(key) && info != null) {
            String md5lastHash = getLastInvaliedUpdateInfoHash(key);
            String md5current = SecurityUtil.md5Hash(info.toJson().toString());
            ret = !TextUtils.equals(md5lastHash, md5current);
        }
        return ret;
    }
    
    /**
     * Package-private key that the instance saveInvaliedUpdateInfoHash stores under; each subclass
     * chooses it.
     */
    abstract String getHashKey();
    public abstract UpdateInfo refreshUpdateInfo();
    public abstract void saveUpdateInfo(UpdateInfo info);
    public abstract String getCurrentVersionName();
    public abstract String getUpdateFilePath();
    public abstract String getUpdateExtras();
    public abstract void savePathAndExtras(String filePath, String updateExtras);
    public abstract String getLastApplyErrorHashCode();
}
