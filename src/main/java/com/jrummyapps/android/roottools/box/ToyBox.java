package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The <a href="https://en.wikipedia.org/wiki/Toybox">toybox</a> utility box.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class ToyBox extends UtilityBox {

  private static final ToyBox INSTANCE = new ToyBox();
  public static final Parcelable.Creator<ToyBox> CREATOR = new Parcelable.Creator<ToyBox>() {
    public ToyBox createFromParcel(Parcel source) {
      return new ToyBox(source);
    }

    public ToyBox[] newArray(int size) {
      return new ToyBox[size];
    }
  };

  private ToyBox() {
    super("toybox");
  }

  protected ToyBox(Parcel in) {
    super(in);
  }

  private ToyBox(@NonNull File file) {
    super(file);
  }

  /**
   * Get an reference to the device's default toybox binary.
   */
  public static ToyBox getInstance() {
    return INSTANCE;
  }

  /**
   * Get an custom install location of toybox.
   *
   * @param path the file path to the toybox binary.
   * @return and object that provides access the the toybox binary.
   */
  public static ToyBox newInstance(@NonNull String path) {
    return new ToyBox(new File(path));
  }

  /**
   * Get all the available toybox commands.
   */
  @WorkerThread
  @NonNull
  public synchronized Set<String> getApplets() {
    // The result is cached even when the command fails, so a failed first run leaves an empty set
    // for the life of this object.
    if (applets == null) {
      applets = new TreeSet<>();
      CommandResult cr = Shell.SH.run(path);
      if (cr.isSuccessful()) {
        for (String line : cr.stdout) {
          // Running toybox with no arguments lists applets separated by whitespace; a line with
          // leading spaces adds an empty string to the set.
          Collections.addAll(applets, line.split("\\s+"));
        }
      }
    }
    return applets;
  }

  /**
   * Get the version of the toybox binary. Returns null if toybox is not available.
   *
   * @return the version of this toybox binary, or null if unavailable.
   */
  @Nullable
  @WorkerThread
  public String getVersion() {
    CommandResult cr = Shell.SH.run(path + " --version");
    // Returns the whole stdout, not a parsed number.
    return cr.isSuccessful() ? cr.getStdout() : null;
  }

}
