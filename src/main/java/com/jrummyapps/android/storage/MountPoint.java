package com.jrummyapps.android.storage;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stores information parsed from a line in the /proc/mounts file
 */
public class MountPoint implements Parcelable {

    /**
     * Thrown when a mount point is not found.
     */
    public static class MountPointNotFoundException extends Exception {
        public MountPointNotFoundException(String detailMessage) {
            super(detailMessage);
        }

        public MountPointNotFoundException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    private static final String TAG = "MountPoint";

    /**
     * {@link Parcelable} Creator
     */
    public static final Parcelable.Creator<MountPoint> CREATOR = new Parcelable.Creator<MountPoint>() {
        public MountPoint createFromParcel(Parcel parcel) {
            return new MountPoint(parcel);
        }

        public MountPoint[] newArray(int size) {
            return new MountPoint[size];
        }
    };

    /**
     * Finds a mount point based on the given path.
     * Steps up the path until the closest enclosing mount point is found.
     */
    @WorkerThread
    public static MountPoint findMountPoint(@NonNull String targetMountPoint) throws MountPointNotFoundException {
        // Mounts are read once; the loop then walks up the path, for example /data/app/x,
        // /data/app, /data, /, returning the first exact mount-point match.
        List<MountPoint> mountPoints = getMountPoints();
        String path = new File(targetMountPoint).getAbsolutePath();

        while (true) {
            for (MountPoint mountPoint : mountPoints) {
                if (mountPoint.getMountPoint().equals(path)) {
                    return mountPoint;
                }

            }

            // Reaching "/" with no match ends the search instead of looping forever.
            if (path.equals("/")) {
                throw new MountPointNotFoundException("Could not find mount point for '" + path + "'");
            }

            path = new File(path).getParent();

            // getParent() gives null for a path with no parent, so it is mapped to the root.
            if (path == null) {
                path = "/";
            }

        }

    }

    /**
     * Same as {@link #findMountPoint(String)}
     * but returns <code>null</code> if the mount point is not found.
     */
    @WorkerThread
    public static MountPoint getMountPoint(@NonNull String targetMountPoint) {
        try {
            return findMountPoint(targetMountPoint);
        } catch (MountPointNotFoundException ignored) {
            return null;
        }
    }

    /**
     * @return List of {@link MountPoint}s parsed from /proc/mounts
     */
    @WorkerThread
    public static List<MountPoint> getMountPoints() {
        List<MountPoint> mountPoints = new ArrayList<>();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;

            while ((line = reader.readLine()) != null) {
                // Lines with fewer than six fields are dropped rather than failing the whole read.
                try {
                    mountPoints.add(new MountPoint(line));
                } catch (MountPointNotFoundException ignored) {
                }

            }

        } catch (IOException e) {
            // try with root
            CommandResult result = Shell.SU.run("cat /proc/mounts");

            // When the file can't be read directly it is read through a root shell; if that also
            // fails the list is empty, not an exception.
            if (result.isSuccessful()) {
                for (String line : result.stdout) {
                    try {
                        mountPoints.add(new MountPoint(line));
                    } catch (MountPointNotFoundException ignored) {
                    }
                }
            }

        } finally {
            IoUtils.closeQuietly(reader);
        }

        return mountPoints;
    }

    /**
     * Returns whether the mount point is read-only by default.
     *
     * @return <code>true</code> if the mount point is read-only by default or
     * <code>false</code> if it is read/write by default
     */
    public static boolean isReadOnlyByDefault(@NonNull MountPoint mountPoint) {
        // Anything under /system, or a rootfs mount outside /mnt/asec/, counts as read-only by
        // default.
        return mountPoint.getMountPoint().startsWith("/system")
                || (mountPoint.getDevice().equals("rootfs") && !mountPoint.getMountPoint().startsWith("/mnt/asec/"));
    }

    private final String device;
    private final String mountPoint;
    private final String fileSystem;
    private String fsckOrder;
    private String mountOptions;
    private String dump;

