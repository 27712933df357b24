package com.jrummyapps.android.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for files on top of commons-io's {@link org.apache.commons.io.FileUtils}, whose
 * {@code touch(File)} the code calls through this class.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

  /**
   * Copy a file, or a directory with its contents.
   *
   * @return {@code true} if the copy succeeded.
   */
  public static boolean copy(@NonNull File source, @NonNull File destination) {
    try {
      if (source.isDirectory()) {
        copyDirectory(source, destination);
      } else {
        copyFile(source, destination);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * @return the extension of the file name without the dot, or an empty string if it has none.
   */
  public static String getExtension(@NonNull String filename) {
    return FilenameUtils.getExtension(filename);
  }

  public static String getExtension(@NonNull File file) {
    return getExtension(file.getName());
  }

  public static String getFilenameWithoutExtension(@NonNull File file) {
    return FilenameUtils.getBaseName(file.getName());
  }

  /**
   * @return the MD5 digest of the file as 32 lowercase hex characters, or {@code null} if it
   *     cannot be read.
   */
  @Nullable
  public static String md5sum(@NonNull File file) {
    return digest(file, "MD5");
  }

  /**
   * @return the SHA-1 digest of the file as 40 lowercase hex characters, or {@code null} if it
   *     cannot be read.
   */
  @Nullable
  public static String sha1(@NonNull File file) {
    return digest(file, "SHA-1");
  }

  private static String digest(File file, String algorithm) {
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (IOException | NoSuchAlgorithmException e) {
      return null;
    }
  }

}
