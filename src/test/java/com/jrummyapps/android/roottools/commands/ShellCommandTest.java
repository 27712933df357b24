/*
 * Checks the root file commands on real files in a temporary folder. Each ShellCommand call goes
 * through su, and the assertions read the results back with java.nio rather than with the same
 * commands. One test chains mkdir, md5sum, cp, mv and rm, so each step works on the output of the
 * one before. Another checks the results for a missing path, one checks octal chmod, and one
 * checks that a database the app cannot write gets its files' modes back on close.
 */
package com.jrummyapps.android.roottools.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.sqlite.PrivilegedSQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The root commands, run through the su on the PATH (stubs/bin/su under the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class ShellCommandTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void makesCopiesMovesHashesAndRemovesFiles() throws Exception {
    // The parent folder does not exist yet, and its name holds a space and an apostrophe, so mkdir
    // has to create parents and get the whole path through the shell as it is.
    File dir = new File(tmp.getRoot(), "it's a dir/nested");
    assertTrue(ShellCommand.mkdir(dir));
    assertTrue(dir.isDirectory());

    File source = new File(dir, "hello.txt");
    Files.write(source.toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
    // The expected digest is that of exactly the six bytes written above, trailing newline
    // included.
    assertEquals("b1946ac92492d2347c6235b4d2611184", ShellCommand.md5sum(source));

    File copy = new File(tmp.getRoot(), "copy.txt");
    assertTrue(ShellCommand.cp(source, copy));
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));

    File moved = new File(tmp.getRoot(), "moved.txt");
    assertTrue(ShellCommand.mv(copy, moved));
    assertFalse(copy.exists());
    assertEquals("hello\n", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));

    File top = dir.getParentFile();
    // Removing top must also take its nested folder and hello.txt with it.
    assertTrue(ShellCommand.rm(top));
    assertFalse(top.exists());
  }

  @Test
  public void failsOnAMissingFile() {
    File missing = new File(tmp.getRoot(), "missing");
    // A failed md5sum returns null rather than throwing.
    assertEquals(null, ShellCommand.md5sum(missing));
    assertFalse(ShellCommand.mv(missing, new File(tmp.getRoot(), "elsewhere")));
  }

  @Test
  public void chmodSetsTheModeOfAFolderAndRecursivelyItsFiles() throws Exception {
    File dir = tmp.newFolder("dir");
    File file = new File(dir, "file.txt");
    assertTrue(file.createNewFile());
    // With the recursive flag, 0750 reaches the file inside as well as the folder; rwxr-x--- is
    // that mode in symbolic form.
    assertTrue(ShellCommand.chmod("0750", true, dir));
    assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
    assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
    // Without the flag only the named file changes, and 0604 reads rw----r--.
    assertTrue(ShellCommand.chmod("0604", file));
    assertEquals("rw----r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
  }

  @Test
  public void aDatabaseOpenedThroughWidenedModesGetsItsFilesModesBack() throws Exception {
    File db = new File(tmp.getRoot(), "app.db");
    SQLiteDatabase.openOrCreateDatabase(db, null).close();
    File shm = new File(tmp.getRoot(), "app.db-shm");
    assertTrue(shm.createNewFile());
    // The -shm sibling gets a narrow mode first, so the assertion after close shows whether that
    // mode came back.
    Files.setPosixFilePermissions(shm.toPath(), PosixFilePermissions.fromString("rw-------"));
    // as root every file can be written; this one stands for one the app can't write
    LocalFile file = new LocalFile(db) {
      @Override
      public boolean canWrite() {
        return false;
      }
    };
    // The test expects closing the database to put the -shm file's mode back to what it was before
    // the open.
    new PrivilegedSQLiteDatabase(file).close();
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(shm.toPath())));
  }

}
