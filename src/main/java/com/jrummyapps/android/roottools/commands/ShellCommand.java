package com.jrummyapps.android.roottools.commands;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.util.Jot;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Useful shell commands
 */
@SuppressWarnings("WeakerAccess")
public class ShellCommand {

    private ShellCommand() {
        //no instances
        throw new AssertionError("no instances");
    }

    /**
     * Wraps a value in single quotes for the shell. Any embedded quote becomes '\'' so it closes,
     * escapes and reopens. For example, a'b becomes 'a'\''b'.
     */
    private static String quote(@NonNull Object path) {
        return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
    }

    /**
     * Output the contents of a file to stdout
     *
     * @param files The files to cat
     * @return The cat'd files or {@code null} if cannot find cat utility
     */
    @Nullable
    public static String cat(@NonNull File... files) {
        // Every file is quoted and passed to a single cat call. With an empty array this runs cat
        // with no arguments.
        String cat = RootTools.getTool("cat");
        if (cat == null) {
            return null;
        }
        for (File file : files) {
            cat += " " + quote(RootTools.getPathForRootShell(file));
        }
        final CommandResult result = Shell.SU.run(cat);
        return result.isSuccessful() ? result.getStdout() : null;
    }

    /**
     * Changes the file mode of files and directories. This is used for change the access
     * permissions.
     *
     * @param mode The access mode. Can be an octal mode -or- an symbolic mode string.
     * @param recursive If set, the command recursively changes the file mode of directories.
     * @param files The files to change mode
     * @return the result if success or not
     */
    public static boolean chmod(@NonNull String mode, boolean recursive, @NonNull File... files) {
        String chmod = RootTools.getTool("chmod");
        // An empty file list is rejected up front, so chmod is never run without targets.
        if (chmod == null || files.length == 0) {
            return false;
        }
        if (recursive) {
            chmod += " -R";
        }
        // mode is inserted unquoted, so it must be a single shell word such as 755 or u+x.
        chmod += " " + mode;
        for (File file : files) {
            chmod += " " + quote(file.getAbsolutePath());
        }
        // Remounts the files' mount points writable as needed before running the command.
        return RootTools.remountThenRun(files, chmod).isSuccessful();
    }

    /**
     * Changes the file mode of files and directories. This is used for change the access
     * permissions.
     *
     * @param mode The access mode. Can be an octal mode -or- an symbolic mode string.
     * @param files The files to change mode
     * @return the result if success or not
     */
    public static boolean chmod(@NonNull String mode, @NonNull File... files) {
        return chmod(mode, false, files);
    }

    /**
     * chown - change ownership of a file
     *
     * @param uid The user ID (UID) of the new owner of the file
     * @param gid The group ID (GID) of the new owner of the file
     * @param dereference If set, chown will dereference symbolic links (the -L option).
     * @param files The files to change owner
     * @return the result if success or not
     */
    public static boolean chown(int uid, int gid, boolean dereference, @NonNull File... files) {
        return chown(Integer.toString(uid), Integer.toString(gid), dereference, files);
    }

    /**
     * chown - change ownership of a file
     *
     * @param uid The user ID (UID) of the new owner of the file
     * @param gid The group ID (GID) of the new owner of the file
     * @param files The files to change owner
     * @return the result if success or not
     */
    public static boolean chown(int uid, int gid, @NonNull File... files) {
        return chown(Integer.toString(uid), Integer.toString(gid), false, files);
    }

    /**
     * chown - change ownership of a file
     *
     * @param user The user of the new owner of the file
     * @param group The group of the new owner of the file
     * @param recursive The command recursively changes the ownership of directories and their contents.
     * @param dereference This option controls how the chown utility handles symbolic links
     *                    to directories in the file hierarchy. If the -L option is specified,
     *                    chown will dereference those symbolic links, affecting the ownership of the file
     *                    referenced by the link.
     * @param files The files to change owner
     * @return the result if success or not
     */
    public static boolean chown(@NonNull String user, @Nullable String group, boolean recursive, boolean dereference, @NonNull File... files) {
        // Builds "chown [-R ][-L ]user[:group] 'file'...". user and group are inserted unquoted.
        String chown = RootTools.getTool("chown");
        if (chown == null || files.length == 0) {
            return false;
        }
        chown += " ";
        if (recursive) {
            chown += "-R ";
        }
        if (dereference) {
            chown += "-L ";
        }
        // A null or empty group changes only the owner.
        chown += TextUtils.isEmpty(group) ? user : user + ":" + group;
        for (File file : files) {
            chown += " " + quote(file.getAbsolutePath());
        }
        return RootTools.remountThenRun(files, chown).isSuccessful();
    }

