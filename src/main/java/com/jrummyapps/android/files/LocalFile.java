package com.jrummyapps.android.files;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.roottools.commands.LsCommand;
import com.jrummyapps.android.roottools.commands.LsEntry;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link java.io.File} extension which caches metadata of a file such as whether it is a symlink
 * or a directory, the MD5 hash, and permissions.
 */
public class LocalFile extends File implements FileProxy, FileExtra {

  /**
   * Guards writes to the extras cache. Reads are not synchronized.
   */
  private final Object lock = new Object();

  /** Either null or set if this file was returned by a directory listing */
  private LsEntry entry;

  /** Contains all cached data */
  private Bundle extras;

  public final String path;
  public final String name;

  /**
   * Fields are restored in the same order writeToParcel writes them: path, entry, extras.
   */
  protected LocalFile(Parcel in) {
    this(in.readString());
    entry = in.readParcelable(LsEntry.class.getClassLoader());
    extras = in.readBundle(getClass().getClassLoader());
  }

  public LocalFile(LsEntry entry) {
    this(entry.path);
    this.entry = entry;
  }

  public LocalFile(File dir) {
    super(dir.getAbsolutePath());

    this.path = getAbsolutePath();
    this.name = getName();
  }

  public LocalFile(String path) {
    super(path);

    this.path = getAbsolutePath();
    this.name = getName();
  }

  public LocalFile(File dir, String name) {
    super(dir, name);

    this.path = getAbsolutePath();
    this.name = getName();
  }

  public LocalFile(URI uri) {
    super(uri);

    this.path = getAbsolutePath();
    this.name = getName();
  }

  public LocalFile(String dirPath, String name) {
    super(dirPath, name);

    this.path = getAbsolutePath();
    this.name = getName();
  }

  /**
   * Follows canonical paths until one resolves to itself. Each step uses the entry-aware
   * getCanonicalPath, and only the first file can carry an entry.
   */
  public static LocalFile readlink(@NonNull LocalFile file) {
    LocalFile canonical = file.getCanonicalFile();

    if (TextUtils.equals(file.path, canonical.path)) {
      return canonical;
    }
    return readlink(canonical);
  }

