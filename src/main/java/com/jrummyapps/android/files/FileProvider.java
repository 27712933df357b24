package com.jrummyapps.android.files;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;

import com.jrummyapps.android.util.MimeTypes;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the app's files with other apps through content URIs of the form
 * {@code content://<authority>/<absolute path>}. Register this class (or a subclass) in the
 * manifest under {@link #AUTHORITY}.
 */
public class FileProvider extends ContentProvider {

  /** The authority the provider is registered under in the manifest. */
  public static final String AUTHORITY = "fm.cleao.files";

  /**
   * Columns returned when the caller asks for none: the name and size clients read from
   * OpenableColumns.
   */
  private static final String[] DEFAULT_PROJECTION = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

  /**
   * @return the content URI of the file under the given authority.
   */
  @NonNull
  public static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull File file) {
    return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
  }

  /**
   * @return the file a content URI of this provider names.
   */
  @NonNull
  public static File getFileForUri(@NonNull Uri uri) {
    // Reverses getUriForFile; the authority is not checked, only the path is read.
    return new File(uri.getPath());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    File file = getFileForUri(uri);
    if (projection == null) {
      projection = DEFAULT_PROJECTION;
    }
    // Always exactly one row, even for a missing file, whose length() reads 0.
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      // Requested columns other than name and size stay null in the row.
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
        row[i] = file.getName();
      } else if (OpenableColumns.SIZE.equals(projection[i])) {
        row[i] = file.length();
      }
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public String getType(@NonNull Uri uri) {
    // Type from MimeTypes for the file; the file need not exist.
    return MimeTypes.getInstance().getType(getFileForUri(uri));
  }

  @Override
  public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
    // The platform parses modes such as "r", "w" or "rw"; opening a missing file for reading
    // throws FileNotFoundException.
    return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("No external updates");
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    // 1 when the file was removed, 0 otherwise; a directory is removed only when empty.
    return getFileForUri(uri).delete() ? 1 : 0;
  }

}
