/*
 * Lists directories for LocalFile when they cannot be read directly. LocalFile.listFiles calls it
 * when it does not list as root and canRead() is false. It resolves the directory with
 * LocalFile.readlink and, for a few known locations, builds candidate children and keeps those for
 * which LocalFile.exists() is true. Candidates come from fixed name tables for "/" and "/data",
 * from installed package names for /data/data and /data/app, and from numbered siblings near
 * external storage. Unknown directories and any exception give null.
 */
package com.jrummyapps.android.files;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.jrummyapps.android.app.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Utilities for {@link LocalFile} */
public final class LocalFileUtils {

  /**
   * Candidate names under "/". Some are built from Build.DEVICE, and names absent on a device are
   * dropped by the exists() check.
   */
  static final String[] FILENAMES_IN_ROOT = {
      "acct",
      "bin",
      "cache",
      "charger",
      "config",
      "d",
      "data",
      "default.prop",
      "dev",
      "etc",
      "file_contexts",
      "firmware",
      "fstab." + Build.DEVICE,
      "home",
      "init",
      "init." + Build.DEVICE + ".diag.rc",
      "init." + Build.DEVICE + ".rc",
      "init." + Build.DEVICE + ".usb.rc",
      "init.environ.rc",
      "init.rc",
      "init.trace.rc",
      "init.usb.configfs.rc",
      "init.usb.rc",
      "init.zygote32.rc",
      "init.zygote64_32.rc",
      "lib",
      "mnt",
      "oem",
      "opt",
      "persist",
      "proc",
      "property_contexts",
      "res",
      "root",
      "sbin",
      "sdcard",
      "seapp_contexts",
      "selinux_version",
      "sepolicy",
      "service_contexts",
      "storage",
      "su",
      "sys",
      "system",
      "usr",
      "uventd." + Build.DEVICE + ".rc",
      "uventd.rc",
      "var",
      "vendor",
      "xbin",
  };

  /**
   * Candidate names checked under "/data" in the same way.
   */
  static final String[] FILENAMES_IN_DATA = {
      "adb",
      "anr",
      "app",
      "app-asec",
      "app-lib",
      "app-private",
      "audio",
      "backup",
      "bootchart",
      "bugreports",
      "connectivity",
      "dalvik-cache",
      "data",
      "drm",
      "fpc",
      "local",
      "lost+found",
      "media",
      "mediarm",
      "misc",
      "nfc",
      "property",
      "resource-cache",
      "security",
      "shared",
      "system",
      "time",
      "tombstones",
      "user",
  };

  /**
   * Branches on the resolved path. Most candidates are built against dir itself, not realpath, so
   * a symlinked directory lists children under its own path.
   */
  public static LocalFile[] listSystemFiles(LocalFile dir) {
    try {
      String realpath = LocalFile.readlink(dir).path;

      if (realpath.equals("/")) {
        List<LocalFile> files = new ArrayList<>();
        for (String filename : FILENAMES_IN_ROOT) {
          LocalFile file = new LocalFile(dir, filename);
          if (file.exists()) {
            files.add(file);
          }
        }
        return files.toArray(new LocalFile[files.size()]);

      } else if (realpath.startsWith("/data")) {
        if (realpath.equals("/data")) {
          List<LocalFile> files = new ArrayList<>();
          for (String filename : FILENAMES_IN_DATA) {
            LocalFile file = new LocalFile(dir, filename);
            if (file.exists()) {
              files.add(file);
            }
          }
          return files.toArray(new LocalFile[files.size()]);
        }

        // One candidate per installed application, named by its package name.
        if (realpath.equals("/data/data")) {
          List<LocalFile> files = new ArrayList<>();
          PackageManager pm = App.getContext().getPackageManager();
          List<ApplicationInfo> packages = pm.getInstalledApplications(0);

          for (ApplicationInfo packageInfo : packages) {
            LocalFile file = new LocalFile(dir, packageInfo.packageName);
            if (file.exists()) {
              files.add(file);
            }
          }

          return files.toArray(new LocalFile[files.size()]);
        }

        if (realpath.equals("/data/app")) {
          List<LocalFile> files = new ArrayList<>();
          PackageManager pm = App.getContext().getPackageManager();
          List<ApplicationInfo> packages = pm.getInstalledApplications(0);

          for (ApplicationInfo packageInfo : packages) {
            String packageName = packageInfo.packageName;
            // Tries "<package>-1" and "<package>-2", such as "com.example-1". Locale.ENGLISH keeps
            // the digits ASCII.
            for (int i : new int[]{1, 2}) {
              String filename = String.format(Locale.ENGLISH, "%s-%d", packageName, i);
              LocalFile file = new LocalFile(dir, filename);
              if (file.exists()) {
                files.add(file);
              }
            }
          }

          return files.toArray(new LocalFile[files.size()]);
        }

        // A directory directly under /data/app reports only base.apk, without checking that it
        // exists. Other /data paths fall through to null.
        if (TextUtils.equals(dir.getParent(), "/data/app")) {
          LocalFile file = new LocalFile(dir, "base.apk");
          return new LocalFile[]{file};
        }

      } else if (realpath.equals(Environment.getExternalStorageDirectory().getParent())) {
        List<LocalFile> files = new ArrayList<>();

        LocalFile sdcard = new LocalFile(Environment.getExternalStorageDirectory());
        files.add(sdcard);

        for (int i = 0; i < 11; i++) {
          LocalFile file = new LocalFile(realpath, String.valueOf(i));
          if (file.exists() && !sdcard.equals(file)) {
            files.add(file);
          }
        }
        for (String filename : new String[]{"obb", "legacy"}) {
          LocalFile file = new LocalFile(realpath, filename);
          if (file.exists()) {
            files.add(file);
          }
        }

        return files.toArray(new LocalFile[files.size()]);
      }
    } catch (Exception e) {
      // Listing is best effort; fall through to null
    }

    // Reached for unrecognized directories and after any exception.
    return null;
  }
}
