/*
 * Checked exception built from a message alone, with no cause attached.
 */
package com.jrummyapps.android.exceptions;

public class InvalidApkException extends Exception {

  public InvalidApkException(String message) {
    super(message);
  }

}
