/*
 * Describes content by a file name, a byte length and a way to open its bytes as a stream.
 */
package com.cybelix.game.android.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {
    InputStream createInputStream() throws IOException;

    String getFileName();

    long getLength();
}
