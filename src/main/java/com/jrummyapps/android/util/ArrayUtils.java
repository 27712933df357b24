package com.jrummyapps.android.util;

/**
 * Helpers for arrays.
 */
public class ArrayUtils {

  private ArrayUtils() {
    throw new AssertionError("no instances");
  }

  /**
   * @return {@code true} if the array holds an element equal to the value.
   */
  public static <T> boolean contains(T[] array, T value) {
    for (T element : array) {
      // An empty array gives false, and a null array throws NullPointerException.
      if (Objects.equals(element, value)) {
        return true;
      }
    }
    return false;
  }

}
