/*
 * Static helpers that resolve paths from environment variables and PATH, compute StatFs sizes, and
 * classify files against the devices listed by StorageLocator. Each classification method first
 * resolves links with readlink, takes the absolute path, then scans the locator's devices in order
 * and returns on the first match. getStorageLabel combines those checks in a fixed priority to
 * choose a display name.
 */
package com.jrummyapps.android.storage;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Extending Environment lets the MEDIA_* state constants and getExternalStorageState be used
 * without qualification.
 */
public class Storage extends Environment {

    public static final String DIRECTORY_ANDROID = "Android";
    public static final String DIRECTORY_DATA = "data";
    public static final String DIRECTORY_ALBUMS = "Albums";
    public static final String DIRECTORY_PLAYLISTS = "Playlists";
    public static final String DIRECTORY_DOCUMENTS = "Documents";

    /**
     * Built once when the class loads, from the PATH variable or the fallback if it is unset; the
     * order of entries is the search order in getFileInPath.
     */
    public static final String[] PATH = getenv("PATH", "/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin:/vendor/bin").split(":");

    /**
     * Utility class
     */
    private Storage() {
        // Throwing here means even a constructor invoked through reflection yields no instance.
        throw new AssertionError("no instances");
    }

    @Deprecated
    public static File getEmulatedStorage() {
        // Passes no backups, so this returns null when the variable is unset or none of its paths
        // exist.
        return getFileFromEnvVar("EMULATED_STORAGE_SOURCE");
    }

    /**
     * Get the file from the environment variables that actually exists
     */
    @Nullable
    private static File getFileFromEnvVar(String envVar, String... backups) {
        // Returns the first existing path among the variable's colon-separated entries, then the
        // first existing backup, else null; for example, with the variable set to /a:/b where only
        // /b exists, the result is /b.
        String envValue = System.getenv(envVar);

        if (!TextUtils.isEmpty(envValue)) {
            // There might be multiple paths
            if (envValue.contains(":")) {

                for (String folderValue : envValue.split(":")) {
                    File folder = new File(folderValue);

                    if (folder.exists()) {
                        return folder;
                    }

                }

                // There might be a single path
            } else {
                File file = new File(envValue);

                if (file.exists()) {
                    return file;
                }

            }

        }

        // Finally check and return a backup path
        if (backups != null && backups.length > 0) {
            // Backups are checked only after every path from the variable is missing, in the order
            // given.
            for (String backup : backups) {
                File file = new File(backup);

                if (file.exists()) {
                    return file;
                }

            }

        }

        return null;
    }

    @Nullable
    public static File getFileInPath(@NonNull String file) {
        // Returns the first match in PATH order, so a name present in both /system/bin and
        // /system/xbin resolves to /system/bin.
        for (String path : PATH) {
            File theFile = new File(path, file);

            if (theFile.exists()) {
                return theFile;
            }

        }

        return null;
    }

    public static long getFreeSpace(@NonNull StatFs statFs) {
        long freeBlocks;
        long blockSize;

        // The long getters exist from API 18 on; on older releases the int results widen to long
        // on assignment, so the product below is computed in long arithmetic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            freeBlocks = statFs.getAvailableBlocksLong();
            blockSize = statFs.getBlockSizeLong();
        } else {
            freeBlocks = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
        }

