package com.jrummyapps.android.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileOperationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void makesCopiesMovesAndDeletesFilesAndFolders() throws Exception {
    File dir = new File(tmp.getRoot(), "a/b");
    assertTrue(FileOperation.mkdir(dir));
    assertTrue(dir.isDirectory());

    File file = new File(dir, "new.txt");
    assertTrue(FileOperation.mkfile(file));
    assertTrue(file.isFile());
    Files.write(file.toPath(), "data".getBytes(StandardCharsets.UTF_8));

    File copy = new File(tmp.getRoot(), "copy");
    assertTrue(FileOperation.copy(new File(tmp.getRoot(), "a"), copy));
    assertEquals("data", new String(Files.readAllBytes(new File(copy, "b/new.txt").toPath()), StandardCharsets.UTF_8));

    File moved = new File(tmp.getRoot(), "moved.txt");
    assertTrue(FileOperation.move(file, moved));
    assertFalse(file.exists());
    assertTrue(moved.isFile());

    assertTrue(FileOperation.delete(copy));
    assertFalse(copy.exists());
  }

  @Test
  public void movesByCopyAndDeleteWhenTheRenameFails() throws Exception {
    File source = tmp.newFile("a.txt");
    Files.write(source.toPath(), "text".getBytes(StandardCharsets.UTF_8));
    // renaming into a folder that doesn't exist fails; the move copies and deletes instead
    File moved = new File(tmp.getRoot(), "missing/folder/a.txt");
    assertTrue(FileOperation.move(source, moved));
    assertFalse(source.exists());
    assertEquals("text", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));
    // a file where a folder is asked for is no folder
    assertFalse(FileOperation.mkdir(moved));
  }

  @Test
  public void deletesALinkToAFolderButNotWhatItPointsTo() throws Exception {
    File outside = tmp.newFolder("outside");
    File kept = new File(outside, "kept.txt");
    assertTrue(kept.createNewFile());
    File dir = tmp.newFolder("dir");
    Files.createSymbolicLink(new File(dir, "link").toPath(), outside.toPath());

    assertTrue(FileOperation.delete(dir));
    assertFalse(dir.exists());
    assertTrue(kept.exists());
  }

}
