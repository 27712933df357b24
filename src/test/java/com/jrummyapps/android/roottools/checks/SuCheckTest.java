/*
 * Checks SuCheck and RootCheck in two setups: with the test su on the PATH, and with every PATH
 * entry that holds su replaced by a missing folder. Storage.PATH is a shared static array, so
 * keepPath copies it before each test and restorePath writes it back after. keepPath also builds
 * the cached SuCheck instance while su is still reachable.
 */
package com.jrummyapps.android.roottools.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jrummyapps.android.storage.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The su and root checks with the su stand-in on the PATH (stubs/bin comes first under the tests)
 * and with every su taken off it.
 */
@RunWith(RobolectricTestRunner.class)
public class SuCheckTest {

  private String[] path;

  @Before
  public void keepPath() {
    // clone gives a separate array, so the edits made by removeSuFromPath do not touch the saved
    // copy.
    path = Storage.PATH.clone();
    // the cached check that RootCheck reads is made while su is still there
    SuCheck.getInstance();
  }

  @After
  public void restorePath() {
    // Copies back element by element into the same array, matching how the tests edit it in place.
    System.arraycopy(path, 0, Storage.PATH, 0, path.length);
  }

  private static void removeSuFromPath() {
    for (int i = 0; i < Storage.PATH.length; i++) {
      if (new File(Storage.PATH[i], "su").exists()) {
        // A folder that does not exist, so no su is found there.
        Storage.PATH[i] = "/nonexistent";
      }
    }
  }

  private static int uid() {
    // UnixSystem gives the JVM's own uid, which is what the id output from the su run must
    // contain.
    return (int) new com.sun.security.auth.module.UnixSystem().getUid();
  }

  @Test
  public void findsAndRunsTheSuOnThePath() {
    SuCheck check = SuCheck.newInstance();
    assertTrue(check.exists);
    assertTrue(check.isExecutable);
    assertTrue(check.su.path, check.su.path.endsWith("stubs/bin/su"));
    // The version string is 1.0:sh, and getVersionName keeps the part before the colon.
    assertEquals("1.0:sh", check.version);
    assertEquals("1.0", check.getVersionName());
    assertEquals(check.su.path, check.permissions.path);
  }

  @Test
  public void reportsNoSuWhenNoneIsOnThePath() {
    removeSuFromPath();
    SuCheck check = SuCheck.newInstance();
    assertFalse(check.exists);
    assertFalse(check.isExecutable);
    assertNull(check.su);
    assertNull(check.version);
  }

  @Test
  public void rootIsGrantedOnlyToUidZero() {
    RootCheck check = RootCheck.newInstance();
    assertTrue(check.stdout, check.stdout.contains("uid=" + uid()));
    // Access is granted only when the test process itself runs as uid 0.
    assertEquals(uid() == 0, check.accessGranted);
    assertEquals(uid() == 0 ? RootCheck.ACCESS_GRANTED : RootCheck.ACCESS_DENIED, check.accessLevel);
  }

  @Test
  public void rootIsNotGrantedWithoutSu() {
    removeSuFromPath();
    RootCheck check = RootCheck.newInstance();
    assertFalse(check.accessGranted);
    // With no su, the check gets no output, so stdout is the empty string.
    assertEquals("", check.stdout);
  }

}
