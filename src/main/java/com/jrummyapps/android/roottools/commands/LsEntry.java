package com.jrummyapps.android.roottools.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.files.FilePermission;

/**
 * Immutable snapshot of one line of a long directory listing. It is built only through Builder or
 * from a Parcel.
 */
public class LsEntry implements Parcelable {

    public final String path;
    /**
     * Characters 0-9: directory bit and permissions information
     * Each three letters represent, in order, read, write, and execute permissions
     * The first three letters apply to the owner of the file.
     * The second three letters apply to the group of the file.
     * The third three letters apply to everyone else.
     * <p>
     * Special permissions substitute the "x" character for other letters:
     * <ul>
     * <li>{@code s} - setuid/gid: Execute as file owner or group. (optional {@code S})
     * <li>{@code t} - sticky: Users can only delete files in the sticky directories, which they own. (optional {@code T})
     * </ul>
     * <p>
     * For each of these, a capital letter instead of a lower-case letter means that the corresponding execute bit is
     * <em>not</em> set:
     * <ul>
     * <li>{@code S} - setuid/gid is set, but execute permission is not</li>
     * <li>{@code T} - sticky bit is set, but execute permission is not</li>
     * </ul>
     * Empty spaces are marked by - (dash).
     */
    public final String permissions;
    /**
     * Filename
     */
    public final String filename;
    /**
     * The reference for a symlink
     */
    public final String symlink;
    /**
     * Owner of this file, as a UID or a user name
     */
    public final String uid;
    /**
     * Group of this file, as a GID or a group name
     */
    public final String gid;
    /**
     * File size in bytes
     */
    public final long size;
    /**
     * UNIX format timestamp
     */
    public final long lastModified;
    /**
     * Inode index
     */
    public final long inode;
    /**
     * Number of hard links
     */
    public final int links;
    /**
     * True if this entry is a directory
     */
    public final boolean isDirectory;
    /**
     * True if this entry is a symlink
     */
    public final boolean isSymlink;
    /**
     * b-Block special file, c-Character special file, d-Directory, l-Symbolic link, s- Socket link, p-FIFO file, and -(Hyphen)-regular file
     */
    public final char type;


    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field means changing both methods together.
     */
    LsEntry(Parcel in) {
        path = in.readString();
        permissions = in.readString();
        filename = in.readString();
        symlink = in.readString();
        uid = in.readString();
        gid = in.readString();
        size = in.readLong();
        lastModified = in.readLong();
        inode = in.readLong();
        links = in.readInt();
        // Booleans travel as one byte each: 1 for true, 0 for false.
        isDirectory = in.readByte() != 0;
        isSymlink = in.readByte() != 0;
        // The type char is written as an int, so it is narrowed back here.
        type = (char) in.readInt();
    }

