package com.jrummyapps.android.shell;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.jrummyapps.android.storage.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs commands in a Unix shell. {@link #SH} is the normal shell and {@link #SU} the root shell. Each
 * run starts the shell binary found on the PATH as a new process, writes the commands to its stdin
 * and collects its exit code and output.
 */
public class Shell {

  /** Exit code of a result when the shell could not be started. */
  public static final int NOT_FOUND = 127;

  private Shell() {
    throw new AssertionError("no instances");
  }

  /**
   * Run commands in the given shell.
   *
   * @param shell the name of the shell binary, looked up on the PATH.
   * @param commands the commands, each written on its own line.
   * @return the result; when the shell is missing or cannot start, a failed result.
   */
  @WorkerThread
  @NonNull
  public static CommandResult run(@NonNull String shell, @NonNull String... commands) {
    File binary = Storage.getFileInPath(shell);
    if (binary == null) {
      // This mirrors a shell's "command not found": empty stdout, one stderr line and exit code
      // 127.
      return new CommandResult(Collections.<String>emptyList(),
          Collections.singletonList(shell + ": not found"), NOT_FOUND);
    }
    return exec(Collections.singletonList(binary.getAbsolutePath()), commands);
  }

  /**
   * Start a process and write the commands to its stdin, then wait for it to exit.
   */
  static CommandResult exec(List<String> argv, String... commands) {
    final List<String> stdout = new ArrayList<>();
    final List<String> stderr = new ArrayList<>();
    Process process;
    try {
      // argv holds only the binary and any flags; the commands go through stdin.
      process = new ProcessBuilder(argv).start();
    } catch (IOException e) {
      // String.valueOf turns a null message into "null", so stderr never holds a null line.
      return new CommandResult(stdout, Collections.singletonList(String.valueOf(e.getMessage())), NOT_FOUND);
    }
    // stderr is read on its own thread so neither pipe fills up and blocks the shell
    Thread errorReader = readLines(process.getErrorStream(), stderr);
    Thread outputReader = readLines(process.getInputStream(), stdout);
    try {
      OutputStream stdin = process.getOutputStream();
      for (String command : commands) {
        stdin.write((command + "\n").getBytes("UTF-8"));
      }
      // The trailing exit ends the shell with the status of the last command, which becomes
      // exitCode.
      stdin.write("exit\n".getBytes("UTF-8"));
      stdin.close();
    } catch (IOException ignored) {
      // the shell exited before reading all commands; its exit code tells the rest
    }
    int exitCode;
    try {
      // The joins come after waitFor, so both lists are complete before the result is built. Each
      // reader ends at the end of its stream.
      exitCode = process.waitFor();
      outputReader.join();
      errorReader.join();
    } catch (InterruptedException e) {
      // An interrupted wait kills the shell and reports NOT_FOUND with whatever output was read.
      // The interrupt flag is set again for the caller.
      process.destroy();
      Thread.currentThread().interrupt();
      exitCode = NOT_FOUND;
    }
    return new CommandResult(stdout, stderr, exitCode);
  }

  private static Thread readLines(final InputStream in, final List<String> lines) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Output is decoded as UTF-8, matching the encoding the commands are written in.
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
          String line;
          while ((line = reader.readLine()) != null) {
            lines.add(line);
          }
          reader.close();
        } catch (IOException ignored) {
        }
      }
    });
    thread.start();
    return thread;
  }

  /** The normal shell, sh. */
  public static final Console SH = new Console("sh");

  /** The root shell, su. */
  public static final Su SU = new Su();

  /**
   * A shell to run commands in, one after another; each {@link #run(String...)} starts the shell
   * afresh.
   */
  public static class Console {

    private final String shell;

    /**
     * The constructor is package-private, so SH and SU are the only consoles outside this package.
     */
    Console(String shell) {
      this.shell = shell;
    }

    @WorkerThread
    @NonNull
    public CommandResult run(@NonNull String... commands) {
      return Shell.run(shell, commands);
    }

    /**
     * @return this shell, if its binary is on the PATH.
     */
    @NonNull
    public Console getConsole() throws ShellNotFoundException {
      // This only checks the PATH; the shell is not started.
      if (Storage.getFileInPath(shell) == null) {
        throw new ShellNotFoundException(shell + " was not found on the PATH");
      }
      return this;
    }
  }

  /**
   * The root shell, with the details of the su binary.
   */
  public static class Su extends Console {

    Su() {
      super("su");
    }

    /**
     * Get the version of the su binary.
     *
     * @param internal {@code true} for the internal version number (su -V), {@code false} for the
     *     version name (su -v).
     * @return the first line su prints, or {@code null} if su is missing or fails.
     */
    @WorkerThread
    @Nullable
    public String version(boolean internal) {
      File su = Storage.getFileInPath("su");
      if (su == null) {
        return null;
      }
      // su gets a single flag as an argument. exec still writes exit to its stdin.
      CommandResult result = exec(Arrays.asList(su.getAbsolutePath(), internal ? "-V" : "-v"));
      // A missing, blank or failed first line gives null.
      if (result.isSuccessful() && !result.stdout.isEmpty() && !result.stdout.get(0).trim().isEmpty()) {
        return result.stdout.get(0).trim();
      }
      return null;
    }

    /**
     * @return {@code true} if SELinux is present and in enforcing mode.
     */
    @WorkerThread
    public boolean isSELinuxEnforcing() {
      File enforce = new File("/sys/fs/selinux/enforce");
      if (!enforce.exists()) {
        return false;
      }
      String value = null;
      // The file is read directly first. su is used only when that read fails, and 1 means
      // enforcing.
      try (BufferedReader reader = new BufferedReader(new FileReader(enforce))) {
        value = reader.readLine();
      } catch (IOException e) {
        // unreadable without root
        CommandResult result = run("cat " + enforce.getAbsolutePath());
        if (result.isSuccessful()) {
          value = result.getStdout();
        }
      }
      // Surrounding whitespace and a trailing newline are ignored. A missing or unreadable value
      // counts as not enforcing.
      return value != null && value.trim().equals("1");
    }
  }

}
