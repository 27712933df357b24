/*
 * Picks a path for a copy that won't clash with an existing file. Callers create it with
 * on(destination), may set a source and a suffix style, then call get(). If the destination is
 * free, get() returns it unchanged. Otherwise it tries numbered names in the same directory until
 * one does not exist. The style decides how the counter is written, and the source matters only
 * for the Windows style.
 */
package com.jrummyapps.android.files;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.common.R;
import com.jrummyapps.android.util.FileUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileCopyNamer {

  @NonNull
  private final File destination;

  /**
   * Read only in the Windows style: when it equals the destination, names get "(n)" instead of the
   * localized copy suffix.
   */
  @Nullable private File source;

  /**
   * Stays 0 when setType is never called, which selects the hyphen style, e.g. "notes-1.txt".
   */
  @FileSuffixStrategy
  private int type;

  private FileCopyNamer(@NonNull File destination) {
    this.destination = destination;
  }

  public static FileCopyNamer on(File destination) {
    return new FileCopyNamer(destination);
  }

  public File get() {
    boolean overwrite = source != null && source.equals(destination);
    File copy = destination;
    if (copy.exists()) {
      String name = FileUtils.getFilenameWithoutExtension(copy);
      String ext = FileUtils.getExtension(copy);
      String parent = copy.getParent();

      if (!TextUtils.isEmpty(ext)) {
        ext = "." + ext;
      }
      if (parent == null) {
        parent = "/";
      }

      int i = 0;

      // Counting starts at 1; e.g. in the Android style, with "notes.txt" and "notes (1).txt" both
      // present, the loop stops at "notes (2).txt".
      do {
        i++;

        String fileName;
        switch (type) {
          case FileSuffixStrategy.WINDOWS:
            if (overwrite) {
              fileName = name + " (" + String.valueOf(i) + ")" + ext;
            } else {
              String suffix = App.getContext().getString(R.string.file_copy_suffix);
              if (i == 1) {
                fileName = name + " - " + suffix + ext;
              } else {
                fileName = name + " - " + suffix + " (" + String.valueOf(i) + ")" + ext;
              }
            }
            break;
          case FileSuffixStrategy.MACOS:
            fileName = name + " " + String.valueOf(i) + ext;
            break;
          case FileSuffixStrategy.ANDROID:
            fileName = name + " (" + String.valueOf(i) + ")" + ext;
            break;
          default:
            fileName = name + "-" + String.valueOf(i) + ext;
        }

        copy = new File(parent, fileName);
      } while (copy.exists());
    }
    return copy;
  }

  public FileCopyNamer setSource(@Nullable File source) {
    this.source = source;
    return this;
  }

  public FileCopyNamer setType(@FileSuffixStrategy int type) {
    this.type = type;
    return this;
  }

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({
      FileSuffixStrategy.WINDOWS,
      FileSuffixStrategy.MACOS,
      FileSuffixStrategy.ANDROID
  })
  public @interface FileSuffixStrategy {

    int WINDOWS = 1;
    int MACOS = 2;
    int ANDROID = 3;
  }

}
