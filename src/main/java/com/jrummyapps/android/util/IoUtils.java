package com.jrummyapps.android.util;

import java.io.Closeable;

/**
 * Helpers for streams and other closeable resources.
 */
public class IoUtils {

  private IoUtils() {
    throw new AssertionError("no instances");
  }

  /**
   * Close the resource, ignoring null and any exception.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception ignored) {
      }
    }
  }

}
