/*
 * Checks that FilePermission.from reads a real file's symbolic permissions, octal mode, type,
 * owner ids and inode, that it tells a symlink from its target, and that it throws IOException for
 * a missing path; toOctalString is checked on a special bit set without execute.
 */
package com.jrummyapps.android.files;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class FilePermissionTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsModeTypeAndOwnerOfARealFile() throws Exception {
    File file = tmp.newFile("secret");
    // rw-r----- gives owner 6, group 4 and others 0, so the expected mode is 640, and the symbolic
    // string gains a leading '-' for a regular file.
    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r-----"));

    FilePermission permission = FilePermission.from(file.getAbsolutePath());

    assertEquals("-rw-r-----", permission.permissions);
    assertEquals("640", permission.mode);
    assertEquals(FilePermission.TYPE_REGULAR, permission.type);
    // UnixSystem reports the uid and gid of the JVM process, which owns the file it just created,
    // so they must match the parsed owner ids.
    com.sun.security.auth.module.UnixSystem user = new com.sun.security.auth.module.UnixSystem();
    assertEquals(user.getUid(), permission.uid);
    assertEquals(user.getGid(), permission.gid);
    assertEquals(((Number) Files.getAttribute(file.toPath(), "unix:ino")).longValue(), permission.inode);
  }

  @Test
  public void describesASymlinkAsTheLinkItself() throws Exception {
    File dir = tmp.newFolder("dir");
    File link = new File(tmp.getRoot(), "link");
    Files.createSymbolicLink(link.toPath(), dir.toPath());

    // The link points at a directory, yet the link's own type is expected, so from must not follow
    // the link.
    assertEquals(FilePermission.TYPE_SYMBOLIC_LINK, FilePermission.from(link.getAbsolutePath()).type);
    assertEquals(FilePermission.TYPE_DIRECTORY, FilePermission.from(dir.getAbsolutePath()).type);
  }

  @Test
  public void aSpecialBitWithoutExecuteAddsNoExecuteBit() {
    // An uppercase S means setuid without owner execute: 4 for setuid, then rw- is 6, r-- is 4 and
    // r-- is 4, giving 4644 rather than 4744.
    assertEquals("4644", FilePermission.toOctalString("-rwSr--r--"));
  }

  @Test(expected = IOException.class)
  public void failsForAMissingFile() throws Exception {
    FilePermission.from(new File(tmp.getRoot(), "missing").getAbsolutePath());
  }

}
