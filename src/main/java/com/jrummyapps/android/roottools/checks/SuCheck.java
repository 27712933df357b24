/*
 * Records where su sits on the PATH, its file permissions, the version it reports and whether it
 * can run. newInstance builds the record, returning an empty one with exists and isExecutable
 * false when no su file is found or an IOException occurs. getInstance keeps a single record built
 * on first use, and the Parcel constructor must read fields in the order writeToParcel writes
 * them.
 */
package com.jrummyapps.android.roottools.checks;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Information about the su binary on this device.
 */
public class SuCheck implements Parcelable {

  public static final Creator<SuCheck> CREATOR = new Creator<SuCheck>() {
    @Override
    public SuCheck createFromParcel(Parcel in) {
      return new SuCheck(in);
    }

    @Override
    public SuCheck[] newArray(int size) {
      return new SuCheck[size];
    }
  };

  /**
   * Lazy holder: the su lookup and version call run when getInstance is first called, not when
   * SuCheck is loaded.
   */
  private static final class SuCheckHolder {

    static final SuCheck INSTANCE = SuCheck.newInstance();

  }

  public static SuCheck getInstance() {
    return SuCheckHolder.INSTANCE;
  }

  @Nullable
  public final LocalFile su;
  @Nullable
  public final FilePermission permissions;
  @Nullable
  public final boolean exists;
  public final boolean isExecutable;
  public final String version;

  SuCheck(Parcel in) {
    this.su = in.readParcelable(LocalFile.class.getClassLoader());
    this.permissions = in.readParcelable(FilePermission.class.getClassLoader());
    this.exists = in.readByte() != 0;
    this.isExecutable = in.readByte() != 0;
    this.version = in.readString();
  }

  private SuCheck(LocalFile su, FilePermission permissions, boolean exists, boolean isExecutable, String version) {
    this.su = su;
    this.permissions = permissions;
    this.exists = exists;
    this.isExecutable = isExecutable;
    this.version = version;
  }

  public static SuCheck newInstance() {
    try {
      File file = Storage.getFileInPath("su");
      if (file != null) {
        LocalFile su = new LocalFile(file);
        boolean exists = true;
        String version = Shell.SU.version(false);
        FilePermission permission = FilePermission.from(su.path);
        // A reported version counts as proof of executability; only without one does the file's
        // own execute check decide.
        boolean isExecutable = version != null || su.canExecute();
        return new SuCheck(su, permission, exists, isExecutable, version);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return new SuCheck(null, null, false, false, null);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Returns the first run of digits and dots in version, e.g. "2.76:SUPERSU" gives "2.76"; null
   * when version is null or holds no digit or dot.
   */
  public String getVersionName() {
    if (version != null) {
      Pattern pattern = Pattern.compile("([0-9.]+):?(.*)");
      Matcher matcher = pattern.matcher(version);
      if (matcher.find()) {
        return matcher.group(1);
      }
    }
    return null;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order must match the Parcel constructor: file, permissions, the two flags as bytes, then
    // version.
    dest.writeParcelable(this.su, flags);
    dest.writeParcelable(this.permissions, flags);
    dest.writeByte(this.exists ? (byte) 1 : (byte) 0);
    dest.writeByte(this.isExecutable ? (byte) 1 : (byte) 0);
    dest.writeString(this.version);
  }

}
