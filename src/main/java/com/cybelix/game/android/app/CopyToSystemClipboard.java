/*
 * Puts text on the system clipboard through the game activity's clipboard service, using ClipData
 * on Honeycomb and later and the older setText call on earlier versions.
 */
package com.cybelix.game.android.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class CopyToSystemClipboard {
	public static void copyToClipboard(String text) {
		ClipboardManager clipboard =  (ClipboardManager) 
                GameActivityBase.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipData clip = ClipData.newPlainText("text", text);
			clipboard.setPrimaryClip(clip);	
		}
		else {
			clipboard.setText(text);	
		}
	}
}
