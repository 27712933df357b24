/*
 * Wraps a multi-call utility binary as a LocalFile and caches what is learned by running it.
 * Subclasses implement getApplets and store the result in the shared applets field, which
 * containsApplet reads through; canExecute runs the binary once and keeps the outcome. The Parcel
 * constructor and writeToParcel must stay in step: parent state, then an applet count (-1 when
 * nothing is cached) and the names, then canExecute as a nullable value.
 */
package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * An object that provides access to a multi-call utility binary and its applets.
 */
public abstract class UtilityBox extends LocalFile {

  /**
   * Null until a subclass's getApplets fills it; package-private so subclasses can assign it, and
   * parcelled so a receiver need not rerun the shell.
   */
  Set<String> applets; // cache
  private final Object lock = new Object();
  /**
   * Boxed so that null means not yet checked.
   */
  private Boolean canExecute;

  public UtilityBox(@NonNull String name) {
    super(RootTools.findBinary(name));
  }

  public UtilityBox(@NonNull File file) {
    super(file.getAbsolutePath());
  }

  protected UtilityBox(Parcel in) {
    super(in);
    // A count of -1 means the sender had no cached applets, so the field stays null.
    int num = in.readInt();
    if (num != -1) {
      String[] applets = new String[num];
      in.readStringArray(applets);
      this.applets = new TreeSet<>(Arrays.asList(applets));
    }
    canExecute = (Boolean) in.readValue(Boolean.class.getClassLoader());
  }

  /**
   * Check if the binary can be executed.
   *
   * @return True if the binary is executable.
   */
  @Override
  public boolean canExecute() {
    // Rechecked inside the lock so that threads racing past the first test run the shell command
    // only once.
    if (canExecute == null) {
      synchronized (lock) {
        if (canExecute == null) {
          canExecute = exists() && Shell.SH.run(path).isSuccessful();
        }
      }
    }
    return canExecute;
  }

  public String command(@NonNull String applet, Object... args) {
    // The applet text is the format string, so args fill its placeholders: command("ls %s",
    // "/data") gives path + " ls /data".
    return String.format(Locale.ENGLISH, path + " " + applet, args);
  }

  /**
   * Check if the {@code applet} is available in this binary.
   *
   * @param applet the name of the applet.
   */
  public boolean containsApplet(String applet) {
    return getApplets().contains(applet);
  }

  public String getApplet(@NonNull String applet) {
    return String.format("%s %s", path, applet);
  }

  @WorkerThread
  @NonNull
  public abstract Set<String> getApplets();

  /**
   * Collects entries in the binary's own directory that are not this file but resolve canonically
   * to it; a missing or unreadable parent yields an empty list.
   */
  public List<LocalFile> getSymlinks() {
    List<LocalFile> files = new ArrayList<>();
    LocalFile dir = getParentFile();
    if (dir != null && dir.canRead()) {
      LocalFile[] children = dir.listFiles();
      if (children != null) {
        for (LocalFile child : children) {
          if (!child.equals(this) && child.getCanonicalFile().equals(this)) {
            files.add(child);
          }
        }
      }
    }
    return files;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    if (applets == null) {
      dest.writeInt(-1);
    } else {
      int num = applets.size();
      dest.writeInt(num);
      String[] array = applets.toArray(new String[num]);
      dest.writeStringArray(array);
    }
    dest.writeValue(canExecute);
  }

}
