/*
 * LocalFile implements IFile for files on the device's own storage by wrapping a java.io.File.
 * Most queries go straight to that File. Writes (delete, mkdir, rename, opening an output stream)
 * try plain File I/O first and, on Lollipop and later, fall back to a Storage Access Framework
 * DocumentFile that getDocumentFile builds from the volume's tree URI. Instances travel as
 * Parcelables, where the path restored by the IFile parent constructor is turned back into a File,
 * and the name and child count are cached per instance.
 */
package fm.cleao.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import fm.cleao.R;
import fm.cleao.utils.StorageManager;
import fm.cleao.utils.Tools;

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
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class LocalFile extends IFile {
    /**
     * Rebuilds instances through the Parcel constructor; newArray is typed as IFile[] so callers
     * see plain IFile arrays.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        public IFile createFromParcel(Parcel in) {
            return new LocalFile(in);
        }

        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };
    private static final long serialVersionUID = -268056859292758187L;
    /**
     * The wrapped file; both constructors set it and every query reads the disk through it live.
     */
    File mFile;
    /**
     * Cached child count, where -1 means not yet computed; once set, later calls return it
     * whatever showHidden they pass, and it is not refreshed when the folder changes.
     */
    private int childrenCount = -1;

    public LocalFile(String path) {
        super();
        this.mFile = new File(path);
    }

    /**
     * Relies on super(in) having already restored mAbsolutePath before the File is built from it.
     */
    public LocalFile(Parcel in) {
        super(in);
        this.mFile = new File(mAbsolutePath);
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
        // A regular file goes through File.delete, while anything else, including a path that does
        // not exist, takes the recursive directory branch; on Lollipop and later either failure
        // retries through the matching DocumentFile, which needs a tree grant for the volume, and
        // any exception there yields false.
        if (isFile()) {
            if (mFile.delete()) {
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    return getDocumentFile(context).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        } else {
            try {
                FileUtils.deleteDirectory(mFile);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        return getDocumentFile(context).delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public long dirLength(Context context,final SizeCalculatorListener listener) {
        // The filesystem root reports 0 instead of walking the whole device tree.
        if (isRoot())
            return 0;

        try {
            if (mFile == null || !isDirectory())
                return 0;

            // device main storage: take the used bytes of the whole volume
            File externalStorage = Environment.getExternalStorageDirectory();
            // File.equals compares path strings, so only the exact storage path takes the volume
            // shortcut; another spelling of the same folder is summed entry by entry.
            if (mFile.equals(externalStorage)) {
                return Tools.getBytesUsed(externalStorage);
            }

            // secondary storage roots: take the used bytes of the whole volume
            StorageManager storageManager = StorageManager
                    .getInstance();

            // The exact absolute path must be in the list, so only a secondary volume root itself
            // uses the used-bytes figure, while its subfolders are summed.
            if (storageManager.getSecondaryStoragePaths(context).contains(mFile.getAbsolutePath()))
                return Tools.getBytesUsed(mFile);

            // any other folder: sum up its content with apache's commons FileUtils
            return org.apache.commons.io.FileUtils.sizeOfDirectory(mFile);

        } catch (Exception ignored) {
        }
        // Any exception, such as sizeOfDirectory failing on an entry, collapses to a size of 0.
        return 0;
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
    public int getBookmarkIcon(boolean light) {
        return (light ? R.drawable.ic_action_folder : R.drawable.ic_action_folder_dark);
    }

    /**
     * Local files need no cached copy, so the file serves as its own cache and its parent folder
     * serves as the cache folder.
     */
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
        // An unreadable directory makes listFiles return null; the resulting NullPointerException
        // is caught, the count stays -1 and 0 is returned, so a later call retries the listing.
        // Example: a folder with 3 visible and 2 hidden entries, asked with showHidden false,
        // gives 3, and a later call with true still gives the cached 3.
        if (isDirectory()) {
            if (childrenCount >= 0) {
                return childrenCount;
            } else {
                try {
                    if(showHidden) {
                        childrenCount = mFile.listFiles().length;
                    }
                    else {
                        // The cast selects the listFiles(FilenameFilter) overload, because
                        // HiddenFileFilter implements both FileFilter and FilenameFilter.
                        childrenCount = mFile.listFiles((FilenameFilter) HiddenFileFilter.VISIBLE).length;
                    }
                } catch (NullPointerException ignored) {}
                return Math.max(0, childrenCount);
            }
        }
        return 0;
    }

    /**
     * Maps this path to a DocumentFile inside the tree URI stored for its storage volume; the
     * volume root uses the tree URI directly, and deeper paths get a document URI built by hand as
     * the tree URI plus "/document/", the volume part of the tree document id before its colon, a
     * colon, and the encoded relative path.
     */
    public DocumentFile getDocumentFile(Context context) throws Exception {
        String basePath = getStorageBasePath(context);
        String baseUri = FileTools.getTreeUri(basePath, context);

        if (TextUtils.equals(basePath, getAbsolutePath())) {
            return DocumentFile.fromTreeUri(context, Uri.parse(baseUri));
        } else {
            // Skips the base path and its separator; the file must lie under basePath, otherwise
            // the indices fail and the exception reaches the caller.
            String subPath = getAbsolutePath().substring(basePath.length() + 1);

            String documentId = DocumentsContract.getTreeDocumentId(Uri.parse(baseUri));
            // On Android, File.pathSeparator is ":", which separates the volume id from the
            // relative path, while Uri.encode turns the slashes of the relative path into %2F.
            String treeDocumentUri = baseUri + "/document/" + documentId.split(":")[0] + File.pathSeparator + Uri.encode(subPath);
            // TreeDocumentFile's constructor is not public, so reflection creates it with a null
            // parent for any document URI inside the granted tree.
            Constructor<?> constructor = Class.forName("android.support.v4.provider.TreeDocumentFile").getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            constructor.setAccessible(true);
            return (DocumentFile) constructor.newInstance(null, context, Uri.parse(treeDocumentUri));
        }
    }

    @Override
    public String getExtension() {
        // Directories give null here but an empty string from getFileExtension, so callers pick
        // the variant whose sentinel they handle.
        if (isDirectory())
            return null;
        else
            return FilenameUtils.getExtension(getName());
    }

    @Override
    public String getFileExtension() {
        if (isDirectory())
            return "";
        else
            return FilenameUtils.getExtension(getName());
    }

    @Override
    public IFile[] getFiles(Context context) {
        return getFiles(context, null);
    }

    @Override
    public IFile[] getFiles(Context context,
                            FilenameFilter filenameFilter) {
        if (isDirectory()) {
            File[] f;
            if (filenameFilter != null) {
                f = mFile.listFiles(filenameFilter);
            } else {
                f = mFile.listFiles();
            }
            // listFiles returns null for an unreadable directory, which lists as empty.
            if (f == null)
                return new IFile[0];
            // Each child becomes a new LocalFile built from its absolute path; a path that is not
            // a directory, including a missing one, returns null rather than an empty array.
            IFile[] retour = new IFile[f.length];
            for (int i = 0; i < f.length; i++) {
                retour[i] = new LocalFile(f[i].getAbsolutePath());
            }
            return retour;
        } else {
            return null;
        }
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getImageUri(int width, int height) {
        return getAbsolutePath();
    }

    @Override
    public InputStream getInputStream(Context context) {
        try {
            // A missing or unreadable file yields null instead of an exception, so callers must
            // check the result.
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
        // The inherited name field caches the file name, and setName can put a display name there
        // instead; an empty value in either place falls back to the real file name.
        if(!TextUtils.isEmpty(name)) {
            return this.name;
        }
        name = mFile.getName();
        return this.name;
    }

    @Override
    public String getName(IFile file) {
        return getName();
    }

    @Override
    public String getParent(Context context) {
        return mFile.getParent();
    }

    @Override
    public String getPublicLink(Context context) {
        return null;
    }

    @Override
    public String getSpaceLeft(Context context,boolean showTotal) {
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
        return exists();
    }

    @Override
    public boolean isDescendant(Context context, IFile f) {
        // Walks up from this file's canonical path through its parents and returns true when one
        // of them equals f's path, so a folder counts as its own descendant. Example: this is
        // /a/b/c and f is /a, so the walk checks /a/b/c, /a/b and then /a, which matches; f's own
        // path is compared as given, without canonicalisation.
        if (!(f instanceof LocalFile))
            return false;
        try {
            if (!isFile() && f != null) {
                File folder = new File(f.getAbsolutePath());
                File file = mFile.getCanonicalFile();
                while (file != null) {
                    if (folder.equals(file))
                        return true;
                    file = file.getParentFile();
                }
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
        // Only the literal path "/" counts as the root.
        if (File.separator.equals(getAbsolutePath())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSameAccount(IFile file) {
        try {
            // All local files share one account, the device itself.
            return file instanceof LocalFile;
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
        // Returns null when this is not a directory or the child already exists; on Lollipop and
        // later the fallback judges success by whether the expected path now exists, not by what
        // createDirectory returns.
        if (!isDirectory())
            return null;
        File file = new File(getAbsolutePath() + File.separator + name);
        if (file.exists())
            return null;
        if (file.mkdir()) {
            return getFile(file.getAbsolutePath());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                DocumentFile parent = getDocumentFile(context);

                parent.createDirectory(name);
                if (file != null && file.exists()) {
                    return getFile(file.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public OutputStream openOutputStream(Context context) throws Exception {

        // FileOutputStream creates or truncates the file; if it fails on Lollipop and later, a new
        // document is created in the parent folder through its DocumentFile using the MIME type
        // from Tools.getMime, and every other failure throws IOException.
        if (isDirectory())
            throw new IOException("This is not a file");
        try {
            return new FileOutputStream(getAbsolutePath());
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LocalFile parentDir = new LocalFile(getParent(context));
                if (parentDir.isDirectory()) {
                    String fileType = Tools.getMime(this);
                    if (getName().contains("docx")) {
                        fileType = "docx";
                    }
                    DocumentFile documentFile = parentDir.getDocumentFile(context).createFile(fileType, getName());
                    return context.getContentResolver().openOutputStream(documentFile.getUri());
                }
            }
            throw new IOException("Cannot open OutputStream");
        }
    }

    @Override
    public boolean renameTo(Context context, String newName) {
        // The new name stays in the same parent folder, and any of three checks rejects it: the
        // same normalized path, an existing target, or names equal apart from case, so renaming
        // "a.txt" to "A.txt" returns false.
        String parentDirPath = FilenameUtils.getFullPathNoEndSeparator(getAbsolutePath());
        File newFilePath = new File(parentDirPath + File.separator + newName);

        if (FilenameUtils.equalsNormalizedOnSystem(getAbsolutePath(), newFilePath.getAbsolutePath())) {
            return false; // Same file path
        }
        if (newFilePath.exists()) {
            return false; //Already exists a file with same name.
        }
        if (newFilePath.getName().toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US))) {
            return false;
        }

        if (mFile.renameTo(newFilePath)) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return getDocumentFile(context).renameTo(newName);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }


    @Override
    public IFile[] search(Context context, String query, FilenameFilter filter,
                          final SearchProgressListener listener) {
        // Matches every descendant name, files and folders, against the query both as a pattern on
        // its own and wrapped in "*", ignoring case, so "rep" matches "Report.pdf" and "prep"; any
        // "*" or "?" in the query works as a wildcard.
        ArrayList<IFile> result = new ArrayList<>();
        if (isDirectory()) {
            IOFileFilter wildcardFilter = new WildcardFileFilter(new String[]{query, "*" + query + "*"}, IOCase.INSENSITIVE);

            // traverse all files recursively
            Stack<File> files = new Stack<>();
            // The search is depth-first with an explicit stack, so deep trees cannot overflow the
            // call stack. It can be stopped between entries through the listener. A start folder
            // that cannot be listed gives no results.
            File[] children = mFile.listFiles();
            if (children != null)
                files.addAll(Arrays.asList(children));

            while ((!files.empty()) && (listener == null || !listener.isSearchCanceled())) {
                File searchedFile = files.pop();

                if (searchedFile != null && wildcardFilter.accept(searchedFile)) {
                    // Results are wrapped through getFile in the order the stack pops them, which
                    // is not alphabetical.
                    result.add(getFile(searchedFile.getAbsolutePath()));
                }

                if (searchedFile != null && searchedFile.isDirectory()) {
                    try {
                        // An unreadable folder makes listFiles return null, Arrays.asList then
                        // throws, and the swallowed exception skips that folder's contents.
                        files.addAll(Arrays.asList(searchedFile.listFiles()));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return result.toArray(new IFile[0]);
    }

    /**
     * Empty names are ignored, so getName keeps the real file name.
     */
    public void setName(String name) {
        if(!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }

    @Override
    public void update(Context context) throws Exception {
    }

    @Override
    public IFile uploadFile(Context context, InputStream source, IFile toUpload, String fileName,
                            FileUploadProgressListener progressListener) {
        // Copies source into the new child fileName in 8 KB chunks and reports progress as bytes
        // written divided by toUpload.length(). Example: a 20,000-byte file reports about 0.41,
        // 0.82 and then 1.0.
        if (isDirectory()) {
            OutputStream target = null;
            LocalFile ret = new LocalFile(getAbsolutePath()
                    + File.separator + fileName);
            try {
                target = ret.openOutputStream(context);
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                int len;
                while (-1 != (len = source.read(buffer))) {
                    target.write(buffer, 0, len);
                    progressBytes += len;
                    if (progressListener != null) {
                        progressListener.progressUpdate((double) progressBytes
                                / toUpload.length());
                    }
                }
                source.close();
                target.close();
                // The source's modification time is copied onto the new file only after both
                // streams are closed.
                ret.mFile.setLastModified(toUpload.lastModified());
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                if (target != null) {
                    try {
                        target.close();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    source.close();
                } catch (Exception ignored) {
                }
                if (ret != null) {
                    ret.delete(context);
                }
                return null;
            }
        }
        return null;
    }
}
