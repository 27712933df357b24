package com.jrummyapps.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;
import android.system.ErrnoException;
import android.system.Os;

import com.jrummyapps.android.app.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the app's assets and raw resources to its files directory.
 */
public class Assets {

  private Assets() {
    throw new AssertionError("no instances");
  }

  /**
   * Copy an asset to the files directory.
   *
   * @param assetPath the path of the asset.
   * @param filename the name of the copy in the files directory.
   * @param mode the file mode of the copy, such as 0660.
   */
  public static void transferAsset(@NonNull String assetPath, @NonNull String filename, int mode) {
    Context context = App.getContext();
    try {
      transfer(context.getAssets().open(assetPath), new File(context.getFilesDir(), filename), mode);
    } catch (IOException e) {
      // A failed copy is only logged, so callers cannot tell the file is missing.
      Jot.e("Failed copying the asset " + assetPath, e);
    }
  }

  /**
   * Copy a raw resource to the files directory.
   *
   * @param resId the id of the raw resource.
   * @param filename the name of the copy in the files directory.
   * @param mode the file mode of the copy, such as 0660.
   */
  public static void transferRaw(@RawRes int resId, @NonNull String filename, int mode) {
    Context context = App.getContext();
    try {
      transfer(context.getResources().openRawResource(resId), new File(context.getFilesDir(), filename), mode);
    } catch (IOException e) {
      // A failed copy is only logged, as for assets.
      Jot.e("Failed copying the raw resource " + resId, e);
    }
  }

  /**
   * The copy's failure propagates past the chmod, so the mode is set only on a completed copy.
   */
  private static void transfer(InputStream in, File destination, int mode) throws IOException {
    try {
      FileUtils.copyInputStreamToFile(in, destination);
    } finally {
      // The source stream is closed whether or not the copy succeeds.
      IoUtils.closeQuietly(in);
    }
    try {
      // mode is read as octal bits. Example: 0660 gives owner and group read-write and gives
      // others nothing.
      Os.chmod(destination.getAbsolutePath(), mode);
    } catch (ErrnoException | RuntimeException e) {
      // A failed chmod keeps the copy with its default mode; only a warning is logged.
      Jot.w("Failed setting the mode of " + destination, e);
    }
  }

}