  public static LocalFile readlink(@NonNull String file) {
    return readlink(new LocalFile(file));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /** {@inheritDoc} See {@link java.io.File#exists()} */
  @Override
  public boolean exists() {
    // A file built from a listing entry counts as existing without touching the file system, since
    // the app may lack access to stat it.
    return entry != null || super.exists();
  }

  /** {@inheritDoc} See {@link java.io.File#getAbsoluteFile()} */
  @Override
  public @NonNull LocalFile getAbsoluteFile() {
    return new LocalFile(super.getAbsoluteFile());
  }

  /** {@inheritDoc} See {@link java.io.File#getCanonicalFile()} */
  @Override
  public @NonNull LocalFile getCanonicalFile() {
    return new LocalFile(getCanonicalPath());
  }

  /** {@inheritDoc} See {@link java.io.File#getCanonicalPath()} */
  @Override
  public @NonNull String getCanonicalPath() {
    // A listing entry's symlink target is used as the canonical path. If resolution fails, the
    // absolute path is returned, so this method never throws.
    if (entry != null && entry.symlink != null) {
      return entry.symlink;
    }

    try {
      return super.getCanonicalPath();
    } catch (IOException e) {
      return path;
    }
  }

  /**
   * Gets the {@link LsEntry} if one was set on this file through {@link #setEntry(LsEntry)} or
   * through {@link #LocalFile(LsEntry)}
   *
   * @return The file entry of this file or null.
   */
  public LsEntry getEntry() {
    return entry;
  }

  /** The {@link Bundle} of extra data cached for this file. */
  @Override
  public @NonNull Bundle getExtras() {
    // Double-checked lazy creation. The extras field is not volatile, so this relies on Bundle
    // creation publishing safely enough for the callers.
    if (extras == null) {
      synchronized (lock) {
        if (extras == null) {
          extras = new Bundle();
        }
      }
    }
    return extras;
  }

  /** Gets the permissions for this file */
  public FilePermission getFilePermission() {
    // Cached results, including null, are returned on later calls, because containsKey is checked
    // rather than the value.
    final Bundle extras = getExtras();
    if (extras.containsKey(EXTRA_FILE_PERMISSION)) {
      return extras.getParcelable(EXTRA_FILE_PERMISSION);
    }

    FilePermission permission = null;
    if (entry != null) {
      permission = FilePermission.from(entry);
    } else {
      try {
        permission = FilePermission.from(path);
      } catch (IOException e) {
        // When the file cannot be read directly, a root ls supplies the permissions. Without root
        // the result stays null and is still cached.
        if (RootTools.isRootAvailable()) {
          LsEntry entry = LsCommand.getEntry(path);
          if (entry != null) {
            permission = FilePermission.from(entry);
          }
        }
      }
    }

    synchronized (lock) {
      extras.putParcelable(EXTRA_FILE_PERMISSION, permission);
    }

    return permission;
  }

  /** Gets the file type of this file */
  @Override
  public @NonNull FileType getFileType() {
    Bundle extra = getExtras();
    FileType fileType = extra.getParcelable(EXTRA_FILE_TYPE);

    if (fileType == null) {
      fileType = FileType.get((File) this);

      synchronized (lock) {
        extra.putParcelable(EXTRA_FILE_TYPE, fileType);
      }
    }

    return fileType;
  }

  /**
   * Gets the MD5 of this file. Returns an empty string if the file is a directory or the MD5 cannot
   * be determined.
   */
  public String getMd5() {
    Bundle extra = getExtras();
    String md5 = extra.getString(EXTRA_MD5);

    // An empty string is cached for directories and for files that cannot be hashed, so a failure
    // is not retried for this object.
    if (md5 == null) {
      if (isDirectory()) {
        md5 = "";
      } else if (canRead()) {
        md5 = FileUtils.md5sum(this);
      } else if (RootTools.isRootAvailable()) {
        md5 = ShellCommand.md5sum(this);
      } else {
        md5 = "";
      }

      synchronized (lock) {
        extra.putString(EXTRA_MD5, md5);
      }
    }

    return md5;
  }

  @Override
  public LocalFile getParentFile() {
    final String p = this.getParent();
    if (p == null) {
      return null;
    }
    return new LocalFile(p);
  }

  /**
   * Gets the SHA-1 hash of this file. Returns an empty string if the file is a directory or the
   * hash cannot be determined.
   */
  public String getSha1() {
    Bundle extra = getExtras();
    String sha = extra.getString(EXTRA_SHA1);

    if (sha == null) {
      if (isDirectory()) {
        sha = "";
      } else if (canRead()) {
        sha = FileUtils.sha1(this);
      } else if (RootTools.isRootAvailable()) {
        sha = ShellCommand.sha1sum(this);
      } else {
        sha = "";
      }

      synchronized (lock) {
        extra.putString(EXTRA_SHA1, sha);
      }
    }

    return sha;
  }

  /** Gets the symbolic link for a file */
  @Override
  public @NonNull String getSymlink() {
    Bundle extra = getExtras();
    String symlink = extra.getString(EXTRA_SYMLINK);

    if (symlink == null) {
      symlink = readlink(this).path;

      synchronized (lock) {
        extra.putString(EXTRA_SYMLINK, symlink);
      }
    }

    return symlink;
  }

  /** Gets the Uri of the this file */
  @Override
  public @NonNull Uri getUri() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return FileProvider.getUriForFile(App.getContext(), FileProvider.AUTHORITY, this);
    } else {
      return Uri.fromFile(this);
    }
  }

  /** {@inheritDoc} See {@link java.io.File#isDirectory()} */
  @Override
  public boolean isDirectory() {
    return entry != null ? entry.isDirectory : super.isDirectory();
  }

  /** Returns true if this file is a symlink, otherwise false. */
  @Override
  public boolean isSymlink() {
    // Without an entry, a file is a symlink when its canonical path differs from its absolute
    // path. A link in any parent directory also counts.
    return entry != null ? entry.isSymlink : !this.path.equals(getCanonicalPath());
  }

  /** {@inheritDoc} See {@link java.io.File#lastModified()} */
  @Override
  public long lastModified() {
    return entry != null ? entry.lastModified : super.lastModified();
  }

  /** {@inheritDoc} See {@link java.io.File#length()} */
  @Override
  public long length() {
    return entry != null ? entry.size : super.length();
  }

  /** {@inheritDoc} See {@link java.io.File#list()} */
  @Override
  public String[] list() {
    LocalFile[] array = listFiles();
    if (array == null) {
      return null;
    }
    int length = array.length;
    String names[] = new String[length];
    for (int i = 0; i < length; i++) {
      names[i] = array[i].name;
    }
    return names;
  }

  /** {@inheritDoc} See {@link java.io.File#list(FilenameFilter)} */
  @Override
  public String[] list(FilenameFilter filter) {
    String names[] = list();
    if (names == null || filter == null) {
      return names;
    }
    List<String> v = new ArrayList<>();
    for (int i = 0; i < names.length; i++) {
      if (filter.accept(this, names[i])) {
        v.add(names[i]);
      }
    }
    return v.toArray(new String[v.size()]);
  }

  /** {@inheritDoc} See {@link java.io.File#listFiles()} */
  @Override
  public LocalFile[] listFiles() {

    if (LsCommand.shouldListAsRoot(this)) {
      // Use ls as su to get a nice file listing
      List<LsEntry> entries = LsCommand.ls(true, path + separator);
      int length = entries.size();
      LocalFile[] files = new LocalFile[length];
      for (int i = 0; i < length; i++) {
        files[i] = new LocalFile(entries.get(i));
      }
      return files;

    } else if (canRead()) {
      // Use the Java implementation to get list of files
      String[] array = super.list();
      if (array == null) {
        return null;
      } else {
        int length = array.length;
        LocalFile[] files = new LocalFile[length];
        for (int i = 0; i < length; i++) {
          files[i] = new LocalFile(this, array[i]);
        }
        return files;
      }

    } else {
      // When the directory cannot be read, known names are probed instead. This can return null.
      return LocalFileUtils.listSystemFiles(this);
    }
  }

  /** {@inheritDoc} See {@link java.io.File#listFiles(FileFilter)} */
  @Override
  public LocalFile[] listFiles(FileFilter filter) {
    LocalFile[] files = listFiles();

    if (files == null) {
      return null;
    }

    ArrayList<LocalFile> list = new ArrayList<>();
    for (LocalFile file : files) {
      if (filter == null || filter.accept(file)) {
        list.add(file);
      }
    }
    return list.toArray(new LocalFile[list.size()]);
  }

  /** {@inheritDoc} See {@link java.io.File#listFiles(FilenameFilter)} */
  @Override
  public LocalFile[] listFiles(FilenameFilter filter) {
    LocalFile[] files = listFiles();

    if (files == null) {
      return null;
    }

    ArrayList<LocalFile> list = new ArrayList<>();
    for (LocalFile file : files) {
      if (filter == null || filter.accept(this, file.name)) {
        list.add(file);
      }
    }
    return list.toArray(new LocalFile[list.size()]);
  }

  /**
   * Set the {@link LsEntry} for this file.
   *
   * @param entry The file entry to set on the file.
   * @return this object.
   */
  public synchronized LocalFile setEntry(LsEntry entry) {
    // Synchronizes on this object, not on lock. Other readers of entry do not synchronize at all.
    this.entry = entry;
    return this;
  }

  @Override
  public String toString() {
    return path;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order must match the Parcel constructor.
    dest.writeString(path);
    dest.writeParcelable(entry, flags);
    dest.writeBundle(extras);
  }

  public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
    public LocalFile createFromParcel(Parcel in) {
      return new LocalFile(in);
    }

    public LocalFile[] newArray(int size) {
      return new LocalFile[size];
    }
  };
}
