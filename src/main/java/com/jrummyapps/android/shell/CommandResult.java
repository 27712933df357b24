package com.jrummyapps.android.shell;

import android.text.TextUtils;

import java.util.List;

/**
 * The outcome of commands run in a shell: the exit code of the shell and the lines it wrote to
 * stdout and stderr.
 */
public class CommandResult {

  public final List<String> stdout;
  public final List<String> stderr;
  public final int exitCode;

  /**
   * The lists are stored as passed, so later changes to them show in this result.
   */
  public CommandResult(List<String> stdout, List<String> stderr, int exitCode) {
    this.stdout = stdout;
    this.stderr = stderr;
    this.exitCode = exitCode;
  }

  /**
   * @return {@code true} if the shell exited with code 0.
   */
  public boolean isSuccessful() {
    // Any other code counts as failure, including Shell.NOT_FOUND (127) for a shell that could not
    // start.
    return exitCode == 0;
  }

  /**
   * @return the lines of stdout joined with newlines.
   */
  public String getStdout() {
    return TextUtils.join("\n", stdout);
  }

  /**
   * @return the lines of stderr joined with newlines.
   */
  public String getStderr() {
    return TextUtils.join("\n", stderr);
  }

  @Override
  public String toString() {
    // Only stdout; stderr and the exit code are left out.
    return getStdout();
  }

}
