/*
 * Wraps a local java.io.File as an IFile for an audio browser. A folder's entries come from
 * update, which fills the url path list from one of two sources: the folder's own subfolders and
 * .mp3 files, or, for the folder named "0", the media store's audio folders. getFiles then turns
 * that list into AudioFile objects and drops folders that have nothing to count. Paths given to
 * the string constructor may carry the "/allAudioFolder" marker, which is stripped before the File
 * is built. Deleting, creating folders, renaming and opening output streams first use plain file
 * APIs, and on Lollipop and later fall back to the Storage Access Framework through
 * getDocumentFile.
 */
package fm.cleao.storage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.utils.StorageManager;
import fm.cleao.utils.Tools;
import fm.cleao.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Local file entry for the audio browser. A directory lists only subfolders and audio files, and
 * the folder named "0" lists the media store's audio folders instead of its own contents.
 */
public class AudioFile extends IFile {


    /**
     * Marker segment that getFiles appends to each child path. The string constructor removes "/"
     * + AUDIO again, so the marker never reaches the File itself.
     */
    public static String AUDIO = "allAudioFolder";
    private static final long serialVersionUID = -268056859292758187L;
    /**
     * Parcelable factory: each parcel is read back through the AudioFile(Parcel) constructor, and
     * arrays are typed as IFile so they fit the shared interface.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {

        @Override
        public IFile createFromParcel(Parcel source) {
            return new AudioFile(source);
        }

        @Override
        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };

    /**
     * Backing file for nearly every query and operation in this class; each constructor sets it
     * exactly once.
     */
    File mFile;
    /**
     * Absolute child paths, filled by update and read by getFiles. It stays null until update has
     * run, so update must be called before getFiles.
     */
    private List<String> url;
    /**
     * Cached result of getChildrenCount, where -1 means either not yet computed or nothing counted
     * so far.
     */
    private int childrenCount = -1;
    public AudioFile(Parcel source) {
        super(source);

        // mFile is rebuilt from the inherited mAbsolutePath after super(source) has read the
        // parcel.
        mFile = new File(mAbsolutePath);

    }

    public AudioFile(String absolutePath) {
        // Removes every "/allAudioFolder" occurrence before the File is built, e.g.
        // "/storage/emulated/0/Music/allAudioFolder" becomes "/storage/emulated/0/Music".
        absolutePath = absolutePath.replace("/" + AUDIO, "");
        mFile = new File(absolutePath);
    }

    @Override
    public boolean canExecute() {
        return mFile.canExecute();
    }

    @Override
    public boolean canRead() {
        return mFile.canRead();
    }

    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public boolean canWrite() {
        return mFile.canWrite();
    }