    /**
     * chown - change ownership of a file
     *
     * @param user The user of the new owner of the file
     * @param group The group of the new owner of the file
     * @param dereference This option controls how the chown utility handles symbolic links
     *                    to directories in the file hierarchy. If the -L option is specified,
     *                    chown will dereference those symbolic links, affecting the ownership of the file
     *                    referenced by the link.
     * @param files The files to change owner
     * @return the result if success or not
     */
    public static boolean chown(@NonNull String user, @Nullable String group, boolean dereference, @NonNull File... files) {
        return chown(user, group, false, dereference, files);
    }

    /**
     * chown - change ownership of a file
     *
     * @param user The user of the new owner of the file
     * @param group The group of the new owner of the file
     * @param files The files to change owner
     * @return the result if success or not
     */
    public static boolean chown(@NonNull String user, @NonNull String group, @NonNull File... files) {
        return chown(user, group, false, files);
    }

    /**
     * chown - change ownership of a file
     *
     * @param user The user of the new owner of the file
     * @param files The files to change owner
     * @return the result if success or not
     */
    public static boolean chown(@NonNull String user, @NonNull File... files) {
        return chown(user, null, false, files);
    }

    /**
     * Copy a file
     *
     * @param src The source file
     * @param dst The destination file
     * @return {@code true} if successful or {@code false} if failed
     */
    public static boolean cp(@NonNull File src, @NonNull File dst) {
        return cp(src, dst, false);
    }

    /**
     * Copy a file
     *
     * @param src The source file
     * @param dst The destination file
     * @param keepPermission Remain permissions the same as the source file
     * @return {@code true} if successful or {@code false} if failed
     */
    public static boolean cp(@NonNull File src, @NonNull File dst, boolean keepPermission) {
        // Tool preference is cp, then cat, then dd. Only cp can copy a directory, so a directory
        // source with cat or dd fails immediately.
        String cp = RootTools.getTool("cp", "cat", "dd");
        if (cp == null || (src.isDirectory() && !cp.endsWith("cp"))) {
            return false;
        }

        String cmd;
        if (cp.endsWith("cp")) {
            cmd = cp;
            cmd += src.isDirectory() ? " -R " : " ";
            if (keepPermission) {
                cmd += "-p ";
            }
            cmd += "-f ";
            cmd += quote(RootTools.getPathForRootShell(src)) + " " + quote(RootTools.getPathForRootShell(dst));
            // Cleared so the manual chmod/chown step below is skipped, because -p already
            // preserves the mode.
            keepPermission = false;  // cp already keeps the permissions with -p
        } else if (cp.endsWith("cat")) {
            // Redirection with cat creates or overwrites dst through the root shell's own output.
            cmd = cp + " " + quote(RootTools.getPathForRootShell(src)) + " > " + quote(RootTools.getPathForRootShell(dst));
        } else {
            cmd = cp + " if=" + quote(RootTools.getPathForRootShell(src)) + " of=" + quote(RootTools.getPathForRootShell(dst));
        }

        MountPoint mountPoint = null;
        boolean remounted = false;
        try {
            // Only dst's mount point is made writable. If that mount point is not found, the copy
            // is still attempted as is.
            mountPoint = MountPoint.findMountPoint(dst.getAbsolutePath());
            if (mountPoint.isReadOnly()) {
                remounted = mountPoint.remount("rw");
            }
        } catch (MountPoint.MountPointNotFoundException ignored) {
        }

        CommandResult result = Shell.SU.run(cmd);
        // Permissions are copied only after a successful copy, and only for the cat and dd paths.
        // A failure here is logged and does not change the return value.
        if (result.isSuccessful() && keepPermission) {
            try {
                FilePermission filePermission = FilePermission.from(src.getAbsolutePath());
                chmod(filePermission.mode, dst);
                chown(filePermission.uid, filePermission.gid, false, dst);
            } catch (Exception e) {
                Jot.d("Failed to set permission on " + dst.getPath());
            }
        }
        // Restores read-only only when this method did the remount, so a mount that was already
        // writable stays writable.
        if (remounted) {
            //noinspection ConstantConditions
            mountPoint.remount("ro");
        }
        return result.isSuccessful();
    }

