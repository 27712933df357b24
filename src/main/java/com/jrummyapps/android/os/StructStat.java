package com.jrummyapps.android.os;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.system.Os;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Information about a file, as the lstat system call gives it.
 */
public class StructStat {

  /** The file's type and mode bits. */
  public final int st_mode;
  /** The inode number. */
  public final long st_ino;
  /** The user id of the owner. */
  public final int st_uid;
  /** The group id of the owner. */
  public final int st_gid;

  /**
   * Package-private: instances come from lstat.
   */
  StructStat(int mode, long ino, int uid, int gid) {
    this.st_mode = mode;
    this.st_ino = ino;
    this.st_uid = uid;
    this.st_gid = gid;
  }

  /**
   * Stat a file without following a symbolic link, so a link is described as the link itself.
   *
   * @param path the path to the file.
   * @return the file's information, or {@code null} if it cannot be read.
   */
  @Nullable
  public static StructStat lstat(@NonNull String path) {
    try {
      // java.nio is tried first, asking only the four attributes and not following links.
      Map<String, Object> attrs = Files.readAttributes(Paths.get(path), "unix:mode,ino,uid,gid",
          LinkOption.NOFOLLOW_LINKS);
      return new StructStat((Integer) attrs.get("mode"), (Long) attrs.get("ino"),
          (Integer) attrs.get("uid"), (Integer) attrs.get("gid"));
    } catch (IOException e) {
      // An I/O error, such as a missing file, means the file cannot be read; the platform is not
      // asked.
      return null;
    } catch (UnsupportedOperationException | IllegalArgumentException ignored) {
      // no "unix" attribute view here: ask the platform
    }
    // Reached only when java.nio has no "unix" attribute view.
    try {
      android.system.StructStat stat = Os.lstat(path);
      return new StructStat(stat.st_mode, stat.st_ino, stat.st_uid, stat.st_gid);
    } catch (Exception | LinkageError e) {
      return null;
    }
  }

}
