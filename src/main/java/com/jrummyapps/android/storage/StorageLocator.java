/*
 * Builds a new list of storage devices on each call. From Android N it asks StorageManager for its
 * volumes and marks each one as primary, USB or removable. If that gives nothing, because the
 * platform is older or no volume directory could be read, Environment's external storage is used
 * as the one primary device. Each primary device is then followed by a variant for every legacy
 * path that resolves to the same folder.
 */
package com.jrummyapps.android.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.NonNull;

import com.jrummyapps.android.app.App;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the storage devices of the device: the primary (internal) storage, SD cards and USB
 * drives, with the other paths under which the primary storage is also reached.
 */
public class StorageLocator {

  /**
   * The locator holds no state, so one shared instance serves every caller.
   */
  private static final StorageLocator INSTANCE = new StorageLocator();

  /** Older paths that lead to the primary storage through symbolic links. */
  private static final String[] LEGACY_PATHS = {"/sdcard", "/mnt/sdcard", "/storage/emulated/legacy"};

  public static StorageLocator getInstance() {
    return INSTANCE;
  }

  private StorageLocator() {
  }

  /**
   * @return the storage devices mounted now, each with its state.
   */
  @NonNull
  public List<StorageDevice> getStorageDevices() {
    List<StorageDevice> devices = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      StorageManager manager = (StorageManager) App.getContext().getSystemService(Context.STORAGE_SERVICE);
      for (StorageVolume volume : manager.getStorageVolumes()) {
        File directory = getDirectory(volume);
        // A volume whose directory cannot be found is left out of the list.
        if (directory == null) {
          continue;
        }
        StorageDevice.Type type;
        String description = volume.getDescription(App.getContext());
        if (volume.isPrimary()) {
          type = StorageDevice.Type.PRIMARY;
        } else if (description != null && description.toLowerCase(Locale.ENGLISH).contains("usb")) {
          type = StorageDevice.Type.USB;
        } else {
          type = StorageDevice.Type.REMOVABLE;
        }
        devices.add(new LocalStorage(type, volume.getState(), directory.getAbsolutePath()));
      }
    }
    // Also reached when every volume was skipped, so the list always holds at least one device.
    if (devices.isEmpty()) {
      devices.add(new LocalStorage(StorageDevice.Type.PRIMARY, Environment.getExternalStorageState(),
          Environment.getExternalStorageDirectory().getAbsolutePath()));
    }
    // Loops over a copy because addVariants appends to devices, and changing the list being
    // iterated would throw ConcurrentModificationException.
    for (StorageDevice device : new ArrayList<>(devices)) {
      if (device.getType() == StorageDevice.Type.PRIMARY) {
        addVariants((LocalStorage) device, devices);
      }
    }
    return devices;
  }

  private static void addVariants(LocalStorage primary, List<StorageDevice> devices) {
    String canonical = canonicalPath(new File(primary.getPath()));
    for (String path : LEGACY_PATHS) {
      // If /sdcard resolves to the same canonical folder as a primary at /storage/emulated/0, a
      // variant for /sdcard is added; the primary's own path is skipped.
      if (!path.equals(primary.getPath()) && canonical.equals(canonicalPath(new File(path)))) {
        devices.add(new LocalStorageVariant(primary, path));
      }
    }
  }

  private static String canonicalPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      // Without a canonical path the comparison falls back to the plain absolute path.
      return file.getAbsolutePath();
    }
  }

  /**
   * The directory of a volume: public from Android 11, a hidden getPath() before.
   */
  private static File getDirectory(StorageVolume volume) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return volume.getDirectory();
    }
    try {
      return new File((String) StorageVolume.class.getMethod("getPath").invoke(volume));
    } catch (Exception e) {
      // A failed reflective call gives null, so the caller skips the volume.
      return null;
    }
  }

}
