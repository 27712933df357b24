package com.jrummyapps.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helpers for running work off the main thread.
 */
public class ThreadUtils {

  private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

  private ThreadUtils() {
    throw new AssertionError("no instances");
  }

  /**
   * Run the task on a background thread.
   */
  public static void runOnBackgroundThread(Runnable runnable) {
    BACKGROUND.execute(runnable);
  }

}
