package com.jrummyapps.android.storage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * For the library's example and tests: the storage volumes the device's storage manager reports,
 * the primary storage and, as a device with a card slot or a USB drive plugged in has, others.
 */
public final class Volumes {

    private Volumes() {
    }

    /** Reports the primary storage and a removable volume in a new folder; returns its folder. */
    public static File addRemovable(String name, String description) {
        Context app = RuntimeEnvironment.getApplication();
        StorageManager manager = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // The primary volume is added only while none is reported, so a second call adds just its
        // removable volume.
        if (manager.getStorageVolumes().isEmpty()) {
            shadowOf(manager).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                    "Internal shared storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(true).setIsEmulated(true).build());
        }
        // The folder is placed in the app's data folder, next to its files folder, so it lies
        // outside the primary storage directory.
        File directory = new File(app.getFilesDir().getParentFile(), name);
        directory.mkdirs();
        // Each call reports one more removable, non-primary volume, and its description becomes
        // the label Storage gives it.
        shadowOf(manager).addStorageVolume(new StorageVolumeBuilder(name, directory, description,
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).setIsPrimary(false).build());
        return directory;
    }
}
