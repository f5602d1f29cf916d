/*
 * Shows the install prompt for a downloaded package whose path arrives in the FILENAME extra. With
 * NO_DIALOG set it installs at once. Otherwise it shows a dialog with the EXTRA_MESSAGE text, or a
 * default message naming the file. The dialog's positive button stores the path through
 * DolphinUpdateManager and closes, and its negative button installs. Installing finishes the
 * activity first and then hands the path to InstallUtil.
 */
package com.cybelix.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cybelix.game.android.app.R;
import com.cybelix.game.android.UIUtil;

public class InstallActivity extends Activity {

    public static final String FILENAME = "filename";

    public static final String NO_DIALOG = "dialog";

    public static final String EXTRA_MESSAGE = "extra_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final String path = intent.getStringExtra(FILENAME);
        // Requires the FILENAME extra; the file name is the text after the last slash, or the
        // whole path when there is no slash.
        final int pos = path.lastIndexOf("/");
        final String filename = path.substring(pos + 1);
        boolean noDialog = intent.getBooleanExtra(NO_DIALOG, false);
        if (noDialog) {
            install(path, filename);
        } else {
            String title = getString(R.string.download_complete_title);
            String content = intent.getStringExtra(EXTRA_MESSAGE);
            if (TextUtils.isEmpty(content)) {
                content = getString(R.string.download_complete_message, filename);
            }
            Dialog exitDownloadDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton(R.string.btn_update_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Records the path through the manager instead of installing, then
							// closes the activity.
							DolphinUpdateManager.getInstance().saveDolphinUpdateFilePath(path);
							finish();
						}
					})
                    .setNegativeButton(R.string.btn_update_yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    install(path, filename);
                                }
                            })
                    .create();
            // Touching outside the dialog doesn't dismiss it.
            exitDownloadDialog.setCanceledOnTouchOutside(false);
            UIUtil.showDialogSafe(exitDownloadDialog);
        }
    }

    private void install(String path, String filename) {
    	// The activity finishes before the installer starts; InstallUtil starts it from the
    	// application context, not from this activity.
    	finish();
        InstallUtil.install(InstallActivity.this, path, filename);
    }
}
