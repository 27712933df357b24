package com.jrummyapps.android.util;

import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Looks up the MIME type of files by their extension.
 */
public class MimeTypes {

  public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  private static final MimeTypes INSTANCE = new MimeTypes();

  public static MimeTypes getInstance() {
    return INSTANCE;
  }

  private MimeTypes() {
  }

  /**
   * @return the MIME type for the file's extension, or {@value #DEFAULT_MIME_TYPE} if it is not
   *     known.
   */
  @NonNull
  public String getType(@NonNull File file) {
    String extension = FileUtils.getExtension(file).toLowerCase(Locale.ENGLISH);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return type != null ? type : DEFAULT_MIME_TYPE;
  }

}
