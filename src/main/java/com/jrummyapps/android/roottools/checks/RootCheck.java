/*
 * Takes one snapshot of root access on the device. newInstance runs id through an su shell and
 * looks for uid=0, then collects the installed superuser app, the su binary details from SuCheck,
 * the SELinux state and a root-access system property. If that property is absent, the level is
 * derived from whether the id call succeeded and whether su is executable. getInstance hands out a
 * single snapshot built on first use, and Parcel reads and writes use one fixed field order.
 */
package com.jrummyapps.android.roottools.checks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.os.SystemProperties;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

/**
 * Information about the root access on this device.
 */
@SuppressWarnings("WeakerAccess")
public class RootCheck implements Parcelable {

  /**
   * Applied to the accessLevel field and constructor parameter to mark ints that hold one of the
   * ACCESS_ constants.
   */
  public @interface RootAccessLevel {}

  public static final int ACCESS_NONE = 0;
  public static final int ACCESS_APPS = 1;
  public static final int ACCESS_ADB = 2;
  public static final int ACCESS_GRANTED = 3;
  public static final int ACCESS_DENIED = 4;
  public static final int ACCESS_DISABLED = 5;
  /**
   * Fallback for getRootAccessEntry, so newInstance can tell an unset property from a real level
   * and derive one instead.
   */
  public static final int ACCESS_UNKNOWN = 1000;

  /**
   * Entries are parcelled by ordinal, so reordering them changes what already-written parcels
   * decode to; two entries share the settings package and are resolved by
   * getInstalledSuperuserApp.
   */
  public enum SuperuserApp {
    SUPERSU("SuperSU", "eu.chainfire.supersu", "eu.chainfire.supersu.pro"),
    KINGROOT("KingRoot", "com.kingroot.kinguser"),
    KINGO_SUPERUSER("Kingo SuperUser", "com.kingouser.com"),
    SUPERUSER("Superuser", "com.koushikdutta.superuser"),
    PRIVACY_GUARD("Privacy Guard", "com.android.settings"),
    EMBEDED_SUPERUSER("Superuser", "com.android.settings"),
    THIRDPARTY_SUPERUSER("Superuser", "com.thirdparty.superuser"),
    CHAINS_DD_SUPERUSER("Superuser", "com.noshufou.android.su", "com.noshufou.android.su.elite"),
    SUPERUSER_X("superuser X [L]", "com.bitcubate.android.su.installer");

    public final String name;
    public final String free;
    public final String paid;

    SuperuserApp(String name, String free) {
      this(name, free, null);
    }

    SuperuserApp(String name, String free, String paid) {
      this.name = name;
      this.free = free;
      this.paid = paid;
    }
  }

  public static final Creator<RootCheck> CREATOR = new Creator<RootCheck>() {
    @Override
    public RootCheck createFromParcel(Parcel in) {
      return new RootCheck(in);
    }

    @Override
    public RootCheck[] newArray(int size) {
      return new RootCheck[size];
    }
  };

  @RootAccessLevel
  public final int accessLevel;
  public final SuperuserApp superuserApp;
  public final SuCheck suCheck;
  public final boolean accessGranted;
  public final boolean isSeLinuxEnforcing;
  public final String stdout;
  /**
   * Wall-clock milliseconds taken just before the su call and just after the last probe, bounding
   * how long the check took.
   */
  public final long startTime;
  public final long endTime;

  protected RootCheck(Parcel in) {
    accessLevel = in.readInt();
    int superuserApp = in.readInt();
    // -1 stands for no superuser app; any other value indexes the enum in declaration order.
    this.superuserApp = superuserApp == -1 ? null : SuperuserApp.values()[superuserApp];
    this.suCheck = in.readParcelable(SuCheck.class.getClassLoader());
    this.accessGranted = in.readByte() != 0;
    this.isSeLinuxEnforcing = in.readByte() != 0;
    this.stdout = in.readString();
    this.startTime = in.readLong();
    this.endTime = in.readLong();
  }

