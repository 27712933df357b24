/*
 * Builds and sends a bug report. The builder collects the app version, the device model and the
 * Android release, then runs logcat through sh. It writes those details and the log to a
 * timestamped file under the cache directory. build returns a report holding the details text and
 * that file, which is null if writing failed. send puts the details in an email intent, attaches
 * the file through a content URI and opens a chooser. cleanup deletes the whole folder of report
 * files.
 */
package com.jrummyapps.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.files.FileProvider;
import com.jrummyapps.android.shell.Shell;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A bug report: the device and app details with the app's log, written to a file in the cache
 * directory and sent by email.
 */
public class BugReport {

  /**
   * Subfolder of the cache directory: build writes each file here, and cleanup deletes the folder
   * with everything in it.
   */
  private static final String DIRECTORY = "bugreports";

  private final Activity activity;
  private final String emailAddress;
  private final String details;
  /**
   * Null when writing the file failed; send then leaves out the attachment.
   */
  private final File file;

  BugReport(Builder builder, String details, File file) {
    this.activity = builder.activity;
    this.emailAddress = builder.emailAddress;
    this.details = details;
    this.file = file;
  }

  public static Builder newBuilder(@NonNull Activity activity) {
    return new Builder(activity);
  }

  /**
   * Delete the report files of earlier reports.
   */
  public static void cleanup() {
    FileUtils.deleteQuietly(new File(App.getContext().getCacheDir(), DIRECTORY));
  }

  /**
   * Open an email app with the report: the details in the text and the log file attached.
   */
  public void send() {
    String packageName = activity.getPackageName();
    Intent intent = new Intent(Intent.ACTION_SEND);
    // The MIME type of an email message, so the chooser offers apps that handle mail.
    intent.setType("message/rfc822");
    if (emailAddress != null) {
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
    }
    // Gives a subject such as "[BUG REPORT][com.example.app]".
    intent.putExtra(Intent.EXTRA_SUBJECT, String.format("[BUG REPORT][%s]", packageName));
    intent.putExtra(Intent.EXTRA_TEXT, details);
    if (file != null) {
      // The file is shared as a content URI, and the flag lets the receiving app read it without
      // access to the cache directory.
      Uri uri = FileProvider.getUriForFile(activity, FileProvider.AUTHORITY, file);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    activity.startActivity(Intent.createChooser(intent, null));
  }

  public static class Builder {

    final Activity activity;
    String emailAddress;

    Builder(Activity activity) {
      this.activity = activity;
    }

    public Builder emailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    /**
     * Collect the details and the app's log and write them to the report file.
     */
    public BugReport build() {
      StringBuilder details = new StringBuilder();
      try {
        // If the package lookup fails, the App line is left out and the rest of the report is
        // still built.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        details.append("App: ").append(info.packageName).append(' ').append(info.versionName)
            .append(" (").append(info.versionCode).append(")\n");
      } catch (PackageManager.NameNotFoundException ignored) {
      }
      details.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
      details.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
      // The current time in milliseconds keeps the name of each report file distinct.
      File file = new File(new File(activity.getCacheDir(), DIRECTORY), "bugreport-" + System.currentTimeMillis() + ".txt");
      try {
        // -d dumps the log buffer and exits instead of following it, and -v time adds a timestamp
        // to each line; if sh cannot start, stdout is empty and only the details are written.
        String log = Shell.SH.run("logcat -d -v time").getStdout();
        // The file holds the details, a blank line, then the log.
        FileUtils.writeStringToFile(file, details + "\n" + log, Charset.forName("UTF-8"));
      } catch (IOException e) {
        // A failed write still gives a report, sent without an attachment.
        file = null;
      }
      return new BugReport(this, details.toString(), file);
    }
  }

}
