package com.jrummyapps.android.roottools.commands;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.util.Assets;
import com.jrummyapps.android.util.Jot;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class DalvikVmCommand {

  /**
   * build() checks this name with Class.forName in the current process, and only if it loads is it
   * put on the command line ahead of the target class.
   */
  private static final String WITH_FRAMEWORK = "com.android.internal.util.WithFramework";

  private DalvikVmCommand() {
    throw new AssertionError("no instances");
  }

  /**
   * The file is looked up in getFilesDir() under filename, and Assets.transferRaw is called only
   * when it is missing, so an existing file of that name is reused unchanged.
   */
  public static CommandResult run(Context context, int resource, String filename, String className, String... args) {
    final File jarFile = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
    if (!jarFile.exists()) {
      Assets.transferRaw(resource, filename, 0660);
    }
    return run(jarFile, className, args);
  }

  /**
   * Runs a class from this app's own APK (ApplicationInfo.sourceDir) with the framework flag on; a
   * failed lookup of the app's own package is rethrown as IllegalArgumentException.
   */
  public static CommandResult run(Context context, Class<?> loadClass, String... args) throws IllegalArgumentException {
    ApplicationInfo appInfo;
    try {
      appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      return run(new File(appInfo.sourceDir), loadClass.getName(), args);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalArgumentException("Error finding our own APK file. WTF!", e);
    }
  }

  /**
   * Works like the raw-resource overload but calls Assets.transferAsset, using filename as both
   * the asset name and the target name.
   */
  public static CommandResult run(Context context, String filename, String className, String... args) {
    final File jarFile = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
    if (!jarFile.exists()) {
      Assets.transferAsset(filename, filename, 0660);
    }
    return run(jarFile, className, args);
  }

  /**
   * Every static run overload ends here; passing false drops the WithFramework class from the
   * command.
   */
  public static CommandResult run(File jarFile, String className, boolean useWithFramework, String... args) {
    CommandBuilder builder = new CommandBuilder(jarFile)
        .setClass(className)
        .addArgs(args);
    if (!useWithFramework) {
      builder.withoutFramework();
    }
    return Shell.SU.run(builder.build());
  }

  public static CommandResult run(File jarFile, String className, String... args) {
    return run(jarFile, className, true, args);
  }

  public static CommandBuilder with(Context context) {
    return new CommandBuilder(context);
  }

  public static CommandBuilder with(String dexFile) {
    return new CommandBuilder(dexFile);
  }

  public static CommandBuilder with(File dexFile) {
    return new CommandBuilder(dexFile);
  }

  public static class CommandBuilder {

    /**
     * Kept as Objects in insertion order; build() quotes each one's toString().
     */
    private List<Object> args = new ArrayList<>();
    private boolean withFramework = true;
    private String clazz;

    private File dexFile;

    CommandBuilder(String dexFile) {
      this.dexFile = new File(dexFile);
    }

    CommandBuilder(File dexFile) {
      this.dexFile = dexFile;
    }

    /**
     * If the package lookup fails, dexFile stays null and build() then throws a
     * NullPointerException at getAbsolutePath().
     */
    CommandBuilder(Context context) {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo appInfo;
      try {
        appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        dexFile = new File(appInfo.sourceDir);
      } catch (PackageManager.NameNotFoundException ignore) {
      }
    }

    public CommandBuilder addArgs(Object... args) {
      Collections.addAll(this.args, args);
      return this;
    }

    public CommandBuilder addArgs(String[] args) {
      Collections.addAll(this.args, args);
      return this;
    }

    /**
     * Needs setClass first. For example, with file /data/app/x.apk, class com.Foo and args 1 and
     * "a b", and the framework class loadable, this returns: dalvikvm -cp /data/app/x.apk
     * com.android.internal.util.WithFramework com.Foo "1" "a b".
     */
    public String build() {
      if (clazz == null) {
        throw new IllegalArgumentException("No class specified.");
      }

      StringBuilder builder = new StringBuilder();
      builder.append("dalvikvm -cp ").append(dexFile.getAbsolutePath()).append(' ');

      if (withFramework) {
        try {
          Class.forName(WITH_FRAMEWORK);
          builder.append(WITH_FRAMEWORK).append(' ');
        } catch (ClassNotFoundException ignore) {
          Jot.w(WITH_FRAMEWORK + " does not exist");
        }
      }

      builder.append(clazz);
      for (Object arg : args) {
        // escape characters the shell interprets inside double quotes
        String quoted = arg.toString().replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("$", "\\$").replace("`", "\\`");
        builder.append(" \"").append(quoted).append("\"");
      }

      return builder.toString();
    }

    /**
     * Throws the IllegalArgumentException from build() when no class was set.
     */
    public CommandResult run() {
      return Shell.SU.run(build());
    }

    public CommandBuilder setClass(Class<?> clazz) {
      this.clazz = clazz.getName();
      return this;
    }

    public CommandBuilder setClass(String clazz) {
      this.clazz = clazz;
      return this;
    }

    public CommandBuilder withFramework() {
      withFramework = true;
      return this;
    }

    public CommandBuilder withoutFramework() {
      withFramework = false;
      return this;
    }
  }
}