        // Available bytes are blocks times block size, for example 2000 blocks of 4096 bytes give
        // 8192000.
        return freeBlocks * blockSize;
    }

    /**
     * Get the legacy external storage directory from the {@code EXTERNAL_STORAGE}
     * environment variable, falling back to /sdcard if it exists.
     */
    @SuppressLint("SdCardPath")
    public static File getLegacyStorage() {
        // May return null when EXTERNAL_STORAGE yields no existing path and /sdcard does not exist
        // either.
        return getFileFromEnvVar("EXTERNAL_STORAGE", "/sdcard");
    }

    /**
     * Get the {@link StorageDevice} for the given path.
     *
     * @param path the path to locate the {@link StorageDevice} for.
     * @return The {@link StorageDevice} for the given path or <code>null</code> if not found.
     */
    @Nullable
    public static StorageDevice getStorageDevice(String path) {
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice item : locator.getStorageDevices()) {
            // Appending a slash keeps /storage/sdcard1 from matching /storage/sdcard10/file, while
            // the exact path still matches. The path must not be null.
            if (path.equals(item.getPath()) || path.startsWith(item.getPath() + "/")) {
                return item;
            }

        }

        return null;
    }

    /**
     * Get the friendly volume name of the drive.
     *
     * @param file the file to check
     * @return the friendly name
     */
    public static String getStorageLabel(@NonNull File file) {
        String defaultName;
        String resourceName = null;

        // Checks run in priority order: primary first, then removable, then USB, so a path
        // matching several devices gets the earliest label.
        if (isPrimaryStorage(file) || isOnPrimaryStorage(file)) {
            defaultName = "Internal Storage";
            resourceName = "storage_internal";

        } else if (isRemovableStorage(file) || isOnRemovableStorage(file)) {
            defaultName = "SD card";
            resourceName = "storage_sd_card";

        } else if (isUsbDrive(file) || isOnUsbDrive(file)) {
            defaultName = "USB drive";
            resourceName = "storage_usb_drive";

        } else {
            defaultName = "Local Storage";
        }

        // Localized system strings are looked up only for non-English locales; the Local Storage
        // case has no resource name and always stays in English.
        if (resourceName != null && !Locale.getDefault().getLanguage().startsWith("en")) {
            int id = Resources.getSystem().getIdentifier(resourceName, "string", "android");

            // getIdentifier returns 0 when the system has no such string, and then the English
            // default is used.
            if (id != 0)
                return Resources.getSystem().getString(id);
        }

        return defaultName;
    }

    public static long getTotalSpace(@NonNull StatFs statFs) {
        long totalBlocks;
        long blockSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalBlocks = statFs.getBlockCountLong();
            blockSize = statFs.getBlockSizeLong();
        } else {
            totalBlocks = statFs.getBlockCount();
            blockSize = statFs.getBlockSize();
        }

        // Same block arithmetic as getFreeSpace, but over all blocks rather than available ones.
        return totalBlocks * blockSize;
    }

    private static String getenv(@NonNull String name, @NonNull String fallback) {
        String variable = System.getenv(name);

        // Only an unset variable falls back; a variable that is set is returned unchanged.
        if (variable == null) {
            return fallback;
        }

        return variable;
    }

    public static boolean isOnPrimaryStorage(@NonNull File inputFile) {
        File file = readlink(inputFile);
        String filePath = file.getAbsolutePath();
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice storageDevice : locator.getStorageDevices()) {
            // The separator suffix requires the file to lie strictly inside the device, so the
            // device root itself returns false here; isPrimaryStorage covers that case.
            if (storageDevice.getType() == StorageDevice.Type.PRIMARY && filePath.startsWith(storageDevice.getPath() + File.separator)) {
                return true;
            }

        }

        return false;
    }

    public static boolean isOnRemovableStorage(@NonNull File inputFile) {
        File file = readlink(inputFile);
        String filePath = file.getAbsolutePath();
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice storageDevice : locator.getStorageDevices()) {
            // Both REMOVABLE and USB devices count, but only while their state is MEDIA_MOUNTED;
            // getState must not return null for these types.
            if ((storageDevice.getType() == StorageDevice.Type.REMOVABLE || storageDevice.getType() == StorageDevice.Type.USB)
                    && storageDevice.getState().equals(MEDIA_MOUNTED)
                    && filePath.startsWith(storageDevice.getPath() + File.separator)) {
                return true;
            }

        }

        return false;
    }

    public static boolean isOnUsbDrive(@NonNull File inputFile) {
        File file = readlink(inputFile);
        String filePath = file.getAbsolutePath();
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice storageDevice : locator.getStorageDevices()) {
            // Narrower than isOnRemovableStorage: only mounted USB devices qualify.
            if (storageDevice.getType() == StorageDevice.Type.USB
                    && storageDevice.getState().equals(MEDIA_MOUNTED)
                    && filePath.startsWith(storageDevice.getPath() + File.separator)) {
                return true;
            }

        }

        return false;
    }

    public static boolean isPrimaryStorage(@NonNull File inputFile) {
        File file = readlink(inputFile);
        String filePath = file.getAbsolutePath();
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice storageDevice : locator.getStorageDevices()) {
            // Exact equality, so only the device root matches, and unlike the isOn checks the
            // device state is not considered.
            if (storageDevice.getType() == StorageDevice.Type.PRIMARY && storageDevice.getPath().equals(filePath)) {
                return true;
            }

        }

        return false;
    }

    public static boolean isRemovableStorage(@NonNull File inputFile) {
        File file = readlink(inputFile);
        String filePath = file.getAbsolutePath();
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice storageDevice : locator.getStorageDevices()) {
            // Matches only the root of a REMOVABLE device, whatever its state.
            if (storageDevice.getType() == StorageDevice.Type.REMOVABLE && storageDevice.getPath().equals(filePath)) {
                return true;
            }

        }

        return false;

    }

    /**
     * @return <code>true</code> if any external removable storage device is available
     */
    public static boolean isRemovableStorageAvailable() {
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice storageDevice : locator.getStorageDevices()) {

            // Looks only at the type, so an unmounted removable device still counts as available.
            if (storageDevice.getType() == StorageDevice.Type.REMOVABLE) {
                return true;
            }

        }

        return false;
    }

    /**
     * Same as {@link #isSDCardWritable()} but will return true if
     * the SD card is mounted as Read-Only.
     *
     * @return <code>true</code> if the SD card is available
     */
    public static boolean isSDCardAvailable() {
        // Both mounted states count as available; every other state, including unlisted ones,
        // falls to false.
        switch (getExternalStorageState()) {
            case MEDIA_MOUNTED:
            case MEDIA_MOUNTED_READ_ONLY:
                return true;

            case MEDIA_REMOVED:
            case MEDIA_BAD_REMOVAL:
            case MEDIA_CHECKING:
            case MEDIA_NOFS:
            case MEDIA_SHARED:
            case MEDIA_UNMOUNTABLE:
            case MEDIA_UNMOUNTED:
            default:
                return false;
        }
    }

    /**
     * @return <code>true</code> if the SD card is writable
     */
    public static boolean isSDCardWritable() {
        return getExternalStorageState().equals(MEDIA_MOUNTED);
    }

    public static boolean isSystemFile(@NonNull File inputFile) {
        File file = readlink(inputFile);
        String filePath = file.getAbsolutePath();
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice storageDevice : locator.getStorageDevices()) {
            // Only these four user-facing types can exclude a file; ROOT devices and any other
            // type never do.
            switch (storageDevice.getType()) {
                case REMOVABLE:
                case PRIMARY:
                case REMOTE:
                case USB:
                    // A plain prefix test with no separator, so the device root itself and any
                    // path sharing its leading characters are treated as not system.
                    if (filePath.startsWith(storageDevice.getPath())) {
                        return false;
                    }

                default:
            }

        }

        // Reached when no user-facing device prefixes the path, including when the locator lists
        // no devices.
        return true;
    }

    public static boolean isUsbDrive(@NonNull File inputFile) {
        File file = readlink(inputFile);
        String filePath = file.getAbsolutePath();
        StorageLocator locator = StorageLocator.getInstance();

        for (StorageDevice storageDevice : locator.getStorageDevices()) {
            // Matches only the root of a USB device, and its state is not checked.
            if (storageDevice.getType() == StorageDevice.Type.USB && storageDevice.getPath().equals(filePath)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Resolves the file to its canonical form and repeats until the result stops changing, so the
     * returned absolute path has no links left to follow.
     */
    public static File readlink(@NonNull File file) {
        File f;

        try {
            f = file.getCanonicalFile();
        } catch (IOException ignored) {
            // When canonicalization fails, the input is kept; its path then equals itself and
            // recursion stops.
            f = file;
        }

        // Matching absolute paths mean nothing was resolved this round, which ends the recursion.
        if (f.getAbsolutePath().equals(file.getAbsolutePath())) {
            return f;
        }

        return readlink(f);
    }
}
