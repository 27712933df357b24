package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The <a href="http://busybox.net">busybox</a> utility box.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class BusyBox extends UtilityBox {

  /**
   * An installer app for {@link BusyBox}.
   */
  public enum InstallerApp {
    JRUMMY_APPS("com.jrummy.busybox.installer", "com.jrummy.busybox.installer.pro"),
    STERICSON("stericson.busybox", "stericson.busybox.donate"),
    MEEFIK("ru.meefik.busybox"),
    NEDIYAKALAPARAMBIL("com.bitcubate.root.busybox.complete"),
    TEAM_TRICKSTER("me.timos.busyboxonrails");

    public final String free;
    public final String paid;

    InstallerApp(String free) {
      this(free, null);
    }

    InstallerApp(String free, String paid) {
      this.free = free;
      this.paid = paid;
    }
  }

  private static final BusyBox INSTANCE = new BusyBox();
  public static final Parcelable.Creator<BusyBox> CREATOR = new Parcelable.Creator<BusyBox>() {
    public BusyBox createFromParcel(Parcel source) {
      return new BusyBox(source);
    }

    public BusyBox[] newArray(int size) {
      return new BusyBox[size];
    }
  };

  private BusyBox() {
    super("busybox");
  }

  protected BusyBox(Parcel in) {
    super(in);
  }

  private BusyBox(@NonNull File file) {
    super(file);
  }

  /**
   * Get an reference to the device's default busybox binary.
   */
  public static BusyBox getInstance() {
    return INSTANCE;
  }

  /**
   * Get an custom install location of busybox.
   *
   * @param path the file path to the busybox binary.
   * @return and object that provides access the the busybox binary.
   */
  public static BusyBox newInstance(@NonNull String path) {
    return new BusyBox(new File(path));
  }

  /**
   * Get all the available busybox commands.
   */
  @WorkerThread
  @NonNull
  public synchronized Set<String> getApplets() {
    // The applet set is cached on the first call; later calls return it without running a shell,
    // and the method is synchronized so only one caller fills it.
    if (applets == null) {
      // Newer builds print one applet name per line for --list, so stdout is taken as-is.
      CommandResult commandResult = Shell.SH.run(path + " --list");
      if (commandResult.isSuccessful()) {
        applets = new TreeSet<>(commandResult.stdout);
      } else {
        // Fallback for builds without --list: parse the help text after the "Currently defined
        // functions:" header, where applets are comma separated and may wrap across lines.
        applets = new TreeSet<>();
        commandResult = Shell.SH.run(path);
        if (commandResult.isSuccessful()) {
          boolean sectionFound = false;
          for (String line : commandResult.stdout) {
            if (!sectionFound && line.toLowerCase(Locale.ENGLISH).contains("currently defined functions:")) {
              sectionFound = true;
              continue;
            }
            if (sectionFound) {
              // A trailing comma leaves an empty string after trimming, which is added to the set
              // as well.
              for (String applet : line.split(",")) {
                applets.add(applet.trim());
              }
            }
          }
        }
      }
    }
    return applets;
  }

  /**
   * Get the extra version and build options of the busybox binary. Returns null if busybox is not available.
   *
   * @return the extra version and build options,  or null if an error occurred.
   */
  @Nullable
  @WorkerThread
  public String getExtraVersion() {
    CommandResult cr = Shell.SH.run(path);
    if (cr.isSuccessful() && cr.stdout.size() >= 1) {
      String line = cr.stdout.get(0);
      // Captures the text after the first hyphen following the version, e.g. "BusyBox
      // v1.29.2-osm0sis" gives "osm0sis"; a plain version with no hyphen gives null.
      Pattern pattern = Pattern.compile("^BusyBox [v0-9.]+-(\\S+)");
      Matcher matcher = pattern.matcher(line);
      if (matcher.find()) {
        return matcher.group(1);
      }
    }
    return null;
  }

  /**
   * Get the usage string of a specific busybox command.
   *
   * @param applet the name of the applet to get the usage of.
   * @return the usage string of the specified applet.
   */
  @WorkerThread
  public String getUsage(@NonNull String applet) {
    // Usage text is read from stderr, not stdout, and the success flag is not checked.
    CommandResult usageResult = Shell.SH.run(path + " " + applet + " --help");
    boolean sectionFound = false;
    StringBuilder sb = new StringBuilder();
    String lineSeparator = "";
    for (String line : usageResult.stderr) {
      // Lines before the "Usage:" header are skipped; from that line on, everything is kept,
      // joined with newlines and with no trailing newline.
      if (!sectionFound && line.trim().toLowerCase(Locale.ENGLISH).startsWith("usage:")) {
        sectionFound = true;
      }
      if (sectionFound) {
        sb.append(lineSeparator).append(line);
        lineSeparator = "\n";
      }
    }
    return sb.toString();
  }

  /**
   * Get the version of the busybox binary. Returns null if busybox is not available.
   *
   * @return the version of this busybox binary, or null if unavailable.
   */
  @Nullable
  @WorkerThread
  public String getVersion() {
    CommandResult cr = Shell.SH.run(path);
    if (cr.isSuccessful() && cr.stdout.size() >= 1) {
      String line = cr.stdout.get(0);
      // The leading "v" is optional and left out of the group, e.g. "BusyBox v1.29.2 (2018...)"
      // gives "1.29.2".
      Pattern pattern = Pattern.compile("^BusyBox v?([v0-9.]+)");
      Matcher matcher = pattern.matcher(line);
      if (matcher.find()) {
        return matcher.group(1);
      }
    }
    return null;
  }

}
