package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.jrummyapps.android.files.LocalFile;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * The <a href="http://elinux.org/Android_toolbox">toolbox</a> utility box.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class ToolBox extends UtilityBox {

  private static final ToolBox INSTANCE = new ToolBox();
  public static final Parcelable.Creator<ToolBox> CREATOR = new Parcelable.Creator<ToolBox>() {
    public ToolBox createFromParcel(Parcel source) {
      return new ToolBox(source);
    }

    public ToolBox[] newArray(int size) {
      return new ToolBox[size];
    }
  };

  private ToolBox() {
    super("toolbox");
  }

  protected ToolBox(Parcel in) {
    super(in);
  }

  private ToolBox(@NonNull File file) {
    super(file);
  }

  /**
   * Get an reference to the device's default toolbox binary.
   */
  public static ToolBox getInstance() {
    return INSTANCE;
  }

  /**
   * Get an custom install location of toolbox.
   *
   * @param path the file path to the toolbox binary.
   * @return and object that provides access the the toolbox binary.
   */
  public static ToolBox newInstance(@NonNull String path) {
    return new ToolBox(new File(path));
  }

  /**
   * Get all the available toolbox commands.
   */
  @WorkerThread
  @NonNull
  public synchronized Set<String> getApplets() {
    // Applets are taken from the names of symlinks in the same directory that resolve to this
    // binary; if none point here the cached set stays empty.
    if (applets == null) {
      applets = new TreeSet<>();
      for (LocalFile symlink : getSymlinks()) {
        applets.add(symlink.name);
      }
    }
    return applets;
  }

}
