package com.jrummyapps.android.files;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Parcelable view of a file entry, shared by different file sources so that FileType and listings
 * can handle them the same way.
 */
public interface FileProxy extends Parcelable {

    /** @return extra data attached to this file */
    @NonNull
    Bundle getExtras();

    /**
     * Usually derived from the name's extension, or FOLDER for directories, as in
     * FileType.get(FileProxy).
     */
    @NonNull
    FileType getFileType();

    /** @return the filename */
    @NonNull
    String getName();

    /** @return the parent directory */
    @Nullable
    String getParent();

    /** @return the file path */
    @NonNull
    String getPath();

    /** @return the path that the file symlinks to (if it is a symlink) */
    String getSymlink();

    /** @return the Uri path of the file */
    @NonNull
    Uri getUri();

    /** @return true if this file is a directory */
    boolean isDirectory();

    /** @return true if this file is a regular file */
    boolean isFile();

    /** @return true if this file is hidden */
    boolean isHidden();

    /** @return true if this file is a symbolic link */
    boolean isSymlink();

    /** @return the last modified date of the file in milliseconds since January 1, 1970 00:00:00 */
    long lastModified();

    /**
     * Return the length of the current file in bytes.
     *
     * @return the length of a file, or <code>0</code> if length is not provided
     * by the filesystem.
     */
    long length();
}
