package com.jrummyapps.android.files;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jrummyapps.android.util.Jot;
import com.jrummyapps.android.util.Objects;

import java.io.File;
import java.io.IOException;

public class FileIntents {

  /** Extra containing a LocalFile object */
  public static final String INTENT_EXTRA_FILE = "com.jrummyapps.FILE";

  /** Extra containing a file path String */
  public static final String INTENT_EXTRA_PATH = "com.jrummyapps.PATH";

  /**
   * Returns a LocalFile converted from the Intent.
   * <p>
   * The LocalFile is created from an object in the Intent extras indicated by "com.jrummyapps.FILE"
   * or "com.jrummyapps.PATH". If it is not available then the intent data Uri is converted to a File.
   *
   * @param intent The Intent to get the LocalFile from
   * @return a LocalFile, or null if none could be created
   */
  public static LocalFile getFileFromIntent(@NonNull Intent intent) {
    // The FILE extra is preferred. If it is absent, the PATH key is tried and the intent's data
    // Uri is the fallback.
    String extrasKey = intent.hasExtra(INTENT_EXTRA_FILE) ? INTENT_EXTRA_FILE : INTENT_EXTRA_PATH;
    return getFileFromIntent(intent, extrasKey);
  }

  public static LocalFile getFileFromIntent(@NonNull Intent intent, @NonNull LocalFile defaultValue) {
    LocalFile file = getFileFromIntent(intent);
    return Objects.firstNonNull(file, defaultValue);
  }

  public static LocalFile getFileFromIntent(@NonNull Intent intent, @Nullable String extrasKey) {
    Bundle extras = intent.getExtras();
    if (extras != null && extras.containsKey(extrasKey)) {
      Object object = extras.get(extrasKey);
      // Only LocalFile, File and String extras are accepted. Any other type, or a missing value,
      // falls back to the data Uri.
      if (object instanceof LocalFile) {
        return ((LocalFile) object);
      } else if (object instanceof File) {
        return new LocalFile((File) object);
      } else if (object instanceof String) {
        return new LocalFile((String) object);
      }
    }
    try {
      Uri uri = intent.getData();
      if (uri == null) {
        return null;
      }
      File file = FileUriHelper.getFileFromUri(uri);
      return file == null ? null : new LocalFile(file);
    } catch (IOException e) {
      Jot.e(e);
    }
    return null;
  }

  /**
   * Returns a LocalFile converted from the Uri
   */
  @Deprecated
  public static LocalFile getFileFromUri(@NonNull Uri uri) {
    try {
      File file = FileUriHelper.getFileFromUri(uri);
      return file == null ? null : new LocalFile(file);
    } catch (IOException e) {
      Jot.e(e);
    }
    return null;
  }

  private FileIntents() {
    throw new AssertionError("no instances");
  }

}
