package com.jrummyapps.android.util;

/**
 * Helpers for objects that may be null.
 */
public class Objects {

  private Objects() {
    throw new AssertionError("no instances");
  }

  /**
   * @return {@code true} if both are null or {@code a.equals(b)}.
   */
  public static boolean equals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * @return the first value if it is not null, else the second.
   */
  public static <T> T firstNonNull(T first, T second) {
    return first != null ? first : second;
  }

}
