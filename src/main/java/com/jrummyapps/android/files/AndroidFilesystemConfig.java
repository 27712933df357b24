/*
 * Turns a numeric Android uid or gid into its user or group name, or null when no name can be
 * confirmed. A lookup first checks a fixed table of system ids. On a miss it asks the platform's
 * getpwuid through reflection. Failing that, it builds a name from the id's range: OEM, shared gid
 * or per-user app. Table entries and built names are kept only when android.os.Process resolves
 * the name back to the same id. The reflective handles live in holder classes, so they load only
 * when a lookup misses the table, and any failure there just skips that step.
 */
package com.jrummyapps.android.files;

import android.os.Build;
import android.os.Process;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Retrieves the name for a given uid or gid.
 */
public class AndroidFilesystemConfig {

  /** AID_APP_START - first app user */
  private static final int AID_APP = 10000;

  /** first AID_OEM_RESERVED_2_START */
  private static final int AID_OEM_RESERVED_2_START = 5000;

  /** last AID_OEM_RESERVED_2_END*/
  private static final int AID_OEM_RESERVED_2_END = 5999;

  /** first AID_SHARED_GID_START */
  private static final int AID_SHARED_GID_START = 50000;

  /** last AID_SHARED_GID_END */
  private static final int AID_SHARED_GID_END = 59999;

  /** offset for uid ranges for each user */
  private static final int AID_USER = 100000;

  /**
   * Declared above the static block that fills it, because static initializers run in textual
   * order; placed below, it would still be null when putSystemId runs.
   */
  private static final SparseArray<String> SYSTEM_IDS = new SparseArray<>();

  /**
   * Its initializer reads os_holder.os, so first use loads that holder too; a null os or any
   * reflective failure leaves getpwuid null and disables this lookup step.
   */
  private static class getpwuid_holder {

    static final Method getpwuid;

    static {
      Method m = null;
      try {
        if (os_holder.os != null) {
          m = os_holder.os.getClass().getMethod("getpwuid", int.class);
          if (!m.isAccessible()) {
            m.setAccessible(true);
          }
        }
      } catch (Exception e) {
        m = null;
      }
      getpwuid = m;
    }
  }

  /**
   * Holds the static os field of libcore.io.Libcore, read reflectively, or null if the class or
   * field can't be reached.
   */
  private static class os_holder {

    static final Object os;

    static {
      Object o = null;
      try {
        Field field = Class.forName("libcore.io.Libcore").getDeclaredField("os");
        if (!field.isAccessible()) {
          field.setAccessible(true);
        }
        o = field.get(null);
      } catch (Exception e) {
        o = null;
      }
      os = o;
    }
  }

  static {
    putSystemId(0, "root");
    putSystemId(1000, "system");
    putSystemId(1001, "radio");
    putSystemId(1002, "bluetooth");
    putSystemId(1003, "graphics");
    putSystemId(1004, "input");
    putSystemId(1005, "audio");
    putSystemId(1006, "camera");
    putSystemId(1007, "log");
    putSystemId(1008, "compass");
    putSystemId(1009, "mount");
    putSystemId(1010, "wifi");
    putSystemId(1011, "adb");
    putSystemId(1012, "install");
    putSystemId(1013, "media");
    putSystemId(1014, "dhcp");
    putSystemId(1015, "sdcard_rw");
    putSystemId(1016, "vpn");
    putSystemId(1017, "keystore");
    putSystemId(1018, "usb");
    putSystemId(1019, "drm");
    putSystemId(1020, "mdnsr");
    putSystemId(1021, "gps");
    putSystemId(1023, "media_rw");
    putSystemId(1024, "mtp");
    putSystemId(1026, "drmrpc");
    putSystemId(1027, "nfc");
    putSystemId(1028, "sdcard_r");
    putSystemId(1029, "clat");
    putSystemId(1030, "loop_radio");
    putSystemId(1031, "mediadrm");
    putSystemId(1032, "package_info");
    putSystemId(1033, "sdcard_pics");
    putSystemId(1034, "sdcard_av");
    putSystemId(1035, "sdcard_all");
    putSystemId(1036, "logd");
    putSystemId(1037, "shared_relro");
    putSystemId(1038, "dbus");
    putSystemId(1039, "tlsdate");
    putSystemId(1040, "mediaex");
    putSystemId(1041, "audioserver");
    putSystemId(1042, "metrics_coll");
    putSystemId(1043, "metricsd");
    putSystemId(1044, "webserv");
    putSystemId(1045, "debuggerd");
    putSystemId(1046, "mediacodec");
    putSystemId(1047, "cameraserver");
    putSystemId(1048, "firewall");
    putSystemId(1049, "trunks");
    putSystemId(1050, "nvram");
    putSystemId(1051, "dns");
    putSystemId(1052, "dns_tether");
    putSystemId(1053, "webview_zygote");
    putSystemId(1054, "vehicle_network");
    putSystemId(1055, "media_audio");
    putSystemId(1056, "media_video");
    putSystemId(1057, "media_image");
    putSystemId(2000, "shell");
    putSystemId(2001, "cache");
    putSystemId(2002, "diag");
    putSystemId(3001, "net_bt_admin");
    putSystemId(3002, "net_bt");
    putSystemId(3003, "inet");
    putSystemId(3004, "net_raw");
    putSystemId(3005, "net_admin");
    putSystemId(3006, "net_bw_stats");
    putSystemId(3007, "net_bw_acct");
    putSystemId(3008, "net_bt_stack");
    putSystemId(3009, "readproc");
    putSystemId(3010, "wakelock");
    putSystemId(9997, "everybody");
    putSystemId(9998, "misc");
    putSystemId(9999, "nobody");
  }