    /**
     * Field order must match writeToParcel exactly, or values come back in the wrong fields.
     */
    protected MountPoint(Parcel parcel) {
        device = parcel.readString();
        mountPoint = parcel.readString();
        fileSystem = parcel.readString();
        mountOptions = parcel.readString();
        dump = parcel.readString();
        fsckOrder = parcel.readString();
    }

    /**
     * Class constructor
     */
    private MountPoint(@NonNull String line) throws MountPointNotFoundException {
        try {
            // we split the line at whitespace
            // this is a very unsafe assumption and may not fallow the proper format
            // but it is the best we have for now
            String[] parts = line.split("\\s+");
            device = parts[0];
            mountPoint = parts[1];
            fileSystem = parts[2];
            mountOptions = parts[3];
            dump = parts[4];
            fsckOrder = parts[5];
        } catch (final Exception e) {
            throw new MountPointNotFoundException("Error parsing line from /proc/mounts", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return device name
     */
    public String getDevice() {
        return device;
    }

    /**
     * @return the dump flag
     */
    public String getDump() {
        return dump;
    }

    /**
     * @return the file system type
     */
    public String getFileSystem() {
        return fileSystem;
    }

    /**
     * @return the fsck order
     */
    public String getFsckOrder() {
        return fsckOrder;
    }

    /**
     * @return the first parameter of the mount options or if there is just
     * one parameter that parameter is returned
     */
    public String getMountOption() {
        // For "rw,nosuid" this returns "rw"; isReadOnly and isReadWrite compare only this first
        // option.
        return mountOptions.split(",")[0];
    }

    /**
     * @return the mount options
     */
    public String getMountOptions() {
        return mountOptions;
    }

    /**
     * @return the mount point
     */
    public String getMountPoint() {
        return mountPoint;
    }

    /**
     * @return true if the mount is read-only
     */
    public boolean isReadOnly() {
        return getMountOption().equals("ro");
    }

    /**
     * @return true if the mount is read-write
     */
    public boolean isReadWrite() {
        return getMountOption().equals("rw");
    }

    /**
     * Remounts a directory with the given mount option.
     * <br/><br/>
     * <b>Note:</b> Mounting a directory as read-write may not be possible,
     * such as if the directory is contained on a read-only file system.
     *
     * @param mountOption the mount option (either "rw" or "ro")
     * @return true on success or false on failure
     */
    @WorkerThread
    public boolean remount(@NonNull String mountOption) {
        // Each mount binary found is tried in turn with three argument layouts; the first command
        // that succeeds wins.
        for (String mount : RootTools.getTools("mount")) {
            String commandFormat[] = {
                    "%s -o remount,%s %s",
                    "%s -o remount,%s %s %s",
                    "%s -o %s,remount %s"
            };

            for (String format : commandFormat) {
                final String command;

                // Only the second layout takes the device as well as the mount point, so it needs
                // four arguments.
                if (format.contains("%s %s %s")) {
                    command = String.format(format, mount, mountOption, device, mountPoint);
                } else {
                    command = String.format(format, mount, mountOption, mountPoint);
                }

                if (Shell.SU.run(command).isSuccessful()) {
                    setMountOption(mountOption);
                    return true;
                }

            }

        }

        // When every command fails, this reports whether the mount already has the requested
        // option.
        return getMountOption().equalsIgnoreCase(mountOption);
    }

    /**
     * Set the mount option
     */
    public void setMountOption(String mountOption) {
        // Replaces only the first two characters, so it expects a two-letter option such as "rw"
        // or "ro": "ro" on "rw,nosuid" gives "ro,nosuid".
        this.mountOptions = mountOption.toLowerCase(Locale.ENGLISH) + this.mountOptions.substring(2);
    }

    @Override
    public String toString() {
        return device + " " + mountPoint + " " + fileSystem + " " + mountOptions + " " + dump + " " + fsckOrder;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(device);
        dest.writeString(mountPoint);
        dest.writeString(fileSystem);
        dest.writeString(mountOptions);
        dest.writeString(dump);
        dest.writeString(fsckOrder);
    }

}
