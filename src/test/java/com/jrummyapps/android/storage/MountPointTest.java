/*
 * Compares MountPoint's parsing with the host's own /proc/mounts, line for line and in order. It
 * also checks that findMountPoint picks the deepest mount that contains a path.
 */
package com.jrummyapps.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MountPointTest {

  @Test
  public void readsEveryLineOfProcMounts() throws Exception {
    List<String> lines = Files.readAllLines(Paths.get("/proc/mounts"), StandardCharsets.UTF_8);
    List<MountPoint> mountPoints = MountPoint.getMountPoints();
    assertEquals(lines.size(), mountPoints.size());
    for (int i = 0; i < lines.size(); i++) {
      // toString must give back the line trimmed, with each run of whitespace turned into a single
      // space.
      assertEquals(lines.get(i).trim().replaceAll("\\s+", " "), mountPoints.get(i).toString());
    }
  }

  @Test
  public void findsTheClosestEnclosingMountPoint() throws Exception {
    MountPoint proc = MountPoint.findMountPoint("/proc/self/status");
    assertEquals("/proc", proc.getMountPoint());
    assertEquals("proc", proc.getFileSystem());
    // Exactly one of the two flags holds.
    assertTrue(proc.isReadOnly() != proc.isReadWrite());

    // A path that does not exist still resolves, falling back to the root mount.
    assertEquals("/", MountPoint.findMountPoint("/no/such/dir").getMountPoint());
  }

}