  private static String getName(int uid) {

    String name = SYSTEM_IDS.get(uid);
    if (name != null) {
      return name;
    }

    if (getpwuid_holder.getpwuid != null) {
      try {
        // Any exception from the call or from reading pw_name lands in the catch below and leaves
        // name null, so the range-based names are tried next.
        Object pwuid = getpwuid_holder.getpwuid.invoke(os_holder.os, uid);
        if (pwuid != null) {
          Field pw_name_field = pwuid.getClass().getDeclaredField("pw_name");
          if (!pw_name_field.isAccessible()) {
            pw_name_field.setAccessible(true);
          }
          name = (String) pw_name_field.get(pwuid);
        }
      } catch (Exception ignored) {
        name = null;
      }
    }

    if (name == null) {
      if (uid >= AID_OEM_RESERVED_2_START && uid <= AID_OEM_RESERVED_2_END) {
        // For example, 5003 gives "oem_3".
        name = String.format(Locale.ENGLISH, "oem_%d", uid - AID_OEM_RESERVED_2_START);
      } else if (uid >= AID_SHARED_GID_START && uid <= AID_SHARED_GID_END) {
        // For example, 50012 gives "all_a12".
        name = String.format(Locale.ENGLISH, "all_a%d", uid - AID_SHARED_GID_START);
      } else {
        // Strips AID_APP, then splits the rest into user index u and app number v; for example,
        // 110057 leaves 100057, and the loop turns that into u 1 and v 57, giving "u1_a57".
        int v = uid - AID_APP;
        int u = 0;
        // A remainder of exactly 100000 is reduced too. Ids below 10000 give a negative v here.
        while (v >= AID_USER) {
          v -= AID_USER;
          u++;
        }
        // From Jelly Bean MR1 on, names take the multi-user form u<user>_a<app>; older releases
        // get app_<n>, which drops the user index.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          name = String.format(Locale.ENGLISH, "u%d_a%d", u, v);
        } else {
          name = String.format(Locale.ENGLISH, "app_%d", v);
        }
      }

      // A built name survives only if it resolves back to this id as a uid or as a gid.
      if (Process.getUidForName(name) != uid && Process.getGidForName(name) != uid) {
        // name doesn't resolve to the uid or the gid
        name = null;
      }
    }

    return name;
  }

  /**
   * Shares the lookup with getNameForUid; uids and gids are resolved the same way.
   */
  public static String getNameForGid(int gid) {
    return getName(gid);
  }

  public static String getNameForUid(int uid) {
    return getName(uid);
  }

  /**
   * Returns the live table rather than a copy, so a caller's changes affect later lookups.
   */
  public static SparseArray<String> getSystemIds() {
    return SYSTEM_IDS;
  }

  private static void putSystemId(int id, String name) {
    if (Process.getUidForName(name) != id) {
      return;
    }
    SYSTEM_IDS.put(id, name);
  }

  private AndroidFilesystemConfig() {
    throw new AssertionError("no instances");
  }

}
