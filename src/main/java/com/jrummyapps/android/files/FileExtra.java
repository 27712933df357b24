/*
 * String keys naming a file's hashes, permission, type and symlink extras.
 */
package com.jrummyapps.android.files;

public interface FileExtra {

  String EXTRA_SHA1 = "SHA1";
  String EXTRA_MD5 = "MD5";
  String EXTRA_FILE_PERMISSION = "FILE_PERMISSION";
  String EXTRA_FILE_TYPE = "FILE_TYPE";
  String EXTRA_SYMLINK = "SYMLINK";

}
