package com.jrummyapps.android.roottools.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.storage.Storage;

import java.io.Closeable;
import java.util.ArrayList;

/**
 * A wrapper around {@link SQLiteDatabase} that temporarily applies read and write permission to
 * the database files before opening the database and restores the original permissions afterwards.
 */
public class PrivilegedSQLiteDatabase implements Closeable {

    private final SQLiteDatabase database;
    private final LocalFile file;
    private boolean changedPermissions;
    private ArrayList<LocalFile> databaseFiles;

    /**
     * Creates a {@link PrivilegedSQLiteDatabase} for the given file.
     *
     * @param file the database file.
     */
    public PrivilegedSQLiteDatabase(LocalFile file) throws SQLiteException {
        try {
            this.file = file;
            applyReadWritePermissions();
            database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException sqlException) {
            // Opening can fail after some files were already chmodded, so permissions are put back
            // before the exception reaches the caller.
            restoreOriginalPermissions();
            throw sqlException;
        }
    }

    /**
     * Add read and write permission
     */
    private void applyReadWritePermissions() {
        // Only changes anything when the main file lacks read or write access; otherwise
        // changedPermissions stays false and close() leaves modes alone.
        if (!file.canRead() || !file.canWrite()) {
            for (LocalFile databaseFile : databaseFiles = getDatabaseFiles()) {

                // Files under a primary, removable, remote or USB storage path are skipped; only
                // files outside those get chmodded.
                if (Storage.isSystemFile(databaseFile)) {
                    FilePermission filePermission = databaseFile.getFilePermission();

                    if (filePermission != null) {
                        // Assumes a symbolic string like "-rw-r-----" where index 0 is the type
                        // character, so indexes 1, 4, 7 are the owner, group and other read slots.
                        StringBuilder permission = new StringBuilder(filePermission.permissions);

                        // set read permission
                        int[] read_indexes = new int[]{1, 4, 7};

                        for (int index : read_indexes) {
                            permission.setCharAt(index, 'r');
                        }

                        // Indexes 2, 5, 8 are the write slots, so "-rw-r-----" becomes
                        // "-rw-rw-rw-".
                        int[] write_indexes = new int[]{2, 5, 8};

                        for (int index : write_indexes) {
                            permission.setCharAt(index, 'w');
                        }

                        ShellCommand.chmod(FilePermission.toOctalString(permission.toString()), databaseFile);
                        // Set once any file was chmodded, so close() knows it must restore.
                        changedPermissions = true;
                    }

                }

            }

        }

    }

    /**
     * Get a list with all of the database files, including the file.
     */
    private ArrayList<LocalFile> getDatabaseFiles() {
        ArrayList<LocalFile> files = new ArrayList<LocalFile>();
        files.add(file);

        // SQLite keeps its rollback journal, write-ahead log and shared-memory index beside the
        // main file; they need the same access or opening fails.
        String[] extensions = new String[]{"-journal", "-wal", "-shm"};

        for (String ext : extensions) {
            LocalFile f = new LocalFile(file.path + ext);

            // Only sibling files that exist are returned, so the list always holds the main file
            // and up to three more.
            if (f.exists()) {
                files.add(f);
            }

        }

        return files;
    }

    /**
     * Restore the original permission
     */
    private void restoreOriginalPermissions() {
        // The files chmodded are the ones listed before; each keeps the permission it cached
        // before the chmod, which is passed back to chmod.
        if (changedPermissions) {
            for (LocalFile databaseFile : databaseFiles) {
                FilePermission filePermission = databaseFile.getFilePermission();

                if (filePermission != null) {
                    ShellCommand.chmod(filePermission.mode, databaseFile);
                }

            }

        }

    }

    /**
     * Closes {@link SQLiteDatabase} and restores the original permissions
     */
    @Override
    public void close() {
        // Permissions are restored even when closing the database throws.
        try {
            if (database.isOpen()) {
                database.close();
            }
        } finally {
            restoreOriginalPermissions();
        }
    }

    /**
     * Get the managed {@link SQLiteDatabase} instance.
     *
     * @return the managed {@link SQLiteDatabase} instance.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }
}