  public RootCheck(@RootAccessLevel int accessLevel, SuperuserApp superuserProvider, SuCheck suCheck,
      boolean accessGranted, boolean isSeLinuxEnforcing, String stdout, long startTime, long endTime) {
    this.accessLevel = accessLevel;
    this.superuserApp = superuserProvider;
    this.suCheck = suCheck;
    this.accessGranted = accessGranted;
    this.isSeLinuxEnforcing = isSeLinuxEnforcing;
    this.stdout = stdout;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /**
   * Walks SuperuserApp in declaration order and returns the first match, or null if none matches.
   * For the settings package, only the first such entry runs the check: the second word of the su
   * version decides, equal to the package giving EMBEDED_SUPERUSER, ending in "-su" on Lollipop or
   * later giving PRIVACY_GUARD. For example a version "16 com.android.settings" yields
   * EMBEDED_SUPERUSER. Other entries match when the package manager finds the free package; a
   * NameNotFoundException just moves on.
   */
  public static SuperuserApp getInstalledSuperuserApp() {
    Context context = App.getContext();
    PackageManager pm = context.getPackageManager();
    boolean hasEmbeddedSuperuser = false;
    for (SuperuserApp superuserApp : SuperuserApp.values()) {
      String pkg = superuserApp.free;
      if (pkg.equals("com.android.settings")) {
        if (!hasEmbeddedSuperuser) {
          hasEmbeddedSuperuser = true;
          SuCheck suCheck = SuCheck.getInstance();
          // distinguish between different versions of the embedded
          // superuser
          if (!TextUtils.isEmpty(suCheck.version) && suCheck.version.contains(" ")) {
            try {
              // A version whose only space is trailing splits to one element, so this index
              // throws; the catch then lets the loop try the remaining entries.
              String packageSource = suCheck.version.split(" ")[1];
              if (packageSource.equals(pkg)) {
                return SuperuserApp.EMBEDED_SUPERUSER;
              } else if (packageSource.endsWith("-su") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return SuperuserApp.PRIVACY_GUARD;
              }
            } catch (Exception ignored) {}
          }
        }
      } else {
        try {
          PackageInfo info = pm.getPackageInfo(pkg, 0);
          if (info != null) {
            return superuserApp;
          }
        } catch (PackageManager.NameNotFoundException ignored) {}
      }
    }
    return null;
  }

  /**
   * The holder is initialised on first call, so that call runs the shell checks on the calling
   * thread; later calls return the same, never refreshed result.
   */
  public static RootCheck getInstance() {
    return RootCheckHolder.INSTANCE;
  }

  public static int getRootAccessEntry() {
    return SystemProperties.getInt("persist.sys.root_access", ACCESS_UNKNOWN);
  }

  @WorkerThread
  public static RootCheck newInstance() {
    long startTime = System.currentTimeMillis();
    CommandResult cmdResult = Shell.SU.run("id");
    String stdout = cmdResult.getStdout();
    // Root is judged only by uid=0 appearing in the output of id.
    boolean accessGranted = stdout.contains("uid=0");
    SuperuserApp superuserApp = getInstalledSuperuserApp();
    SuCheck suCheck = SuCheck.getInstance();
    boolean isSeLinuxEnforcing = Shell.SU.isSELinuxEnforcing();
    int accessLvl = getRootAccessEntry();
    // Example: property unset, id lacks uid=0, su executable, so the level becomes ACCESS_DENIED;
    // with su not executable it would be ACCESS_NONE.
    if (accessLvl == ACCESS_UNKNOWN) {
      if (accessGranted) {
        accessLvl = ACCESS_GRANTED;
      } else if (suCheck.isExecutable) {
        accessLvl = ACCESS_DENIED;
      } else {
        accessLvl = ACCESS_NONE;
      }
    }
    long endTime = System.currentTimeMillis();
    return new RootCheck(accessLvl, superuserApp, suCheck, accessGranted, isSeLinuxEnforcing, stdout, startTime, endTime);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.accessLevel);
    // Ordinal with -1 for null, matching the Parcel constructor's decoding.
    dest.writeInt(this.superuserApp == null ? -1 : this.superuserApp.ordinal());
    dest.writeParcelable(this.suCheck, flags);
    dest.writeByte(this.accessGranted ? (byte) 1 : (byte) 0);
    dest.writeByte(this.isSeLinuxEnforcing ? (byte) 1 : (byte) 0);
    dest.writeString(this.stdout);
    dest.writeLong(this.startTime);
    dest.writeLong(this.endTime);
  }

  private static final class RootCheckHolder {

    static final RootCheck INSTANCE = RootCheck.newInstance();

  }
}