    @Override
    public boolean delete(Context context) {
        // A file is first deleted with File.delete, and on Lollipop and later it falls back to its
        // SAF document. A folder is removed recursively by FileUtils.deleteDirectory, and only an
        // IOException from that leads to the SAF fallback. The method returns false when both ways
        // fail, or when the plain way fails below Lollipop.
        if (isFile()) {
            if (mFile.delete())
                return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    DocumentFile file = getDocumentFile(context);
                    return file.delete();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        } else {
            try {
                FileUtils.deleteDirectory(mFile);
                return true;
            } catch (IOException e) {
                // fall back to deleting with SAF
                e.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        DocumentFile file = getDocumentFile(context);
                        return file.delete();
                    } catch (Exception e1) {
                        e1.printStackTrace();

                    }
                }
            }

        }
        return false;
    }

    @Override
    public long dirLength(Context context, SizeCalculatorListener listener) {
        // The filesystem root "/" reports 0, and so do plain files, a null mFile and any
        // exception.
        if (isRoot()) return 0;

        try {
            if (mFile != null && isDirectory()) {

                File sdCard = Environment.getExternalStorageDirectory();
                long size;
                // The primary external storage directory (matched by File equality) and any
                // secondary storage path (matched by exact absolute-path string) are measured with
                // Tools.getBytesUsed. Every other folder is walked recursively by
                // FileUtils.sizeOfDirectory.
                if (mFile.equals(sdCard))
                    size = Tools.getBytesUsed(sdCard);
                else if (StorageManager.getInstance().getSecondaryStoragePaths(context).contains(mFile.getAbsolutePath()))
                    size = Tools.getBytesUsed(mFile);
                else
                    size = FileUtils.sizeOfDirectory(mFile);

                return size;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }


    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }

    @Override
    public String getAccount() {
        return "";
    }

    @Override
    public int getBookmarkIcon(boolean isShowLightTheme) {
        return (isShowLightTheme) ? R.drawable.ic_action_folder : R.drawable.ic_action_folder_dark;
    }

    @Override
    public IFile getCache(Context context) {
        return this;
    }

    @Override
    public IFile getCacheFolder(Context context) {
        return getFile(getParent(context));
    }

    @Override
    public int getChildrenCount(boolean showHidden) {

        // With showHidden true, every entry is counted, hidden ones included. Otherwise only
        // visible subfolders and .mp3 files with an audio MIME type count. For example, two
        // folders, song.mp3 and notes.txt give 3.
        if (!isDirectory()) return 0;

        // Only the first call does any work, so the showHidden flag of a later call has no effect.
        if (childrenCount >= 0) return childrenCount;

        try {
            if (showHidden) {
                childrenCount = mFile.listFiles().length;
            } else {
                // The cast picks the FilenameFilter overload of listFiles, because
                // HiddenFileFilter implements both FileFilter and FilenameFilter. VISIBLE accepts
                // only entries that are not hidden.
                File[] list = mFile.listFiles((FilenameFilter) HiddenFileFilter.VISIBLE);
                for (int i = 0; i < list.length; i++) {

                    File f = list[i];
                    if (f.isDirectory()) {
                        // Lifts the -1 sentinel to 0 before the first increment. If nothing
                        // matches, the field stays -1, so a later call recomputes, and this call
                        // returns max(0, -1) = 0.
                        if (childrenCount == -1) childrenCount = 0;
                        childrenCount++;
                    } else {
                        String mime = Utils.getMimeType(f.getName());
                        // Both tests must pass, so a name such as "track.flac" is not counted even
                        // when its MIME type starts with "audio".
                        boolean isAudio = mime != null && mime.startsWith("audio") && isAudioFile(f);
                        if (isAudio) {
                            if (childrenCount == -1) childrenCount = 0;
                            childrenCount++;
                        }
                    }
                }
            }

        } catch (NullPointerException e) {
            // listing not possible, e.g. no permission
        }

        return Math.max(0, childrenCount);
    }


    // used to make a deletion / write operation with Storage Access Framework
    public DocumentFile getDocumentFile(Context context) throws Exception {
        // Resolves this path to a DocumentFile under the SAF tree granted for its storage volume.
        // Any failure is thrown, and every caller here catches it.
        String storageBasePath = getStorageBasePath(context);
        String treeBaseUriString = FileTools.getTreeUri(storageBasePath, context);
        DocumentFile treeBaseDf;

        if (TextUtils.equals(storageBasePath, getAbsolutePath())) {
            // this is the path the user granted the folder for
            treeBaseDf = DocumentFile.fromTreeUri(context, Uri.parse(treeBaseUriString));

        } else {
            // Worked example: base "/storage/sd" and path "/storage/sd/Music/a.mp3" give
            // "Music/a.mp3". storeId is the tree document id up to its first ":". The result is
            // treeUri + "/document/" + storeId + ":" + "Music%2Fa.mp3", because File.pathSeparator
            // is ":" on Android and Uri.encode escapes "/".
            String path = this.getAbsolutePath().substring(storageBasePath.length() + 1);
            String documentId = DocumentsContract.getTreeDocumentId(Uri.parse(treeBaseUriString));
            String storeId = documentId.split(":")[0];

            String firstPart = treeBaseUriString + "/document/" + storeId;
            String totalUriString = firstPart + File.pathSeparator + Uri.encode(path);

            // Builds the support library's TreeDocumentFile straight from the assembled URI, with
            // a null parent. setAccessible lets the constructor be called whatever its visibility.
            Class<?> clazz = Class.forName("android.support.v4.provider.TreeDocumentFile");
            Constructor<?> con = clazz.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            con.setAccessible(true);
            treeBaseDf = (DocumentFile) con.newInstance(null, context, Uri.parse(totalUriString));
        }

        return treeBaseDf;
    }

    @Override
    public String getExtension() {

        // A directory gives null here but "" from getFileExtension. For a file, the extension
        // comes without the dot, e.g. "mp3" for "song.mp3".
        if (isDirectory()) return null;
        return FilenameUtils.getExtension(getName());

    }

    @Override
    public String getFileExtension() {
        if (isDirectory()) return "";
        return FilenameUtils.getExtension(getName());
    }

    @Override
    public IFile[] getFiles(Context context) {
        return getFiles(context, null);
    }

    @Override
    public IFile[] getFiles(Context context, FilenameFilter filenameFilter) {
        // Builds entries from the url list in update's order. A file is always kept. A folder is
        // kept only when getChildrenCount(false) > 0, which lists that folder on disk. A
        // non-directory returns null.
        if (isDirectory()) {
            List<IFile> result_files = new ArrayList<>();

            int i;

            for (i = 0; i < url.size(); i++) {
                File x = new File(url.get(i));
                // The marker is appended here and stripped again by the constructor, so each entry
                // wraps the plain path x.
                String markedPath = x.getAbsolutePath() + "/" + AUDIO;
                IFile file = new AudioFile(markedPath);
                if (x.isFile()) {
                    result_files.add(file);
                } else if (file.getChildrenCount(false) > 0) {
                    result_files.add(file);
                }
            }

            IFile[] list = new IFile[result_files.size()];
            for (i = 0; i < result_files.size(); i++) {
                list[i] = result_files.get(i);
            }

            return list;
        } else {
            return null;
        }
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getImageUri(int targetWidth, int targetHeight) {
        return getAbsolutePath();
    }

    @Override
    public InputStream getInputStream(Context context) {
        try {
            // Returns null when the file is missing or cannot be opened for reading.
            return new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getMD5() {
        return null;
    }

    @Override
    public String getMime() {
        return Tools.getMime(this);
    }

    @Override
    public String getName() {
        // The media store root "0" is shown as the audio bookmark label on every call. Any other
        // name is replaced by the real file name on every call, overriding setName.
        if("0".equals(mFile.getName())) {
            // CleanApp.context is used because no Context is passed in here.
            name = CleanApp.context.getResources().getString(R.string.bookmark_audios);
        } else {
            name = mFile.getName();
        }
        return name;
    }

    public void setName(String nameFile) {
        if (!TextUtils.isEmpty(nameFile)) {
            this.name = nameFile;
        }

    }

    @Override
    public String getName(IFile file) {
        // The argument is ignored, and this entry's own name is returned.
        return getName();
    }

    @Override
    public String getParent(Context context) {
        // Null when the path has no parent component.
        return mFile.getParent();
    }

    @Override
    public String getPublicLink(Context context) {
        return null;
    }

    @Override
    public String getSpaceLeft(Context context, boolean total) {
        return null;
    }

    @Override
    public String getStorageName(Context context) {
        return context.getString(R.string.storage_local);
    }

    @Override
    public String getThumbnailUri() {
        return getAbsolutePath();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(mFile);
    }

    @Override
    public boolean isCached(Context context) {
        // A local entry counts as cached whenever it exists on disk.
        return exists();
    }

    @Override
    public boolean isDescendant(Context context, IFile descendant) {
        // Only local files can match (a path copied in the audio browser comes back as a
        // LocalFile), and files never have descendants.
        if (!(descendant instanceof AudioFile || descendant instanceof LocalFile))
            return false;

        if (isFile() || descendant == null)
            return false;

        try {

            // Walks upward from this folder's canonical path and returns true when the given path
            // equals this folder or any of its parents. For this = "/a/b/c", the given "/a"
            // matches after two steps, while "/a/b/c/d" never matches. The given path is compared
            // uncanonicalized, and an IOException gives false.
            File descendantFile = new File(descendant.getAbsolutePath());
            File me = mFile.getCanonicalFile();
            while (me != null) {
                if (descendantFile.equals(me))
                    return true;
                me = me.getParentFile();
            }

        } catch (Exception e) {

        }
        return false;

    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isFile() {
        return mFile.isFile();
    }

    @Override
    public boolean isHidden() {
        return mFile.isHidden();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isReadOnlyStorage() {
        return false;
    }

    @Override
    public boolean isRoot() {
        // Only the filesystem root "/" counts as root.
        if (File.separator.equals(getAbsolutePath()))
            return true;
        else {
            return false;
        }
    }

    @Override
    public boolean isSameAccount(IFile anotherFileWithSameSchema) {
        try {
            // Any two AudioFile instances share an account, and any other IFile type does not.
            if (!(anotherFileWithSameSchema instanceof AudioFile))
                return false;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public long lastModified() {
        return mFile.lastModified();
    }

    @Override
    public long length() {
        return mFile.length();
    }

    @Override
    public IFile mkdir(String name, Context context) {

        // Returns null when this entry is not a folder or the named entry already exists.
        if (!isDirectory())
            return null;

        File newDir = new File(getAbsolutePath() + File.separator + name);
        if (newDir.exists())
            return null;

        if (newDir.mkdir())
            return getFile(newDir.getAbsolutePath());

        // The SAF fallback creates the folder under this folder's document. Success is then
        // confirmed by re-testing newDir on disk rather than by the returned DocumentFile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getDocumentFile(context).createDirectory(name);
                if (newDir != null && newDir.exists())
                    return getFile(newDir.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    public OutputStream openOutputStream(Context context) throws Exception {
        // Folders are rejected. FileOutputStream creates the file or truncates an existing one.
        // The caller owns the returned stream and must close it.
        if (isDirectory())
            throw new IOException("This is not a file");
        else {
            try {
                return new FileOutputStream(getAbsolutePath());
            } catch (Exception e) {
                // maybe we don't have write permission, try with SAF
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // On Lollipop and later, the parent folder's document creates a new document
                    // with this file's MIME type and name, and the content resolver opens its
                    // stream. If the parent is not a folder, or below Lollipop, the method ends in
                    // the IOException below.
                    AudioFile folder = new AudioFile(getParent(context));
                    if (folder.isDirectory()) {
                        DocumentFile startFrom = folder.getDocumentFile(context);
                        DocumentFile file = startFrom.createFile(Tools.getMime(this), getName());

                        return context.getContentResolver().openOutputStream(file.getUri());
                    }

                }
            }
        }
        throw new IOException("Cannot open OutputStream");
    }

    @Override
    public boolean renameTo(Context context, String name) {
        // The new name is taken relative to the current parent folder.
        String parent = FilenameUtils.getFullPathNoEndSeparator(getAbsolutePath());
        File file = new File(parent + File.separator + name);

        // Renaming "a.mp3" to "a.mp3" gives the same path, so the method returns false without
        // touching the disk. It also returns false when the target already exists.
        if (FilenameUtils.equalsNormalizedOnSystem(getAbsolutePath(), file.getAbsolutePath()))
            return false;

        if (file.exists())
            return false;

        // a change of case only (e.g. "readme.txt" -> "Readme.txt") is rejected
        if (file.getName().toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US)))
            return false;

        // first try simply renaming
        if (mFile.renameTo(file)) {

            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The SAF rename uses only the new name, applied to this entry's document.
                return getDocumentFile(context).renameTo(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return false;

    }

    @Override
    public IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener listener) {

        List<IFile> results = new ArrayList<>();

        if (isDirectory()) {

            // Matches names case-insensitively, either exactly or as containing the query. For
            // example, "song" matches "MySong.mp3" and a folder "Songs".
            IOFileFilter nameFilter = new WildcardFileFilter(new String[]{query, "*" + query + "*"}, IOCase.INSENSITIVE);
            Stack<File> stack = new Stack<>();

            //set up; a start folder that cannot be listed gives no results
            File[] children = mFile.listFiles();
            if (children != null)
                stack.addAll(Arrays.asList(children));
            //start search
            while (!stack.isEmpty() && (listener == null || !listener.isSearchCanceled())) {
                File file = stack.pop();
                if (file != null && nameFilter.accept(file))
                    results.add(getFile(file.getAbsolutePath()));

                if (file != null && file.isDirectory()) {
                    try {
                        // An unreadable folder lists as null, so Arrays.asList throws, the
                        // exception is caught, and that subtree is skipped.
                        stack.addAll(Arrays.asList(file.listFiles()));
                    } catch (Exception e) {
                        // no permission probably
                    }
                }
            }
        }

        return results.toArray(new IFile[0]);
    }

    @Override
    public void update(Context context) throws Exception {
        // The folder named "0" (the primary storage root, /storage/emulated/0) is treated as the
        // media store root and lists audio folders from the media store.
        if("0".equals(mFile.getName())) {
            url = new ArrayList<>();
            // Holding the monitor is required for wait, which otherwise throws
            // IllegalMonitorStateException. The thread pauses up to 3000 ms unless notified, then
            // url is replaced by the media store folders.
            synchronized (url) {
                url.wait(3000);
                // The cast requires the caller's Context to be an Activity here, since
                // getPathAudio queries through Activity.managedQuery; any other Context throws
                // ClassCastException.
                url = getPathAudio((Activity) context);
            }
        } else {
            url = new ArrayList<>();
            File[] list = mFile.listFiles();
            File f;
            // Keeps subfolders and .mp3 audio files only, matching what getChildrenCount counts. A
            // folder that cannot be listed keeps an empty list.
            for(int i = 0; list != null && i < list.length; i++) {

                f = list[i];
                if (f.isDirectory()) {
                    url.add(f.getAbsolutePath());
                } else {
                    String mime = Utils.getMimeType(f.getName());
                    boolean isAudio = mime != null && mime.startsWith("audio") && isAudioFile(f);
                    if(isAudio) {
                        url.add(f.getAbsolutePath());
                    }
                }
            }
        }
    }

    @Override
    public IFile uploadFile(Context context, InputStream stream, IFile origin, String filename, FileUploadProgressListener listener) {

        // Copies the stream into a new file named filename in this folder through
        // openOutputStream, so its SAF fallback applies too. A non-folder returns null.
        if (isDirectory()) {

            AudioFile newFile = new AudioFile(getAbsolutePath() + File.separator + filename);
            OutputStream writer = null;
            try {
                writer = newFile.openOutputStream(context);

                byte[] data = new byte[8192];
                int read;
                long totalRead = 0;

                // Copies in 8 KiB chunks. Progress is the fraction of origin.length() read so far,
                // e.g. 16384 of 65536 bytes reports 0.25.
                while ((read = stream.read(data)) != -1) {
                    writer.write(data, 0, read);
                    totalRead += read;
                    if (listener != null)
                        listener.progressUpdate(((double) totalRead) / origin.length());
                }

                // The caller's input stream is closed here, on success as well as on failure.
                stream.close();
                writer.close();
                // The copy takes over the origin's modification time.
                newFile.mFile.setLastModified(origin.lastModified());
                return newFile;

            } catch (Exception e) {
                e.printStackTrace();
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ignore) {
                    }
                }

                try {
                    stream.close();
                } catch (Exception ignore) {
                }
                // The partially written file is removed, and null tells the caller the upload
                // failed.
                if (newFile != null) {
                    newFile.delete(context);
                }
                return null;
            }
        }
        return null;
    }

    // collects the folders of all audio files known to the media store
    private List<String> getPathAudio(Activity a) {
        // Queries the external audio table first, then the internal one, reading the DATA path and
        // DISPLAY_NAME of each row. Duplicate folders are skipped, and first-seen order is kept.
        List<String> result = new ArrayList<>();
        Uri uriExternal = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uriInternal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME};

        // managedQuery hands the cursors to the Activity, which manages their lifecycle.
        Cursor cursorExternal = a.managedQuery(uriExternal, projection, null, null, null);
        Cursor cursorInternal = a.managedQuery(uriInternal, projection, null, null, null);


        String temp = null;
        int ind_internal_data = cursorInternal.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);

        int ind_data = cursorExternal.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);

        int ind_internal_name = cursorInternal.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME);

        int ind_name = cursorExternal.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME);

        while (cursorExternal.moveToNext()) {
            String url = cursorExternal.getString(ind_data);
            String title = cursorExternal.getString(ind_name);
            if (title != null) {
                // The folder is the path cut before the last occurrence of the display name. For
                // example, "/storage/emulated/0/Music/song.mp3" with "song.mp3" gives
                // "/storage/emulated/0/Music/", trailing slash included.
                int end = url.lastIndexOf(title);
                if (end < 0) {
                    end = title.length() - 1;
                }

                temp = url.substring(0, end);
            }
            if (!result.contains(temp)) {
                result.add(temp);
            }
        }

        while (cursorInternal.moveToNext()) {
            String url = cursorInternal.getString(ind_internal_data);
            String title = cursorInternal.getString(ind_internal_name);
            if (title != null) {
                int end = url.lastIndexOf(title);
                if (end < 0) {
                    end = title.length() - 1;
                }

                temp = url.substring(0, end);
            }
            if (!result.contains(temp)) {
                result.add(temp);
            }
        }
        return result;
    }

    private boolean isAudioFile(File f) {
        String name = f.getName();
        // Only the extension decides, after lowercasing: "Track.MP3" passes and "track.m4a" does
        // not.
        return name.toLowerCase().endsWith(".mp3");
    }
}
