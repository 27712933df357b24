package com.jrummyapps.android.os;

import android.support.annotation.NonNull;

import java.lang.reflect.Method;

/**
 * Reads the device's system properties through the platform's hidden android.os.SystemProperties.
 */
public class SystemProperties {

  private SystemProperties() {
    throw new AssertionError("no instances");
  }

  /**
   * Get the value of a system property as an int.
   *
   * @param key the name of the property.
   * @param def the value returned if the property is not set, not a number or cannot be read.
   */
  public static int getInt(@NonNull String key, int def) {
    try {
      // Found by name on each call because the class is hidden from the SDK.
      Method getInt = Class.forName("android.os.SystemProperties").getMethod("getInt", String.class, int.class);
      return (Integer) getInt.invoke(null, key, def);
    } catch (Exception e) {
      return def;
    }
  }

}
