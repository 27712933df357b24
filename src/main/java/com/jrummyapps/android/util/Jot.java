package com.jrummyapps.android.util;

import android.util.Log;

/**
 * Logging under the tag of the calling class.
 */
public class Jot {

  private Jot() {
    throw new AssertionError("no instances");
  }

  public static void d(String message) {
    Log.d(tag(), message);
  }

  public static void d(Throwable error) {
    Log.d(tag(), String.valueOf(error.getMessage()), error);
  }

  public static void w(String message) {
    Log.w(tag(), message);
  }

  public static void w(String message, Throwable error) {
    Log.w(tag(), message, error);
  }

  public static void e(Throwable error) {
    Log.e(tag(), String.valueOf(error.getMessage()), error);
  }

  public static void e(String message, Throwable error) {
    Log.e(tag(), message, error);
  }

  /**
   * The simple name of the class that called Jot.
   */
  private static String tag() {
    StackTraceElement[] trace = new Throwable().getStackTrace();
    String className = trace.length > 2 ? trace[2].getClassName() : Jot.class.getName();
    className = className.substring(className.lastIndexOf('.') + 1);
    int inner = className.indexOf('$');
    return inner > 0 ? className.substring(0, inner) : className;
  }

}
