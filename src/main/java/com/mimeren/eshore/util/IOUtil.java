/*
 * Forwards the network availability check and stream closing to the game library's NetworkUtil and
 * IOUtilities helpers, so callers depend only on this class.
 */
package com.mimeren.eshore.util;

import android.content.Context;

import com.cybelix.game.android.utils.IOUtilities;
import com.cybelix.game.android.utils.NetworkUtil;

import java.io.Closeable;

public class IOUtil {

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public static void closeStream(Closeable stream) {
        IOUtilities.closeStream(stream);
    }
}
