package com.jrummyapps.android.roottools.commands;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.roottools.box.BusyBox;
import com.jrummyapps.android.roottools.box.ToolBox;
import com.jrummyapps.android.roottools.box.ToyBox;
import com.jrummyapps.android.roottools.box.UtilityBox;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.ShellNotFoundException;
import com.jrummyapps.android.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds and runs an ls -l command and parses its lines into LsEntry objects with a parser matched
 * to the utility box in use.
 */
public class LsCommand {

  private static volatile LsCommand singleton = null;

  private final boolean listDirectoryEntries;
  private final boolean listHiddenFiles;
  private final boolean listInodeNumbers;
  private final boolean listNumbericIds;

  private final LsCommandLineParser lineParser;
  private final UtilityBox utilityBox;

  LsCommand(Builder builder) {
    this.lineParser = builder.lineParser;
    this.utilityBox = builder.utilityBox;
    this.listDirectoryEntries = builder.listDirectoryEntries;
    this.listHiddenFiles = builder.listHiddenFiles;
    this.listInodeNumbers = builder.listInodeNumbers;
    this.listNumbericIds = builder.listNumbericIds;
  }

  /**
   * Fetch the {@link LsEntry} for the file or directory at the path.
   *
   * @param path the absolute path to the file or directory
   * @return the {@link LsEntry} for the file or directory at the path
   */
  @Nullable
  public static LsEntry getEntry(@NonNull String path) {
    // -d lists the path itself, so exactly one entry is expected; any other count, or no shell,
    // yields null.
    LsCommand command = LsCommand.newBuilder().setListDirectoryEntries(true).build();
    try {
      List<LsEntry> result = command.list(path);
      if (result.size() == 1) {
        return result.get(0);
      }
      return null;
    } catch (ShellNotFoundException ignore) {
      return null;
    }
  }

  /**
   * Get the singleton instance of the {@link LsCommand}.
   *
   * @return the singleton instance of the {@link LsCommand}
   */
  public static LsCommand getInstance() {
    // Double-checked locking; relies on the volatile field so other threads see a fully built
    // instance.
    if (singleton == null) {
      synchronized (LsCommand.class) {
        if (singleton == null) {
          singleton = newBuilder().build();
        }
      }
    }
    return singleton;
  }

  /**
   * Execute the {@code ls} command in the Unix shell.
   *
   * @param path the path to list entries for
   * @return a list of {@link LsEntry file entries}
   * @see LsEntry
   */
  public static List<LsEntry> ls(Shell.Console console, @NonNull String path) {
    return LsCommand.getInstance().list(console, path);
  }

  /**
   * Execute the {@code ls} command in the Unix shell.
   *
   * @param path the path to list entries for
   * @return a list of {@link LsEntry file entries}
   * @see LsEntry
   */
  public static List<LsEntry> ls(@NonNull String path) {
    // A missing shell is reported as an empty list, not an error.
    LsCommand ls = LsCommand.getInstance();
    try {
      return ls.list(path);
    } catch (ShellNotFoundException ignore) {
      return Collections.emptyList();
    }
  }

