package com.jrummyapps.android.files;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.jrummyapps.android.files.external.ExternalStorageHelper;
import com.jrummyapps.android.files.external.MediaStoreHack;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * File operations that work both with or without root as well as with SAF support.
 */
public class FileOperation {

  /**
   * Attempts to copy file using the most likely to succeed method
   *
   * @param source The source file to copy
   * @param destination The destination to copy file to
   * @return True if we successful
   */
  public static boolean copy(File source, File destination) {
    return FileUtils.copy(source, destination);
  }

  /**
   * Attempts to delete file using the most likely to succeed method
   *
   * @param f Directory or File to be deleted
   * @return True if we successful
   */
  public static boolean delete(@NonNull File f) {
    // Directories are wrapped as LocalFile before the recursive delete.
    return f.isDirectory() ? deleteDirectory(f instanceof LocalFile ? (LocalFile) f : new LocalFile(f)) : deleteFile(f);
  }

  /**
   * Attempts to delete directory using the most likely to succeed method
   *
   * @param f The directory to be deleted
   * @return True if we successful
   */
  public static boolean deleteDirectory(@NonNull File f) {
    File[] files = isSymlink(f) ? null : f.listFiles();
    // A null listing, meaning the path is not readable as a directory, is handled as a single
    // delete; so is a link to a directory, which is deleted, not what it points to.
    if (files == null) {
      return deleteFile(f);
    }

    // Failures on children are ignored, so the overall result reflects only whether the directory
    // itself was removed.
    for (File child : files) {
      if (child.isDirectory()) {
        deleteDirectory(child);
      } else {
        deleteFile(child);
      }
    }
    return deleteFile(f);
  }

  /** True when the path's last name is a symbolic link; links among its parents don't count. */
  private static boolean isSymlink(@NonNull File f) {
    LocalFile file = new LocalFile(f);
    LocalFile parent = file.getParentFile();
    return parent != null && !new File(parent.getCanonicalPath(), file.name).getPath().equals(file.getCanonicalPath());
  }

  /**
   * Attempts to delete file using the most likely to succeed method
   *
   * @param f The file to be deleted
   * @return True if we successful
   */
  public static boolean deleteFile(@NonNull File f) {
    // base case, we can write to file
    if (f.delete()) {
      return true;
    }

    // This is the storage access path for removable storage: document tree access on Lollipop and
    // later, and the media store route on KitKat only.
    if (Storage.isOnRemovableStorage(f)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ExternalStorageHelper externalStorageHelper = ExternalStorageHelper.getInstance();
        DocumentFile file = externalStorageHelper.findFile(f);

        if (file != null && file.delete()) {
          return true;
        }

      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && MediaStoreHack.delete(f)) {
        return true;
      }
    }

    // The result of the shell rm is not checked here. Success is decided by whether the file is
    // gone afterwards.
    if (RootTools.isRootAvailable()) {
      ShellCommand.rm(f);
    }

    // True when the file no longer exists, or when a final plain delete succeeds.
    return !f.exists() || f.delete();
  }

  /**
   * Attempts to mkdir using the most likely to succeed method
   *
   * @param f The directory to be created
   * @return True if we successful
   */
  public static boolean mkdir(@NonNull File f) {
    // An existing path counts as success only if it is already a directory, and nothing is created
    // in that case.
    if (f.exists()) {
      return f.isDirectory();
    }

    // base case
    if (f.mkdirs()) {
      return true;
    }

    if (Storage.isOnRemovableStorage(f)) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ExternalStorageHelper externalStorageHelper = ExternalStorageHelper.getInstance();
        DocumentFile file = externalStorageHelper.mkdirs(f);
        if (file != null && file.isDirectory()) {
          return true;
        }
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
        try {
          MediaStoreHack.mkdir(f);
          if (f.isDirectory()) {
            return true;
          }
        } catch (IOException ignored) {
        }
      }
    }

    // see if we can mkdir using root
    if (RootTools.isRootAvailable() && ShellCommand.mkdir(f)) {

      // Only directories under system locations get the 0755 mode after being created by root.
      if (Storage.isSystemFile(f)) {
        // set permissions on the directory created as root
        ShellCommand.chmod("0755", f);
      }

      return true;
    }
    return false;
  }

  /**
   * Attempts to touch a file using the most likely to succeed method
   *
   * @param f The file to be touched
   * @return True if we successful
   */
  public static boolean mkfile(@NonNull File f) {
    // An existing file whose timestamp update fails continues into the touch and fallback
    // attempts.
    if (f.exists() && f.setLastModified(System.currentTimeMillis())) {
      return true;
    }

    // base case
    try {
      FileUtils.touch(f);
      return true;
    } catch (IOException ignored) {
    }

    if (Storage.isOnRemovableStorage(f)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ExternalStorageHelper externalStorageHelper = ExternalStorageHelper.getInstance();
        DocumentFile file = externalStorageHelper.mkfile(f);

        // A non-null document result is final: the method returns whether it is a file, without
        // trying root.
        if (file != null) {
          return file.isFile();
        }
      } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
        MediaStoreHack.mkfile(f);
        if (f.exists()) {
          return true;
        }
      }
    }

    // Existence is recorded before the root touch so that the 0644 mode is applied only to files
    // root newly created.
    boolean exists = f.exists();

    if (RootTools.isRootAvailable() && ShellCommand.touch(f)) {

      if (!exists && Storage.isSystemFile(f)) {
        // set permissions on the file newly created as root
        ShellCommand.chmod("0644", f);
      }

      return true;
    }
    return false;
  }

  /**
   * Attempts to move file using the most likely to succeed method
   *
   * @param source The source to be moved
   * @param destination The destination to be moved to
   * @return True if we successful
   */
  public static boolean move(@NonNull File source, @NonNull File destination) {
    // base case
    boolean result = source.renameTo(destination);
    if (result) {
      return true;
    }

    // On Lollipop and later with a removable destination, a move within the same directory becomes
    // a document rename. A move to a different directory is done as a copy followed by a delete.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Storage.isOnRemovableStorage(
        destination)) {
      String sourceDir = source.getParent();
      String destinationDir = destination.getParent();

      boolean sameParent = TextUtils.equals(sourceDir, destinationDir);
      if (sameParent) {
        // same directory, so a rename through the document tree is enough
        ExternalStorageHelper externalStorageHelper = ExternalStorageHelper.getInstance();

        DocumentFile file = externalStorageHelper.findFile(source);
        if (file != null) {
          result = file.renameTo(destination.getName());

          if (result) {
            return true;
          }
        }
      } else {
        // different directory, copy then delete the source
        result = copy(source, destination) && delete(source);
        if (result) {
          return true;
        }
      }
    } else {
      // time consuming & memory intensive method here
      if (source.exists()) {
        result = copy(source, destination) && delete(source);
        if (result) {
          return true;
        }
      }
    }

    // Root mv is tried last, whatever the earlier steps returned. Without root, the method returns
    // the last non-root result.
    return RootTools.isRootAvailable() ? ShellCommand.mv(source, destination) : result;
  }

}
