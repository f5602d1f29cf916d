/*
 * Builds the app-update alert dialog from a MergedInfo, with one changelog row per update entry,
 * and records the user's answer as a hash so the same update is not offered again. create() checks
 * the stored hash through UpdateHelper, inflates the content view and attaches two buttons that
 * share one listener class. The listener writes the hash first. Accepting then starts a download
 * through DolphinUpdateManager, or opens the update URL in a browser when external storage is not
 * mounted. Declining clears the hash and ends the process when the update is forced.
 */
package com.cybelix.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybelix.game.android.app.R;
import com.mimeren.browser.update.model.MergedInfo;
import com.mimeren.browser.update.model.UpdateInfo;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.StorageUtil;
import com.cybelix.game.android.ActivityUtils;

import java.util.List;

public class UpdateDialogBuilder {
    
    /**
     * Preference key for the MD5 of the answered first update; canShowDialog reads it and the
     * click listener writes or clears it.
     */
    private static final String HASH_KEY = "update_dialog_hash";

    private MergedInfo mInfo;
    private Context mContext;
    
    public UpdateDialogBuilder(Context context, MergedInfo info) {
        this(context, info, true);
    }

    public UpdateDialogBuilder(Context context, MergedInfo info, boolean isAuto) {
        mContext = context;
        mInfo = info;
    }

    public Dialog create() {
        Dialog dialog = null;
        boolean isAppUpdate = false;
        MergedInfo info = mInfo;
        // Returns null when there is no valid info, the first entry is no app update or the stored
        // hash says this update was already answered; a forced update is shown regardless.
        if (info != null && info.isValidInfo() && canShowDialog()) {
            AlertDialog.Builder builder = null;
            List<UpdateInfo> infos = info.getInfos();
            if (infos != null && infos.size() > 0) {
                // Only the first entry's type decides whether a dialog is built; any type other
                // than "dolphin" makes create() return null even for valid info.
                String sourceType = infos.get(0).getType();
                isAppUpdate = TextUtils.equals(sourceType, "dolphin");
            }
            if (isAppUpdate) {
                builder = new AlertDialog.Builder(mContext);
                // A forced update is not cancelable, so the back button can't dismiss it and the
                // user has to pick one of the two buttons.
                builder.setTitle(info.getTitle()).setView(getDialogView())
                .setCancelable(!info.isForceUpdate());
            } else {
                return null;
            }
            // Each button gets its own ButtonClickEvent holding its id, and that stored id, not
            // the which argument of onClick, chooses the action.
            setButton(builder, AlertDialog.BUTTON_POSITIVE);
            setButton(builder, AlertDialog.BUTTON_NEGATIVE);
            dialog = builder.create();
        }
        return dialog;
    }
    
    private void setButton(AlertDialog.Builder builder, int which) {
        ButtonClickEvent event = new ButtonClickEvent(which);
        switch (which) {
        case AlertDialog.BUTTON_POSITIVE:
            builder.setPositiveButton(R.string.btn_update_yes, event);
            break;
        case AlertDialog.BUTTON_NEGATIVE:
            builder.setNegativeButton(R.string.btn_update_no, event);
            break;
        }
    }
    
    /**
     * Called only from create() after the info list was found non-empty, so the loop appends at
     * least one changelog row, one per UpdateInfo in list order; two entries give two rows.
     */
    private View getDialogView() {
        View dialogView = View.inflate(mContext, R.layout.update_content, null);
        LinearLayout contents = (LinearLayout)dialogView.findViewById(R.id.update_contents);
        List<UpdateInfo> infos = mInfo.getInfos();
        for (int i = 0; i < infos.size(); i++) {
            UpdateInfo info = infos.get(i);
            View view = View.inflate(mContext, R.layout.changelog, null);
            TextView title = (TextView)view.findViewById(R.id.update_title);
            TextView time = (TextView)view.findViewById(R.id.update_time);
            TextView log = (TextView)view.findViewById(R.id.change_log);
            title.setText(info.getContentTitle());
            time.setText(info.getUpdateTime() + " ");
            log.setText(info.getChangeLog());
            // The colours are ARGB hex with full alpha; title and time share one grey and the
            // changelog uses a darker one.
            title.setTextColor(Color.parseColor("#ff616161"));
            time.setTextColor(Color.parseColor("#ff616161"));
            log.setTextColor(Color.parseColor("#ff404040"));
            contents.addView(view);
        }
        return dialogView;
    }
    
    private class ButtonClickEvent implements DialogInterface.OnClickListener {
        
        private int mButtonId;
        public ButtonClickEvent(int buttonId) {
            mButtonId = buttonId;
        }

        @Override
        public void onClick(DialogInterface dlg, int which) {
            // The hash is saved before acting on any button, so after the user accepts,
            // canShowDialog returns false for this first entry until its JSON, and with it its
            // MD5, changes.
            UpdateHelper.saveInvaliedUpdateInfoHash(HASH_KEY, mInfo.getFirstUpdate());
            boolean isForceUpdate = mInfo.isForceUpdate();
            switch (mButtonId) {
            case DialogInterface.BUTTON_POSITIVE:
                downloadUpdate();
                break;
            default:
                // Any button other than the positive one clears the hash again, so a declined
                // update is offered next time and only accepting keeps it suppressed.
                UpdateHelper.removeInvaliedUpdateInfoHash(HASH_KEY);
                if (isForceUpdate) {
                    try {
                        // For a forced update, declining waits one second on the thread running
                        // the click, ignores an interrupt and then kills the app's own process.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            }
        }
    }
    
    /**
     * When storage is mounted this uses the browser update info held by DolphinUpdateManager, not
     * mInfo: it saves that info's JSON to a file and starts an automatic download only when isAuto
     * is set. When storage is not mounted it logs and opens the URL of mInfo's first update
     * instead.
     */
    private void downloadUpdate() {
        if (StorageUtil.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            DolphinUpdateManager manager = DolphinUpdateManager.getInstance();
            UpdateInfo info = manager.getBrowserUpdateInfo();
            if (info != null) {
                manager.saveBrowserUpdateDataToFile(info.toJson().toString());
                if (info.isAuto()) {
                    manager.autoDownloadUpdate(info, manager.getBrowserApplyErrorHashCode());
                    return;
                }
            }
        } else {
            Log.e("no sdcard.");
            openUrlByBrowser(mInfo.getFirstUpdate().getUrl());
        }
    }
    
    private void openUrlByBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityUtils.startActivity(mContext, intent);
    }
    
    /**
     * A forced update always shows; otherwise the dialog shows only while the MD5 of the first
     * entry's JSON differs from the hash stored under HASH_KEY.
     */
    private boolean canShowDialog() {
        UpdateInfo info = mInfo.getFirstUpdate();
        return info.isForceUpdate() ? true : UpdateHelper.isUpdateInfoValied(HASH_KEY, info);
    }
}
