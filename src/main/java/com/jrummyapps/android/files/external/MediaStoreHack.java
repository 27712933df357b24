package com.jrummyapps.android.files.external;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a removable SD card on Android 4.4, where apps may not write there directly, by
 * letting the media provider, which may, create and delete the files.
 */
public class MediaStoreHack {

  private MediaStoreHack() {
    throw new AssertionError("no instances");
  }

  private static Uri filesUri() {
    // Files table of the primary external volume, which has rows for files of any type.
    return MediaStore.Files.getContentUri("external");
  }

  /**
   * Delete a file through the media provider.
   *
   * @return {@code true} if the file is gone.
   */
  public static boolean delete(@NonNull File file) {
    ContentResolver resolver = App.getContext().getContentResolver();
    String[] args = {file.getAbsolutePath()};
    // Removes the row whose DATA column is the path; the row count is not used, success is judged
    // by the file being gone.
    resolver.delete(filesUri(), MediaStore.MediaColumns.DATA + "=?", args);
    return !file.exists();
  }

  /**
   * Create a directory: the media provider makes the parent directories of an image row it
   * inserts, and the row is removed again.
   */
  public static void mkdir(@NonNull File directory) throws IOException {
    if (directory.exists()) {
      return;
    }
    // Placeholder image in the new directory; inserting its row makes the provider create the
    // missing parent directories.
    File dummy = new File(directory, "albumthumbs.jpg");
    ContentResolver resolver = App.getContext().getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, dummy.getAbsolutePath());
    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) {
      throw new IOException("The media provider refused to create " + directory);
    }
    // Only the row is deleted; the directories it caused stay in place.
    resolver.delete(uri, null, null);
  }

  /**
   * Create an empty file: a row for it is inserted and opened for writing, which makes the media
   * provider create the file.
   */
  public static void mkfile(@NonNull File file) {
    if (file.exists()) {
      return;
    }
    ContentResolver resolver = App.getContext().getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    Uri uri = resolver.insert(filesUri(), values);
    if (uri == null) {
      // A refused insert returns quietly, so callers check file.exists() to learn the outcome.
      return;
    }
    OutputStream out = null;
    try {
      // Opening the row for writing makes the empty file; the stream closes at once without
      // writes, and a failure to open is ignored.
      out = resolver.openOutputStream(uri);
    } catch (IOException ignored) {
    } finally {
      IoUtils.closeQuietly(out);
    }
  }

}
