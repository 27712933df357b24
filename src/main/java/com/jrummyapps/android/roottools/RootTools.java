package com.jrummyapps.android.roottools;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.jrummyapps.android.roottools.box.BusyBox;
import com.jrummyapps.android.roottools.box.ToolBox;
import com.jrummyapps.android.roottools.box.ToyBox;
import com.jrummyapps.android.roottools.box.UtilityBox;
import com.jrummyapps.android.roottools.checks.SuCheck;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the command line tools of the device and runs commands as root.
 */
public class RootTools {

  private static final String EMULATED_STORAGE = "/storage/emulated/";
  private static final String MEDIA_STORAGE = "/data/media/";

  private RootTools() {
    throw new AssertionError("no instances");
  }

  /**
   * Find a binary in the directories of the PATH.
   *
   * @param name the name of the binary.
   * @return the path of the first binary found, or its default place in /system/bin if none is.
   */
  @NonNull
  public static String findBinary(@NonNull String name) {
    File file = Storage.getFileInPath(name);
    // The fallback path is returned even when no file exists there.
    return file != null ? file.getAbsolutePath() : new File("/system/bin", name).getAbsolutePath();
  }

  /**
   * The path under which a root shell sees the file. A root shell does not see the emulated
   * storage of the app's mount namespace, so it gets the storage's backing folder instead.
   */
  @NonNull
  public static String getPathForRootShell(@NonNull File file) {
    String path = file.getAbsolutePath();
    // Example: /storage/emulated/0/Download/a.txt becomes /data/media/0/Download/a.txt. The path
    // is kept as it is when the app cannot see /data/media/ as a directory.
    if (path.startsWith(EMULATED_STORAGE) && new File(MEDIA_STORAGE).isDirectory()) {
      return MEDIA_STORAGE + path.substring(EMULATED_STORAGE.length());
    }
    return path;
  }

  /**
   * Get the command for the first of the named tools that is available: a binary on the PATH, or
   * else an applet of busybox, toybox or toolbox.
   *
   * @param names the names of the tools, in order of preference.
   * @return the command, or {@code null} if none of the tools is available.
   */
  @WorkerThread
  @Nullable
  public static String getTool(@NonNull String... names) {
    for (String name : names) {
      List<String> tools = getTools(name);
      // Names are tried in the given order, and the first name with any command wins. Within a
      // name, a PATH binary comes before a box applet.
      if (!tools.isEmpty()) {
        return tools.get(0);
      }
    }
    return null;
  }

  /**
   * Get every command that runs the named tool: each binary of that name on the PATH, then the
   * applet of each utility box that has it.
   */
  @WorkerThread
  @NonNull
  public static List<String> getTools(@NonNull String name) {
    // Insertion order puts PATH binaries first and then applets in box order. A command found
    // twice is kept once.
    Set<String> tools = new LinkedHashSet<>();
    for (String dir : Storage.PATH) {
      File file = new File(dir, name);
      if (file.isFile() && file.canExecute()) {
        tools.add(file.getAbsolutePath());
      }
    }
    for (UtilityBox box : getUtilityBoxes()) {
      if (box.containsApplet(name)) {
        tools.add(box.getApplet(name));
      }
    }
    return new ArrayList<>(tools);
  }

  /**
   * @return the first utility box that can run, preferring busybox, then toybox, then toolbox; or
   *     {@code null} if there is none.
   */
  @WorkerThread
  @Nullable
  public static UtilityBox getUtilityBox() {
    List<UtilityBox> boxes = getUtilityBoxes();
    return boxes.isEmpty() ? null : boxes.get(0);
  }

  private static List<UtilityBox> getUtilityBoxes() {
    List<UtilityBox> boxes = new ArrayList<>();
    // The array order sets the preference. Every box is checked with canExecute on every call,
    // with no caching.
    for (UtilityBox box : new UtilityBox[]{BusyBox.getInstance(), ToyBox.getInstance(), ToolBox.getInstance()}) {
      if (box.canExecute()) {
        boxes.add(box);
      }
    }
    return boxes;
  }

  /**
   * @return {@code true} if the device has an su binary that runs.
   */
  @WorkerThread
  public static boolean isRootAvailable() {
    return SuCheck.getInstance().isExecutable;
  }

  /**
   * Run a command as root after remounting the file's mount point read-write if it is read-only;
   * the mount point is made read-only again afterwards.
   */
  @WorkerThread
  @NonNull
  public static CommandResult remountThenRun(@NonNull File file, @NonNull String command) {
    return remountThenRun(new File[]{file}, command);
  }

  /**
   * Run a command as root after remounting the files' read-only mount points read-write; those
   * mount points are made read-only again afterwards.
   */
  @WorkerThread
  @NonNull
  public static CommandResult remountThenRun(@NonNull File[] files, @NonNull String command) {
    List<MountPoint> remounted = new ArrayList<>();
    Set<String> seen = new LinkedHashSet<>();
    for (File file : files) {
      MountPoint mountPoint = MountPoint.getMountPoint(file.getAbsolutePath());
      // seen lets each mount point be handled once even when several files sit on it. A mount
      // point that is already read-write, or whose remount fails, stays out of remounted.
      if (mountPoint != null && seen.add(mountPoint.getMountPoint())
          && mountPoint.isReadOnly() && mountPoint.remount("rw")) {
        remounted.add(mountPoint);
      }
    }
    // The command runs even when a remount failed.
    CommandResult result = Shell.SU.run(command);
    // Only the mount points this call switched to read-write go back to read-only, and only after
    // the command ends.
    for (MountPoint mountPoint : remounted) {
      mountPoint.remount("ro");
    }
    return result;
  }

}
