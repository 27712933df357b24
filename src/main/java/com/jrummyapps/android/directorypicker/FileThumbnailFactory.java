package com.jrummyapps.android.directorypicker;

import android.graphics.drawable.Drawable;

import com.jrummyapps.android.files.FileProxy;

/**
 * Callback to get the thumbnail for a directory listed in the DirectoryPicker.
 */
public interface FileThumbnailFactory {

  /**
   * Called once for every row bound in the list, so it should return quickly; the default dialog
   * supplies a folder icon.
   */
  Drawable getThumbnail(FileProxy file);
}
