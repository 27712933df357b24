/*
 * Exercises FileOperation's make, copy, move and delete calls on a temporary folder, including the
 * copy-and-delete move, and deletion of a folder holding a symbolic link. It also covers two
 * ExternalStorageHelper paths: writing a file through a granted documents tree, and asking for a
 * grant when the current activity has already saved its state. FilesProvider stands behind the
 * granted tree, mapping each document id straight to an absolute path.
 */
package com.jrummyapps.android.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.jrummyapps.android.Idle;
import com.jrummyapps.android.files.external.ExternalStorageHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class FileOperationTest {

  /** A documents provider over the file system: a document's id is its absolute path. */
  public static class FilesProvider extends FileUriHelperTest.SharedProvider {
    /**
     * The same authority registers the provider and builds the granted tree URI in the write test.
     */
    static final String AUTHORITY = "fm.cleao.test.files";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      // The document id is an absolute path, so it names the file directly.
      File file = new File(DocumentsContract.getDocumentId(uri));
      MatrixCursor cursor = new MatrixCursor(projection);
      // A URI whose path ends in "/children" lists the folder's entries; any other gives one row
      // for the document itself.
      for (File row : uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, row.getAbsolutePath())
            .add(Document.COLUMN_DISPLAY_NAME, row.getName())
            .add(Document.COLUMN_LAST_MODIFIED, row.lastModified())
            .add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
      }
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      File file = new File(DocumentsContract.getDocumentId(uri));
      // parseMode turns a mode string such as "w" or "rwt" into open flags, and the file is opened
      // at its own path.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void makesCopiesMovesAndDeletesFilesAndFolders() throws Exception {
    // a does not exist yet, so mkdir is expected to create the parent as well.
    File dir = new File(tmp.getRoot(), "a/b");
    assertTrue(FileOperation.mkdir(dir));
    assertTrue(dir.isDirectory());

    File file = new File(dir, "new.txt");
    assertTrue(FileOperation.mkfile(file));
    assertTrue(file.isFile());
    Files.write(file.toPath(), "data".getBytes(StandardCharsets.UTF_8));

    File copy = new File(tmp.getRoot(), "copy");
    // Copies folder a as a whole: the file two levels down must arrive with its bytes.
    assertTrue(FileOperation.copy(new File(tmp.getRoot(), "a"), copy));
    assertEquals("data", new String(Files.readAllBytes(new File(copy, "b/new.txt").toPath()), StandardCharsets.UTF_8));

    File moved = new File(tmp.getRoot(), "moved.txt");
    assertTrue(FileOperation.move(file, moved));
    assertFalse(file.exists());
    assertTrue(moved.isFile());

    // copy still holds b/new.txt, so delete has to remove a non-empty folder.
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
  public void aDocumentWrittenOverWithLessKeepsNoOldBytes() throws Exception {
    // Registers FilesProvider so content resolver calls on its authority reach it.
    Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.AUTHORITY);
    // a volume of its own (tmpfs) whose tree is granted
    RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(
        DocumentsContract.buildTreeDocumentUri(FilesProvider.AUTHORITY, "/dev/shm"),
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // The folder is made inside the granted /dev/shm tree; it lies outside the TemporaryFolder, so
    // both entries are marked deleteOnExit, which deletes in reverse order: the file first, then
    // the folder.
    File dir = Files.createTempDirectory(Paths.get("/dev/shm"), "notes").toFile();
    dir.deleteOnExit();
    File file = new File(dir, "notes.txt");
    file.deleteOnExit();
    // The old text is 20 bytes and the new one 3; writing without truncation would leave "new old,
    // longer text", so the exact "new" shows the tail was cut.
    Files.write(file.toPath(), "the old, longer text".getBytes(StandardCharsets.UTF_8));
    try (OutputStream out = ExternalStorageHelper.getInstance().getOutputStream(file)) {
      out.write("new".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("new", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void aPromptOverAnActivityThatSavedItsStateAnswersNoGrant() {
    // Leaves the only activity stopped after it has saved its instance state.
    Robolectric.buildActivity(Activity.class).setup().pause().saveInstanceState(new Bundle()).stop();
    // a volume without a grant: the helper asks the current activity for one
    AtomicBoolean answered = new AtomicBoolean();
    // findFile runs on its own thread; answered becomes true only if it returns null, meaning no
    // grant was given.
    Thread worker = new Thread(() -> answered.set(ExternalStorageHelper.getInstance().findFile(new File("/proc/version")) == null));
    worker.start();
    // Waits until the worker thread has ended before the answer is read.
    Idle.until("the worker's answer", () -> !worker.isAlive());
    assertTrue(answered.get());
  }

  @Test
  public void deletesALinkToAFolderButNotWhatItPointsTo() throws Exception {
    File outside = tmp.newFolder("outside");
    File kept = new File(outside, "kept.txt");
    assertTrue(kept.createNewFile());
    File dir = tmp.newFolder("dir");
    // dir/link points at outside, whose kept.txt must survive the delete.
    Files.createSymbolicLink(new File(dir, "link").toPath(), outside.toPath());

    // Deleting dir must remove the link itself without following it into outside.
    assertTrue(FileOperation.delete(dir));
    assertFalse(dir.exists());
    assertTrue(kept.exists());
  }

}
