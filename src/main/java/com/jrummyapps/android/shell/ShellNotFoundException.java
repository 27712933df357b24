package com.jrummyapps.android.shell;

/**
 * Thrown when the binary of a shell (sh or su) cannot be found on the PATH.
 */
public class ShellNotFoundException extends Exception {

  /**
   * The exception is checked, so callers of getConsole must handle a missing shell binary.
   */
  public ShellNotFoundException(String message) {
    super(message);
  }

}
