package com.jrummyapps.android.roottools.commands;

import com.jrummyapps.android.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * For the library's example and tests: the su stand-in's device log, where device commands go
 * instead of running ($SU_DEVICE_LOG, else ${TMPDIR:-/tmp}/su-device.log).
 */
public final class DeviceLog {

    /**
     * Resolved once when the class loads; changing the variables later has no effect.
     */
    public static final File FILE = new File(System.getenv().getOrDefault("SU_DEVICE_LOG",
            System.getenv().getOrDefault("TMPDIR", "/tmp") + "/su-device.log"));

    private DeviceLog() {
    }

    /** The log's length now, to read what comes after it. */
    public static long mark() {
        // Zero while the file does not exist yet.
        return FILE.length();
    }

    /** What the log got since the mark. */
    public static String since(long mark) throws IOException {
        // Nothing new, a shorter file or a missing file all give an empty string.
        if (FILE.length() <= mark) {
            return "";
        }
        byte[] bytes = new byte[(int) (FILE.length() - mark)];
        try (RandomAccessFile in = new RandomAccessFile(FILE, "r")) {
            in.seek(mark);
            in.readFully(bytes);
        }
        // Trimmed, so a trailing newline is not part of the result.
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /**
     * Runs the reboot command with a reboot tool on the PATH, as devices have one (toolDir/reboot;
     * su logs the command and never runs it), and returns the command's result.
     */
    public static boolean run(RebootCommand command, File toolDir) throws IOException {
        toolDir.mkdirs();
        File reboot = new File(toolDir, "reboot");
        // An empty executable file is enough, since it only has to be found on the PATH.
        reboot.createNewFile();
        reboot.setExecutable(true);
        String[] path = Storage.PATH.clone();
        // Overwrites the last PATH entry for this run only; the earlier entries are still searched
        // first.
        Storage.PATH[Storage.PATH.length - 1] = toolDir.getPath();
        // A one-element array so the lambda can store the result.
        boolean[] result = new boolean[1];
        try {
            command.getCommand(successful -> result[0] = successful).run();
        } finally {
            System.arraycopy(path, 0, Storage.PATH, 0, path.length);
        }
        // Stays false unless the callback reported success while run was executing.
        return result[0];
    }
}
