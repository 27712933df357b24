package com.amazon.clouddrive.internal.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the Amazon Cloud Drive SDK's Closer: closes a stream, ignoring null and failures.
 */
public final class Closer {

    private Closer() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
