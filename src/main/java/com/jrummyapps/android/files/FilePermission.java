/*
 * Holds one file's path, ls-style permission string, octal mode, type character, inode, uid and
 * gid, and converts permissions between three forms: the raw st_mode integer, the ten-character
 * ls-style string and the octal string. The two from factories fill the final fields by running
 * these static converters, either on an ls listing entry or on an lstat result. The Parcel
 * constructor and writeToParcel carry the same seven fields in one fixed order. Ownership checks
 * compare a file's uid and gid with the calling process's uid and package gids, which a nested
 * holder loads once on first use.
 */
package com.jrummyapps.android.files;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.os.StructStat;
import com.jrummyapps.android.roottools.commands.LsEntry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class FilePermission implements Parcelable {

    /**
     * Type characters as they appear in the first position of an ls-style permission string;
     * toPermissionString(int) picks one from the S_IFMT bits of a mode.
     */
    public static final char TYPE_REGULAR = '-';
    public static final char TYPE_DIRECTORY = 'd';
    public static final char TYPE_CHARACTER_SPECIAL = 'c';
    public static final char TYPE_BLOCK_SPECIAL = 'b';
    public static final char TYPE_FIFO = 'p';
    public static final char TYPE_SYMBOLIC_LINK = 'l';
    public static final char TYPE_SOCKET = 's';
    public static final char TYPE_WHITEOUT = 'w';
    public static final char TYPE_UNKNOWN = '?';

    /**
     * Ownership classes returned by getOwnershipFlag to say which permission triplet applies to
     * the calling process.
     */
    public static final char OWNER = 'u';
    public static final char GROUP = 'g';
    public static final char OTHER = 'a';

    /**
     * S_IFMT masks the file-type field of st_mode; each S_IF constant below is one exact value of
     * that field, so a type is found by masking and comparing, not by testing single bits.
     */
    public static final int S_IFMT = 0xF000;
    public static final int S_IFWHT = 0xE000;
    public static final int S_IFSOCK = 0xC000;
    public static final int S_IFLNK = 0xA000;
    public static final int S_IFREG = 0x8000;
    public static final int S_IFBLK = 0x6000;
    public static final int S_IFDIR = 0x4000;
    public static final int S_IFCHR = 0x2000;
    public static final int S_IFIFO = 0x1000;

    /**
     * Set-user-id, set-group-id and sticky bits, the leading octal digit 4, 2 and 1 of a
     * four-digit mode.
     */
    public static final int S_ISUID = 0x0800;
    public static final int S_ISGID = 0x0400;
    public static final int S_ISVTX = 0x0200;

    /**
     * Read, write and execute bits per class; each triplet sits three bits below the previous one,
     * so user, group and other form the last three octal digits.
     */
    public static final int S_IRUSR = 0x0100;
    public static final int S_IWUSR = 0x0080;
    public static final int S_IXUSR = 0x0040;
    public static final int S_IRWXU = S_IRUSR | S_IWUSR | S_IXUSR;

    public static final int S_IRGRP = 0x0020;
    public static final int S_IWGRP = 0x0010;
    public static final int S_IXGRP = 0x0008;
    public static final int S_IRWXG = S_IRGRP | S_IWGRP | S_IXGRP;

    public static final int S_IROTH = 0x0004;
    public static final int S_IWOTH = 0x0002;
    public static final int S_IXOTH = 0x0001;
    public static final int S_IRWXO = S_IROTH | S_IWOTH | S_IXOTH;

    // 777
    public static final int RWXRWXRWX = S_IRWXU | S_IRWXG | S_IRWXO;
    // 666
    public static final int RW_RW_RW_ = S_IRUSR | S_IWUSR | S_IRGRP | S_IWGRP | S_IROTH | S_IWOTH;
    // 755
    public static final int RWXR_XR_X = S_IRUSR | S_IWUSR | S_IXUSR | S_IRGRP | S_IXGRP | S_IROTH | S_IXOTH;
    // 644
    public static final int RW_R__R__ = S_IRUSR | S_IWUSR | S_IRGRP | S_IROTH;
    // 700
    public static final int RWX______ = S_IRUSR | S_IWUSR | S_IXUSR;
    // 600
    public static final int RW_______ = S_IRUSR | S_IWUSR;

    /**
     * Rebuilds instances from a Parcel through the protected constructor, which reads fields in
     * exactly the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<FilePermission> CREATOR = new Parcelable.Creator<FilePermission>() {
        @Override
        public FilePermission createFromParcel(Parcel source) {
            return new FilePermission(source);
        }

        @Override
        public FilePermission[] newArray(int size) {
            return new FilePermission[size];
        }
    };

    /**
     * The path given to the factory; from(String) passes it to lstat unchanged.
     */
    public final String path;
    /**
     * ls-style string such as "drwxr-xr-x"; from(String) checks that it is ten characters, type
     * character included.
     */
    public final String permissions;
    /**
     * Octal form such as "755" or "4755", which toString returns.
     */
    public final String mode;
    /**
     * One of the TYPE_ characters; from(String) takes it from the first character of permissions.
     */
    public final char type;
    public final long inode;
    public final int uid;
    public final int gid;

    /**
     * Field order here must match writeToParcel; reading out of order would mix up the strings and
     * the numeric fields.
     */
    protected FilePermission(Parcel in) {
        this.path = in.readString();
        this.permissions = in.readString();
        this.mode = in.readString();
        // The type char was written as an int, so it is narrowed back to a char here.
        this.type = (char) in.readInt();
        this.inode = in.readLong();
        this.uid = in.readInt();
        this.gid = in.readInt();
    }

    /**
     * Create a FilePermission.
     *
     * @param path        the path to the file.
     * @param permissions the permission string.
     * @param mode        the permission mode.
     * @param type        the type of file.
     * @param uid         the uid of the file.
     * @param gid         the gid of the file.
     */
    public FilePermission(String path, String permissions, String mode, char type, long inode, int uid, int gid) {
        this.path = path;
        this.permissions = permissions;
        this.mode = mode;
        this.type = type;
        this.inode = inode;
        this.uid = uid;
        this.gid = gid;
    }

    /** Create a FilePermission from the given {@link LsEntry}. */
    public static FilePermission from(@NonNull LsEntry entry) {
        String path = entry.path;
        String permissions = entry.permissions;
        // The mode is derived by toOctalString from the entry's permissions rather than read from
        // the entry.
        String mode = toOctalString(entry.permissions);
        char type = entry.type;
        long inode = entry.inode;
        int uid = entry.getUid();
        int gid = entry.getGid();
        return new FilePermission(path, permissions, mode, type, inode, uid, gid);
    }

    /** Create a FilePermission from the given the path to a file. */
    public static FilePermission from(@NonNull String path) throws IOException {
        // lstat does not follow symbolic links, so for a link the result describes the link
        // itself, with type 'l'.
        StructStat stat = StructStat.lstat(path);

        if (stat == null) {
            throw new IOException("lstat failed for '" + path + "'");
        }

        // The string conversion comes first so that the type character can be read from its first
        // position.
        String permissions = toPermissionString(stat.st_mode);

        if (permissions == null || permissions.length() != 10) {
            throw new IOException("Failed parsing st_mode. Expected 10 characters.");
        }

        String mode = toOctalString(stat.st_mode);
        // For a directory mode such as 0x41ED the string is "drwxr-xr-x", so type becomes 'd'.
        char type = permissions.charAt(0);

        return new FilePermission(path, permissions, mode, type, stat.st_ino, stat.st_uid, stat.st_gid);
    }

    /** Get the SELinux fileContext */
    public static String getFileContext(@NonNull String path) {
        try {
            // android.os.SELinux is looked up by name and called through reflection; any failure,
            // such as the class or method being absent, falls through to the null return.
            Class<?> selinux = Class.forName("android.os.SELinux");
            Method getFileContext = selinux.getMethod("getFileContext", String.class);
            if (!getFileContext.isAccessible()) {
                getFileContext.setAccessible(true);
            }

            // getFileContext is invoked as a static method, hence the null receiver.
            return (String) getFileContext.invoke(null, path);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static char getOwnershipFlag(int uid, int gid) {
        // The process uid equal to the file uid means the owner triplet applies.
        if (MyIdHolder.UID == uid) {
            return OWNER;
        }

        // This compares the process uid, not a gid, against the file's gid before the package gids
        // are checked.
        if (MyIdHolder.UID == gid) {
            return GROUP;
        }

        // OTHER is kept unless a package gid matches the file's gid; with an empty GIDS array the
        // loop does nothing.
        char flag = OTHER;
        // A gid equal to the file uid returns OWNER at once, while a gid match only records GROUP
        // and keeps scanning, so OWNER takes precedence over GROUP whatever the array order.
        for (int id : MyIdHolder.GIDS) {
            if (id == uid) {
                return OWNER;
            } else if (id == gid) {
                flag = GROUP;
            }
        }
        return flag;
    }

    public static char getOwnershipFlag(FilePermission permission) {
        return getOwnershipFlag(permission.uid, permission.gid);
    }

    /**
     * Expects at least three characters in "rwx" order and returns one octal digit from 0 to 7.
     * 's' and 't' count as execute; the upper-case 'S' and 'T' don't, as they mean the special bit
     * is set without x.
     */
    private static int parsePermissions(String mask) {
        int perm = 0;
        // The digit is built additively: for "r-s" this gives 4 + 0 + 1 = 5.
        if (mask.charAt(0) == 'r') perm += 4;
        if (mask.charAt(1) == 'w') perm += 2;
        // Lower-case 's' and 't' mean execute plus the special bit, so they add 1; 'S' and 'T' add
        // nothing here.
        if (mask.charAt(2) == 'x' || mask.charAt(2) == 's' || mask.charAt(2) == 't') perm += 1;
        return perm;
    }

    private static String parseSpecialFromChar(char code) {
        // Maps one octal digit to a three-character mask with 's' in the user or group slot and
        // 't' in the other slot; for '5' (4 + 1) setuid and sticky give "s-t", and any non-digit
        // gives "---".
        switch (code) {
            case '0':
                return "---";
            case '1':
                return "--t";
            case '2':
                return "-s-";
            case '3':
                return "-st";
            case '4':
                return "s--";
            case '5':
                return "s-t";
            case '6':
                return "ss-";
            case '7':
                return "sst";
            default:
                return "---";
        }
    }

    private static int parseSpecialPermissions(String mask) {
        // Lower-casing lets 'S' and 'T' count too, since the special bit is set whether or not
        // execute is; the string must be nine characters, type character already removed.
        mask = mask.toLowerCase(Locale.ENGLISH);
        int perm = 0;
        // Offsets 2, 5 and 8 are the execute slots of user, group and other; "rwsr-xr-T" becomes
        // "rwsr-xr-t" and gives 4 + 1 = 5.
        if (mask.charAt(2) == 's') perm += 4;
        if (mask.charAt(5) == 's') perm += 2;
        if (mask.charAt(8) == 't') perm += 1;
        return perm;
    }

    /**
     * Converts the integer permission mode to octal string.
     *
     * @param permissionMode the integer permission mode
     * @return the string representation of the permissionMode as an octal.
     */
    public static String toOctalString(int permissionMode) {
        int special;

        int user = 0;
        // Bits are added at their own positions instead of as digits 0 to 7, so the later sum is
        // the permission part of the mode with the S_IFMT type bits left out.
        user += ((permissionMode & S_IRUSR) != 0) ? S_IRUSR : 0;
        user += ((permissionMode & S_IWUSR) != 0) ? S_IWUSR : 0;
        // Testing execute and setuid together covers all four combinations of the two bits, so
        // whichever are set are copied over.
        switch (permissionMode & (S_IXUSR | S_ISUID)) {
            case 0:
                break;
            case S_IXUSR:
                user += S_IXUSR;
                break;
            case S_ISUID:
                user += S_ISUID;
                break;
            case S_IXUSR | S_ISUID:
                user += (S_IXUSR | S_ISUID);
                break;
            default:
        }

        int group = 0;
        group += ((permissionMode & S_IRGRP) != 0) ? S_IRGRP : 0;
        group += ((permissionMode & S_IWGRP) != 0) ? S_IWGRP : 0;
        switch (permissionMode & (S_IXGRP | S_ISGID)) {
            case 0:
                break;
            case S_IXGRP:
                group += S_IXGRP;
                break;
            case S_ISGID:
                group += S_ISGID;
                break;
            case S_ISGID | S_IXGRP:
                group += (S_ISGID | S_IXGRP);
                break;
            default:
        }

        int other = 0;
        other += ((permissionMode & S_IROTH) != 0) ? S_IROTH : 0;
        other += ((permissionMode & S_IWOTH) != 0) ? S_IWOTH : 0;
        switch (permissionMode & (S_IXOTH | S_ISVTX)) {
            case 0:
                break;
            case S_IXOTH:
                other += S_IXOTH;
                break;
            case S_ISVTX:
                other += S_ISVTX;
                break;
            case S_ISVTX | S_IXOTH:
                other += (S_ISVTX | S_IXOTH);
                break;
            default:
        }

        // For a regular 0755 file with setuid, mode 0x89ED, the parts are 0x1C0 + 0x800, 0x28 and
        // 0x5, summing to 04755.
        special = user + group + other;

        // Integer.toOctalString adds no zero padding, so 04755 gives "4755", mode 0644 gives "644"
        // and mode 0044 gives "44".
        return Integer.toOctalString(special);
    }

    /**
     * Converts the permission string to octal string
     *
     * @param permissions a valid format is "rw[-xsS]rw[-xsS]rw[-xtT]"
     * @return octal representation of permissions.
     */
    public static String toOctalString(@NonNull String permissions) {
        String out;
        // The character class accepts type letters in any position, so the check only limits
        // length and alphabet; the parsers below then read fixed offsets.
        if (!permissions.matches("^[rwxSTstdcb\\-lp?]{9,10}$")) {
            throw new IllegalArgumentException("Invalid permission string: '" + permissions + "'");
        }

        // A ten-character string carries the type character first; removing it puts every triplet
        // at offsets 0, 3 and 6.
        if (permissions.length() == 10) {
            permissions = permissions.substring(1);
        }

        //Convert the permission string to the special octal char. 0-7
        int special = parseSpecialPermissions(permissions);
        // Each triplet becomes one digit, for example "r-x" gives 5.
        int user = parsePermissions(permissions.substring(0, 3));
        int group = parsePermissions(permissions.substring(3, 6));
        int other = parsePermissions(permissions.substring(6, 9));

        // The special digit is written only when non-zero, so "-rwxr-xr-x" gives "755" and
        // "-rwsr-xr-x" gives "4755".
        if (special == 0) {
            out = String.format(Locale.ENGLISH, "%d%d%d", user, group, other);
        } else {
            out = String.format(Locale.ENGLISH, "%d%d%d%d", special, user, group, other);
        }

        return out;
    }

    /**
     * Converts the integer permission mode to permissions string.
     *
     * @param permissionMode the integer permission mode
     * @return the permissions string corresponding to the permissionMode
     */
    public static String toPermissionString(int permissionMode) {
        String out = "";
        // Only the type field is compared here; a type value not listed falls to '?', which keeps
        // the string at ten characters.
        switch (permissionMode & S_IFMT) {
            case S_IFREG:
                out += TYPE_REGULAR;
                break;
            case S_IFCHR:
                out += TYPE_CHARACTER_SPECIAL;
                break;
            case S_IFBLK:
                out += TYPE_BLOCK_SPECIAL;
                break;
            case S_IFDIR:
                out += TYPE_DIRECTORY;
                break;
            case S_IFLNK:
                out += TYPE_SYMBOLIC_LINK;
                break;
            case S_IFIFO:
                out += TYPE_FIFO;
                break;
            case S_IFSOCK:
                out += TYPE_SOCKET;
                break;
            case S_IFWHT:
                out += TYPE_WHITEOUT;
                break;
            default:
                out += TYPE_UNKNOWN;
        }

        out += ((permissionMode & S_IRUSR) != 0) ? 'r' : '-';
        out += ((permissionMode & S_IWUSR) != 0) ? 'w' : '-';

        // Upper-case 'S' means setuid without execute and lower-case 's' means both, the ls
        // convention that parsePermissions and parseSpecialPermissions read back.
        switch (permissionMode & (S_IXUSR | S_ISUID)) {
            case 0:
                out += '-';
                break;
            case S_IXUSR:
                out += 'x';
                break;
            case S_ISUID:
                out += 'S';
                break;
            case S_IXUSR | S_ISUID:
                out += 's';
                break;
            default:
        }
        out += ((permissionMode & S_IRGRP) != 0) ? 'r' : '-';
        out += ((permissionMode & S_IWGRP) != 0) ? 'w' : '-';

        switch (permissionMode & (S_IXGRP | S_ISGID)) {
            case 0:
                out += '-';
                break;
            case S_IXGRP:
                out += 'x';
                break;
            case S_ISGID:
                out += 'S';
                break;
            case S_ISGID | S_IXGRP:
                out += 's';
                break;
            default:
        }

        out += ((permissionMode & S_IROTH) != 0) ? 'r' : '-';
        out += ((permissionMode & S_IWOTH) != 0) ? 'w' : '-';

        // The other triplet uses 't' and 'T' for the sticky bit; for example mode 01777 ends in
        // "rwt" and 01776 in "rwT".
        switch (permissionMode & (S_IXOTH | S_ISVTX)) {
            case 0:
                out += '-';
                break;
            case S_IXOTH:
                out += 'x';
                break;
            case S_ISVTX:
                out += 'T';
                break;
            case S_ISVTX | S_IXOTH:
                out += 't';
                break;
            default:
        }

        return out;
    }

    /**
     * Converts the octal permission mode to permissions string format.
     *
     * @param octalPermissions a valid octal permission string. ie. "777"
     * @return the file permissions string in format "rw[-xs]rw[-xs]rw[-xt]"
     */
    public static String toPermissionString(@NonNull String octalPermissions) {
        String out = "";

        // Three or four octal digits only; the result has nine characters and no type character.
        if (!octalPermissions.matches("^[0-7]{3,4}$")) {
            throw new IllegalArgumentException("Invalid permission mode: '" + octalPermissions + "'");
        }

        char[] mask = octalPermissions.toCharArray();
        String special = "---";

        // A leading fourth digit carries setuid, setgid and sticky; it is turned into a
        // per-triplet mask and the remaining three digits are read as usual.
        if (mask.length == 4) { //we have a special mask
            special = parseSpecialFromChar(mask[0]);
            mask = octalPermissions.substring(1).toCharArray();
        }

        // Each digit's execute slot takes the special character for its triplet: lower case when
        // execute is set and upper case when it is not.
        for (int mode = 0; mode < 3; mode++) {
            char s = special.charAt(mode);
            switch (mask[mode]) {
                case '0':
                    // With "1640" the other triplet has digit 0 and special 't', so it becomes
                    // "--T"; all of "1640" gives "rw-r----T".
                    out += s == '-' ? "---" : "--" + Character.toUpperCase(s);
                    break;
                case '1':
                    out += s == '-' ? "--x" : "--" + s;
                    break;
                case '2':
                    out += s == '-' ? "-w-" : "-w" + Character.toUpperCase(s);
                    break;
                case '3':
                    out += s == '-' ? "-wx" : "-w" + s;
                    break;
                case '4':
                    out += s == '-' ? "r--" : "r-" + Character.toUpperCase(s);
                    break;
                case '5':
                    out += s == '-' ? "r-x" : "r-" + s;
                    break;
                case '6':
                    out += s == '-' ? "rw-" : "rw" + Character.toUpperCase(s);
                    break;
                case '7':
                    out += s == '-' ? "rwx" : "rw" + s;
                    break;
                default:
            }
        }

        return out;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getGidName() {
        // Both name lookups go through AndroidFilesystemConfig.getNameForUid, here with the gid as
        // argument.
        return AndroidFilesystemConfig.getNameForUid(gid);
    }

    public String getUidName() {
        return AndroidFilesystemConfig.getNameForUid(uid);
    }

    @Override
    public String toString() {
        // The octal mode string stands for the whole object, so "755" prints for a directory with
        // that mode.
        return mode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the Parcel constructor; the char type is written as
        // an int.
        dest.writeString(this.path);
        dest.writeString(this.permissions);
        dest.writeString(this.mode);
        dest.writeInt(this.type);
        dest.writeLong(this.inode);
        dest.writeInt(this.uid);
        dest.writeInt(this.gid);
    }

    private static final class MyIdHolder {
        /**
         * The holder is initialized on first access, which happens on the first getOwnershipFlag
         * call, so the process uid and package gids are read once and then cached.
         */
        static final int UID = android.os.Process.myUid();
        static final int[] GIDS;

        static {
            // This needs App.getContext() to be ready when the holder first loads; only
            // NameNotFoundException is caught.
            int[] gids = null;
            try {
                gids = App.getContext().getPackageManager().getPackageGids(App.getContext().getPackageName());
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // A null or missing gid list becomes an empty array, so getOwnershipFlag can loop over
            // it without a null check.
            GIDS = gids == null ? new int[0] : gids;
        }
    }
}