    /**
     * Depth-first delete without root. Failures on children are ignored; only the final delete of
     * the directory decides the result. A null listFiles result means the directory could not be
     * listed, so a direct delete is attempted instead.
     */
    private static boolean deleteDirectory(@NonNull File directory) {
        if (directory.isDirectory()) {
            final File[] files = directory.listFiles();
            if (files == null) {
                return directory.delete();
            }
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return directory.delete();
    }

    /**
     * Estimate file space usage
     *
     * @param file The directory to find file space usage for
     * @return the space used in bytes for a directory
     */
    public static long du(@NonNull File file) {
        final String du = RootTools.getTool("du");
        if (du == null) {
            return file.length();
        }
        // -s gives a single total, -k reports it in KiB and -H follows symlinks named on the
        // command line.
        final CommandResult result = Shell.SU.run(du + " -Hsk " + quote(RootTools.getPathForRootShell(file)));
        if (result.isSuccessful()) {
            try {
                final String output = result.getStdout();
                Matcher matcher = Pattern.compile("(\\d+)\\s+[\\/.].*").matcher(output);
                if (matcher.find()) {
                    // Converts KiB to bytes. For example, "12\t/data" gives 12 * 1024 = 12288.
                    return Long.parseLong(matcher.group(1)) * 1024;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Without du, or when its output does not parse, this falls back to File.length(). For a
        // directory that is not its content size.
        return file.length();
    }

    /**
     * kill all processes with the same name as well given name
     *
     * @param name The process name to kill
     * @return the result if success or not
     */
    public static boolean killall(@NonNull String name) {
        // name is passed unquoted. killall is tried first; if it fails, the fallback is pidof plus
        // kill -9.
        String killall = RootTools.getTool("killall");
        if (killall != null && Shell.SU.run(killall + " " + name).isSuccessful()) {
            return true;
        }
        String kill = RootTools.getTool("kill");
        if (kill == null) {
            return false;
        }
        int pid = -1;
        String pidof = RootTools.getTool("pidof");
        if (pidof != null) {
            CommandResult result = Shell.SU.run(pidof + " " + name);
            if (result.isSuccessful()) {
                try {
                    // pidof prints every matching pid. More than one pid, or no output, fails to
                    // parse, so pid stays -1 and the method returns false.
                    pid = Integer.parseInt(result.getStdout());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (pid != -1) {
            return Shell.SU.run(kill + " -9 " + pid).isSuccessful();
        }
        return false;
    }

    /**
     * Creates a symbolic link to src named dst.
     *
     * @param src The source file
     * @param dst The destination file
     * @return if the symbolic link was created successfully
     */
    public static boolean ln(@NonNull File src, @NonNull File dst) {
        final String ln = RootTools.getTool("ln");
        if (ln == null) {
            return false;
        }
        // The link target is quoted as given, not rewritten for the root shell, so a relative src
        // stays relative to dst's directory.
        return RootTools.remountThenRun(dst, ln + " -s " + quote(src) + " " + quote(dst)).isSuccessful();
    }

    /**
     * List directory contents
     *
     * @param dir The directory to list
     * @return the list of file in the dir
     */
    public static List<LsEntry> ls(@NonNull File dir) {
        // The trailing slash is appended so the listing is of the directory's contents.
        return LsCommand.ls(dir.getAbsolutePath() + "/");
    }

    /**
     * Get MD5 message digest for a file.
     *
     * @param file The file to calculate MD5
     * @return the MD5 message digest string (as 32 hex characters) or {@code null}
     */
    @Nullable
    public static String md5sum(@NonNull File file) {
        String md5sum = RootTools.getTool("md5sum", "md5");
        if (md5sum == null) {
            return null;
        }
        CommandResult result = Shell.SU.run(md5sum + " " + quote(RootTools.getPathForRootShell(file)));
        if (result.isSuccessful()) {
            final String output = result.getStdout();
            // The regex is anchored at the start and takes the first 32 hex characters, ignoring
            // the file name that follows.
            Matcher matcher = Pattern.compile("^([A-Fa-f0-9]{32})").matcher(output);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Make a directory
     *
     * @param file The directory to be made
     * @return if created successfully
     */
    public static boolean mkdir(@NonNull File file) {
        String mkdir = RootTools.getTool("mkdir");
        if (mkdir == null) {
            // Without mkdir, this falls back to a non-root mkdirs, which also creates parent
            // directories as -p does.
            return file.mkdirs();
        }
        return RootTools.remountThenRun(file, mkdir + " -p " + quote(RootTools.getPathForRootShell(file))).isSuccessful();
    }

    /**
     * Make a directory
     *
     * @param file The directory to be made
     * @param mode Set the mode of the directory
     * @return if created successfully
     */
    public static boolean mkdir(@NonNull File file, @NonNull String mode) {
        String mkdir = RootTools.getTool("mkdir");
        if (mkdir == null) {
            // The non-root fallback ignores mode.
            return file.mkdirs();
        }
        return RootTools.remountThenRun(file, mkdir + " -p -m " + mode + " " + quote(RootTools.getPathForRootShell(file))).isSuccessful();
    }

    /**
     * Move files
     *
     * @param src The file to be moved
     * @param dst The destination file
     * @return if successful
     */
    public static boolean mv(@NonNull File src, @NonNull File dst) {
        final String mv = RootTools.getTool("mv");
        if (mv == null) {
            // The non-root fallback is renameTo, which usually cannot move a file across mount
            // points.
            return src.renameTo(dst);
        }
        return RootTools.remountThenRun(dst, mv + " -f " + quote(RootTools.getPathForRootShell(src)) + " " + quote(RootTools.getPathForRootShell(dst))).isSuccessful();
    }

    /**
     * Read value of a symbolic link
     *
     * @param file The symbolic link
     * @return The absolute path of the resolved symbolic link
     */
    public static String readlink(@NonNull File file) {
        String readlink = RootTools.getTool("readlink");
        if (readlink != null) {
            // -f resolves the link fully. If the tool is missing or fails, Storage.readlink is
            // used instead.
            CommandResult result = Shell.SU.run(readlink + " -f " + quote(RootTools.getPathForRootShell(file)));
            if (result.isSuccessful()) {
                return result.getStdout();
            }
        }
        return Storage.readlink(file).getAbsolutePath();
    }

    /**
     * Remove files or directories
     *
     * @param file The file to be removed
     * @return {@code true} if the file is deleted successfully
     */
    public static boolean rm(@NonNull File file) {
        final String rm = RootTools.getTool("rm");
        if (rm == null) {
            if (file.isDirectory()) {
                return deleteDirectory(file);
            }
            return file.delete();
        }
        String cmd = rm;
        // Directories get -R. -f suppresses prompts and errors for missing files.
        cmd += file.isDirectory() ? " -R " : " ";
        cmd += "-f ";
        cmd += quote(RootTools.getPathForRootShell(file));
        return RootTools.remountThenRun(file, cmd).isSuccessful();
    }

    /**
     * Sets a System Property
     *
     * @param property Name of the property
     * @param value The new property value
     * @return true if successful
     */
    public static boolean setprop(@NonNull String property, @NonNull String value) {
        // property and value go to the shell unquoted, so each must be a single word.
        return Shell.SU.run("setprop " + property + " " + value).isSuccessful();
    }

    /**
     * Get message digest for file
     *
     * @param file The file to calculate SHA1
     * @return the SHA1 hex or {@code null}
     */
    @Nullable
    public static String sha1sum(@NonNull File file) {
        String sha1sum = RootTools.getTool("sha1sum");
        if (sha1sum == null) {
            return null;
        }
        CommandResult result = Shell.SU.run(sha1sum + " " + quote(RootTools.getPathForRootShell(file)));
        if (result.isSuccessful()) {
            final String output = result.getStdout();
            // The regex is anchored at the start and takes the first 40 hex characters, which is
            // the SHA-1 length.
            final Matcher matcher = Pattern.compile("^([A-Fa-f0-9]{40})").matcher(output);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Modify times on a file
     *
     * @param file The file to modify times on
     * @return {@code true} if successful or {@code false} if failed
     */
    public static boolean touch(File file) {
        String touch = RootTools.getTool("touch");
        // Returns false when touch is missing. There is no Java fallback here.
        return (touch != null) && RootTools.remountThenRun(file, touch + " " + quote(RootTools.getPathForRootShell(file))).isSuccessful();
    }
}
