/*
 * Checks how Storage classifies files against the volumes the Robolectric storage manager reports.
 * These are the primary storage, system paths, and removable volumes added through Volumes, and
 * each has its own label.
 */
package com.jrummyapps.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

  @Test
  public void placesFilesOnThePrimaryStorageOrTheSystem() {
    File primary = Environment.getExternalStorageDirectory();
    File photo = new File(primary, "DCIM/photo.jpg");

    // A file two levels under the primary storage root resolves to the primary device.
    StorageDevice device = Storage.getStorageDevice(photo.getAbsolutePath());
    assertEquals(StorageDevice.Type.PRIMARY, device.getType());
    assertTrue(Storage.isPrimaryStorage(primary));
    assertTrue(Storage.isOnPrimaryStorage(photo));
    assertFalse(Storage.isSystemFile(photo));

    // Paths under /proc count as system files.
    assertTrue(Storage.isSystemFile(new File("/proc/self")));
    assertFalse(Storage.isOnRemovableStorage(photo));
  }

  @Test
  public void namesTheStorageAFileIsOn() {
    File primary = Environment.getExternalStorageDirectory();
    assertEquals("Internal Storage", Storage.getStorageLabel(primary));
    assertEquals("Internal Storage", Storage.getStorageLabel(new File(primary, "Music")));
    // Two removable volumes are added, so each label check also shows that the two volumes are not
    // mixed up.
    File card = Volumes.addRemovable("card", "SD card");
    File usb = Volumes.addRemovable("usb", "USB drive");
    assertEquals("SD card", Storage.getStorageLabel(card));
    assertEquals("SD card", Storage.getStorageLabel(new File(card, "DCIM")));
    assertEquals("USB drive", Storage.getStorageLabel(usb));
    // The app's files folder lies under none of the reported volume folders, since the removable
    // ones sit beside it, so it gets the generic label.
    assertEquals("Local Storage", Storage.getStorageLabel(RuntimeEnvironment.getApplication().getFilesDir()));
  }

}
