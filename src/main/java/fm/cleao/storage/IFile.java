/*
 * Defines the common base for files reached through different back ends, and getFile picks a
 * concrete subclass from a path's prefix. Identity rests on the absolute path: equals, hashCode,
 * toString and containsPath all compare or return it. Parcelling carries only the absolute path,
 * name, id, URI and account. The Parcel constructor reads these back in the same order that
 * writeToParcel writes them.
 */
package fm.cleao.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import fm.cleao.utils.StorageManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;

public abstract class IFile implements Parcelable, Serializable {

    /**
     * Public, static and not final, so a change made anywhere is seen by every caller.
     */
    public static int IMAGE_SIZE = 500;
    public static int THUMB_SIZE = 128;

    protected String mAbsolutePath = "";
    protected String name;
    protected String docId;
    /**
     * The Parcel constructor here does not read mime, md5, size, lastModified, exists or the link
     * fields, so an object built through it keeps their initial values.
     */
    protected String mime;
    protected String md5;
    protected String account;
    protected long lastModified = 0;
    protected long size = 0;
    protected boolean exists = true;
    protected Uri uri;

    protected String thumbnailUri;
    protected String imageUri;

    protected String webContentLink;
    protected String downloadUri;
    protected String parentId;

    public IFile () {}

    /**
     * Reads five strings in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    public IFile (Parcel in) {
        mAbsolutePath = in.readString();
        name = in.readString();
        docId = in.readString();
        // A null URI is written as a null string and read back as null.
        String uriString = in.readString();
        uri = uriString == null ? null : Uri.parse(uriString);
        account = in.readString();
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null name matches an entry whose getName()
     * is null. The comparison is case-sensitive, and an empty array returns false.
     */
    public static boolean containsName (IFile[] filesToCheck, String name) {
        for (IFile f : filesToCheck) {
            if (TextUtils.equals(f.getName(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An exact string comparison of absolute paths, the same test that equals uses.
     */
    public static boolean containsPath (IFile[] filesToCheck, IFile file) {
        for (IFile f : filesToCheck) {
            if (f.getAbsolutePath().equals(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    public static IFile getFile (String path) {
        try {
            if (path != null && path.startsWith("drive")) {
                return new DriveFile(path);
            } else if (path != null && path.startsWith("dropbox")) {
                return new DropboxFile(path);
            } else if (path != null && path.startsWith("amazon")) {
                return new AmazonFile(path);
            } else if (path != null && path.startsWith("onedrive")) {
                return new OneDriveFile(path);
            } else if (path != null && path.startsWith("boxdrive")) {
                return new BoxFile(path);
            } else if (path != null && path.startsWith("facebook")) {
                return new FacebookFile(path);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    path != null && (path.startsWith("usb") || path.startsWith("content"))) {
                return new ContentFile(path);
            } else if (path != null) {
                if (path.startsWith("file")) {
                    return new LocalFile(Uri.parse(path).getPath());
                } else if (path.contains(AudioFile.AUDIO)) {
                    // A plain path, taken as it is: "#" or "?" in a folder name is no URI part.
                    return new AudioFile(path);
                } else {
                    return new LocalFile(path);
                }
            }
        } catch (MalformedURLException e) {
            return null;
        }
        return null;
    }

    public abstract boolean canExecute ();

    public abstract boolean canRead ();

    public abstract boolean canShareLink ();

    public abstract boolean canWrite ();

    public abstract boolean delete (Context context);

    @Override
    public int describeContents () {
        return 0;
    }

    public abstract long dirLength (Context context, SizeCalculatorListener listener);

    @Override
    public boolean equals (Object obj) {
        // Another IFile with the same absolute path is equal, matching hashCode.
        return obj instanceof IFile && getAbsolutePath().equals(((IFile) obj).getAbsolutePath());
    }

    public abstract boolean exists ();

    public abstract String getAbsolutePath ();

    public abstract String getAccount ();

    public abstract int getBookmarkIcon (boolean light);

    public abstract IFile getCache (Context context);

    public abstract IFile getCacheFolder (Context context);

    public abstract int getChildrenCount (boolean showHidden);

    public abstract String getExtension ();

    public abstract String getFileExtension ();

    public abstract IFile[] getFiles (Context context);

    public abstract IFile[] getFiles (Context context, FilenameFilter fileNameFilter);

    public abstract String getHost ();

    /**
     * Returns the docId field as stored; subclasses supply the value by setting that field.
     */
    public String getId () {
        return docId;
    }

    public abstract String getImageUri (int width, int height);

    public abstract InputStream getInputStream (Context context);

    public abstract String getMD5 ();

    public abstract String getMime ();

    public abstract String getName ();

    public abstract String getName (IFile file);

    public abstract String getParent (Context context);

    public abstract String getPublicLink (Context context);

    public abstract String getSpaceLeft (Context context, boolean shortSuffixes);

    /**
     * A remote file reports getHost(). A local file returns the first secondary storage path that
     * prefixes its absolute path, such as "/mnt/sd1" for "/mnt/sd1/Music/a.mp3". It returns
     * File.separator when nothing matches, when the context is null or when the lookup throws.
     */
    public String getStorageBasePath (Context context) {
        if (!isLocal()) {
            return getHost();
        }
        if (context != null) {
            try {
                StorageManager sm = StorageManager.getInstance();
                for (String volume : sm.getSecondaryStoragePaths(context)) {
                    if (getAbsolutePath().startsWith(volume)) {
                        return volume;
                    }
                }
            } catch (Exception ignored) {}
        }
        return File.separator;
    }

    public abstract String getStorageName (Context context);

    public abstract String getThumbnailUri ();

    public abstract Uri getUri ();

    @Override
    public int hashCode () {
        return getAbsolutePath().hashCode();
    }

    public abstract boolean isCached (Context context);

    public abstract boolean isDescendant (Context context, IFile parent);

    public abstract boolean isDirectory ();

    public abstract boolean isFile ();

    public abstract boolean isHidden ();

    public abstract boolean isLocal ();

    public abstract boolean isReadOnlyStorage ();

    public abstract boolean isRoot ();

    public abstract boolean isSameAccount (IFile file);

    public abstract long lastModified ();

    public abstract long length ();

    public abstract IFile mkdir (String name, Context context);

    public abstract boolean renameTo (Context context, String newName);

    public abstract IFile[] search (Context context, String query, FilenameFilter filter, SearchProgressListener listener);

    @Override
    public String toString () {
        return getAbsolutePath();
    }

    public abstract void update (Context context) throws Exception;

    public abstract IFile uploadFile (Context context, InputStream is, IFile destFolder, String fileName, FileUploadProgressListener progressListener);

    /**
     * Writes through the getters rather than the fields, so subclass overrides decide the values
     * written.
     */
    @Override
    public void writeToParcel (Parcel out, int flags) {
        out.writeString(getAbsolutePath());
        out.writeString(getName());
        out.writeString(getId());
        if (getUri() != null) {
            out.writeString(getUri().toString());
        } else {
            out.writeString(null);
        }
        out.writeString(getAccount());
    }

}