    /**
     * Fields are copied as they stand. Unset strings stay null and unset numbers stay 0, since
     * Builder does no validation.
     */
    LsEntry(Builder builder) {
        path = builder.path;
        permissions = builder.permissions;
        filename = builder.filename;
        symlink = builder.symlink;
        uid = builder.uid;
        gid = builder.gid;
        size = builder.size;
        lastModified = builder.lastModified;
        inode = builder.inode;
        links = builder.links;
        isDirectory = builder.isDirectory;
        isSymlink = builder.isSymlink;
        type = builder.type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Index 0 of permissions is the type character, so the owner, group and other triplets sit at
     * 1-3, 4-6 and 7-9. Here the execute slot is checked at 3, 6 or 9. The lower-case 'x', 's'
     * and 't' count as executable; '-', 'S' and 'T' (a special bit without execute) don't. The
     * permissions string must have at least 10 characters, otherwise charAt throws.
     */
    public boolean canExecute() {
        boolean perm;
        // The flag comes from the numeric ids, so names are resolved through getUid and getGid
        // first. Any flag other than 'u' or 'g' falls through to the "others" triplet.
        switch (FilePermission.getOwnershipFlag(getUid(), getGid())) {
            case FilePermission.OWNER:
                perm = Character.isLowerCase(permissions.charAt(3));
                break;
            case FilePermission.GROUP:
                perm = Character.isLowerCase(permissions.charAt(6));
                break;
            default:
                perm = Character.isLowerCase(permissions.charAt(9));
                break;
        }
        return perm;
    }

    /**
     * Read slots are at 1, 4 and 7. The ownership rules and the 10-character precondition are the
     * same as for canExecute.
     */
    public boolean canRead() {
        boolean perm;
        switch (FilePermission.getOwnershipFlag(getUid(), getGid())) {
            case FilePermission.OWNER:
                perm = permissions.charAt(1) != '-';
                break;
            case FilePermission.GROUP:
                perm = permissions.charAt(4) != '-';
                break;
            default:
                perm = permissions.charAt(7) != '-';
                break;
        }
        return perm;
    }

    /**
     * Write slots are at 2, 5 and 8. The ownership rules and the 10-character precondition are the
     * same as for canExecute.
     */
    public boolean canWrite() {
        boolean perm;
        switch (FilePermission.getOwnershipFlag(getUid(), getGid())) {
            case FilePermission.OWNER:
                perm = permissions.charAt(2) != '-';
                break;
            case FilePermission.GROUP:
                perm = permissions.charAt(5) != '-';
                break;
            default:
                perm = permissions.charAt(8) != '-';
                break;
        }
        return perm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * gid may be numeric ("1000") or a group name. A numeric string is parsed directly; anything
     * else is looked up by name.
     */
    public int getGid() {
        try {
            return Integer.parseInt(gid);
        } catch (NumberFormatException e) {
            int id = android.os.Process.getGidForName(gid);
            // An unknown name (-1) is reported as 0. Callers cannot tell that apart from a real
            // gid of 0.
            return id == -1 ? 0 : id;
        }
    }

    /**
     * uid may be numeric or a user name, resolved the same way as getGid.
     */
    public int getUid() {
        try {
            return Integer.parseInt(uid);
        } catch (NumberFormatException e) {
            int id = android.os.Process.getUidForName(uid);
            // An unknown name (-1) is reported as 0, which is indistinguishable from a real uid of
            // 0.
            return id == -1 ? 0 : id;
        }
    }

    @Override
    public String toString() {
        return path;
    }

    /**
     * The write order here must match the read order of the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(permissions);
        dest.writeString(filename);
        dest.writeString(symlink);
        dest.writeString(uid);
        dest.writeString(gid);
        dest.writeLong(size);
        dest.writeLong(lastModified);
        dest.writeLong(inode);
        dest.writeInt(links);
        dest.writeByte((byte) (isDirectory ? 1 : 0));
        dest.writeByte((byte) (isSymlink ? 1 : 0));
        // The char widens to its int code point. The Parcel constructor casts it back.
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<LsEntry> CREATOR = new Parcelable.Creator<LsEntry>() {
        @Override
        public LsEntry createFromParcel(Parcel in) {
            return new LsEntry(in);
        }

        @Override
        public LsEntry[] newArray(int size) {
            return new LsEntry[size];
        }
    };

    /**
     * Mutable collector for LsEntry fields. Every setter returns this so calls can be chained, and
     * build() may be called more than once.
     */
    public static final class Builder {

        String path;
        String permissions;
        String filename;
        String symlink;
        String uid;
        String gid;
        long size;
        long lastModified;
        long inode;
        int links;
        boolean isDirectory;
        boolean isSymlink;
        char type;

        Builder() {
        }

        public LsEntry build() {
            return new LsEntry(this);
        }

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder setGid(String gid) {
            this.gid = gid;
            return this;
        }

        public Builder setInode(long inode) {
            this.inode = inode;
            return this;
        }

        public Builder setIsDirectory(boolean isDirectory) {
            this.isDirectory = isDirectory;
            return this;
        }

        public Builder setIsSymlink(boolean isSymlink) {
            this.isSymlink = isSymlink;
            return this;
        }

        public Builder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder setLinks(int links) {
            this.links = links;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setPermissions(String permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setSize(long size) {
            this.size = size;
            return this;
        }

        public Builder setSymlink(String symlink) {
            this.symlink = symlink;
            return this;
        }

        public Builder setType(char type) {
            this.type = type;
            return this;
        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