  /**
   * Execute the {@code ls} command in the Unix shell.
   *
   * @param root run the command as a root user. No need to specify for {@link #shouldListAsRoot(LocalFile)}.
   * @param path the path to list entries for
   * @return a list of {@link LsEntry file entries}
   * @see LsEntry
   */
  public static List<LsEntry> ls(boolean root, @NonNull String path) {
    LsCommand ls = LsCommand.getInstance();
    try {
      return ls.list(root, path);
    } catch (ShellNotFoundException ignore) {
      return Collections.emptyList();
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Set the singleton instance of the {@link LsCommand}.
   *
   * @param instance the singleton instance of the {@link LsCommand}
   */
  public static void setSingletonInstance(@NonNull LsCommand instance) {
    // Can only be set once, and not after getInstance() has lazily created the default.
    synchronized (LsCommand.class) {
      if (singleton != null) {
        throw new IllegalStateException("Singleton instance already exists.");
      }
      singleton = instance;
    }
  }

  /**
   * @param file the {@link LocalFile} to check
   * @return {@code true} if the file should be listed with root privileges
   */
  public static boolean shouldListAsRoot(LocalFile file) {
    // Root is used only when available, and either the file is unreadable or it is one of these
    // fixed paths.
    String[] whitelistedPaths = new String[]{"/", "/proc", "/system/bin", "/system/xbin"};
    return RootTools.isRootAvailable() && (!file.canRead() || ArrayUtils.contains(whitelistedPaths, file.path));
  }

  /**
   * Construct and return the command to list the details of files and directories in a filesystem
   * path specified by {@code path}.
   */
  public String getCommand(@NonNull String path) {
    // Collapses doubled slashes before quoting, e.g. /sdcard//DCIM becomes /sdcard/DCIM.
    path = path.replaceAll("//", "/");
    // escape characters the shell interprets inside double quotes
    path = path.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    StringBuilder command = new StringBuilder();
    if (this.utilityBox != null) {
      command.append(this.utilityBox.path).append(' ');
    }
    // Flags are appended to one token, e.g. ls -lAdn, in the order a/A, d, i, n.
    command.append("ls -l");
    if (listHiddenFiles) {
      // toolbox lists hidden files with -a, the other boxes with -A
      if (utilityBox instanceof ToolBox) {
        command.append('a');
      } else {
        command.append('A');
      }
    }
    if (listDirectoryEntries) {
      command.append('d');
    }
    if (listInodeNumbers) {
      command.append('i');
    }
    if (listNumbericIds) {
      command.append('n');
    }
    // The path is quoted after escaping so spaces and shell metacharacters reach ls literally.
    command.append(" \"").append(path).append("\"");
    return command.toString();
  }

  public List<LsEntry> list(@NonNull Shell.Console console, @NonNull String path) {
    List<String> output = console.run(getCommand(path)).stdout;
    List<LsEntry> entries = new ArrayList<>();
    for (String line : output) {
      // Skips the "total N" summary line that ls -l prints for directories.
      if (line.startsWith("total")) {
        continue;
      }
      try {
        LsEntry entry = lineParser.parse(path, line);
        // Self and parent entries are dropped, so an empty directory gives an empty list.
        if (!".".equals(entry.filename) && !"..".equals(entry.filename)) {
          entries.add(entry);
        }
      } catch (LsCommandLineParser.LineParseError e) {
        // Unparseable lines are logged and skipped rather than failing the whole listing.
        e.printStackTrace();
      }
    }
    return entries;
  }

  /**
   * Run the {@code ls} command in a new instance of a shell.
   *
   * @param path the path to list entries for
   * @return a list of {@link LsEntry file entries}
   * @see LsEntry
   */
  public List<LsEntry> list(@NonNull String path) throws ShellNotFoundException {
    // Picks root or a normal shell via shouldListAsRoot.
    return list(shouldListAsRoot(new LocalFile(path)), path);
  }

  /**
   * Run the {@code ls} command in a new instance of a shell.
   *
   * @param root run the command as a root user. No need to specify for {@link #shouldListAsRoot(LocalFile)}.
   * @param path the path to list entries for
   * @return a list of {@link LsEntry file entries}
   * @see LsEntry
   */
  public List<LsEntry> list(boolean root, @NonNull String path) throws ShellNotFoundException {
    return list(root ? Shell.SU.getConsole() : Shell.SH.getConsole(), path);
  }


  public static final class Builder {

    /**
     * Defaults to the box RootTools reports; may be null, in which case plain ls from PATH is run.
     */
    UtilityBox utilityBox = RootTools.getUtilityBox();
    LsCommandLineParser lineParser;

    boolean listDirectoryEntries = false;
    /**
     * Hidden files and numeric ids are on by default; directory and inode listing are off.
     */
    boolean listHiddenFiles = true;
    boolean listInodeNumbers = false;
    boolean listNumbericIds = true;

    Builder() {
    }

    /**
     * A parser given with withLineParser wins; otherwise one is chosen by box type, and with no
     * known box by SDK level, toybox from Android N on.
     */
    public LsCommand build() {
      if (lineParser == null) {
        if (utilityBox instanceof BusyBox) {
          lineParser = new LsCommandLineBusyBoxParser(listDirectoryEntries);
        } else if (utilityBox instanceof ToyBox) {
          lineParser = new LsCommandLineToyBoxParser(listDirectoryEntries);
        } else if (utilityBox instanceof ToolBox) {
          lineParser = new LsCommandLineToolBoxParser(listDirectoryEntries);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          lineParser = new LsCommandLineToyBoxParser(listDirectoryEntries);
        } else {
          lineParser = new LsCommandLineToolBoxParser(listDirectoryEntries);
        }
      }
      return new LsCommand(this);
    }

    public Builder setListDirectoryEntries(boolean listDirectoryEntries) {
      this.listDirectoryEntries = listDirectoryEntries;
      return this;
    }

    public Builder setListHiddenFiles(boolean listHiddenFiles) {
      this.listHiddenFiles = listHiddenFiles;
      return this;
    }

    public Builder setListInodeNumbers(boolean listInodeNumbers) {
      this.listInodeNumbers = listInodeNumbers;
      return this;
    }

    public Builder setListNumbericIds(boolean listNumbericIds) {
      this.listNumbericIds = listNumbericIds;
      return this;
    }

    public Builder withLineParser(@NonNull LsCommandLineParser parser) {
      this.lineParser = parser;
      return this;
    }

    public Builder withUtilityBox(UtilityBox utilityBox) {
      this.utilityBox = utilityBox;
      return this;
    }
  }

}
