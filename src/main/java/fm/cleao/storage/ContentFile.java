/*
 * Wraps a content or usb URI as an IFile backed by a DocumentFile that is loaded lazily: update()
 * resolves it through getDocumentFile and copies its name, date, size, existence and mime into the
 * inherited fields. Until update runs, mFile is null. In that state several queries fall back to
 * fixed answers: isDirectory, isFile, canRead and canWrite all report true. Listing, size totals,
 * parent lookup and search call update first. The children they list are ContentFile objects that
 * already hold their own DocumentFile. Most failures are caught and come back as null, false or 0
 * instead of exceptions.
 */
package fm.cleao.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import fm.cleao.R;
import fm.cleao.utils.Tools;

import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class ContentFile extends IFile {

    /**
     * The parcel constructor only calls super, so an unparcelled instance has no DocumentFile and
     * needs update before any call that uses mFile.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        public IFile createFromParcel(Parcel source) {
            return new ContentFile(source);
        }

        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };

    public static final String PROTOCOL = "content";
    public static final String PROTOCOL_USB = "usb";

    private DocumentFile mFile;
    /**
     * -1 means not counted yet. Once set, the value is never reset, not even by update, so later
     * calls return the first count even if withHidden differs.
     */
    private int childrenCount = -1;

    public ContentFile(Parcel source) {
        super(source);
    }

    public ContentFile(String url) {
        uri = Uri.parse(url);
    }

    /**
     * A usb URI is mapped to a tree uri through FileTools. A document uri gets the reflective
     * wrapper with a null parent. Anything else is treated as a tree uri. Reflection or parse
     * failures reach the caller, usually update.
     */
    private DocumentFile getDocumentFile(Context context) throws Exception {
        if (uri.toString().startsWith(PROTOCOL_USB)) {
            return DocumentFile.fromTreeUri(context, Uri.parse(FileTools.getTreeUri(uri.toString(), context)));
        }

        if (DocumentsContract.isDocumentUri(context, uri)) {
            // document uris are wrapped through the package-private TreeDocumentFile constructor
            Class<?> cls = Class.forName("android.support.v4.provider.TreeDocumentFile");
            Constructor<?> constructor = cls.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            constructor.setAccessible(true);
            return (DocumentFile) constructor.newInstance(null, context, uri);
        } else {
            return DocumentFile.fromTreeUri(context, uri);
        }
    }

    /**
     * The document id takes precedence. The tree id is only used for uris that DocumentsContract
     * does not see as document uris.
     */
    private String getDocumentId(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri))
            return DocumentsContract.getDocumentId(uri);
        else
            return DocumentsContract.getTreeDocumentId(uri);
    }

    /**
     * Returns null until mFile is loaded and is a directory, so callers must run update first. The
     * filter only sees the child's name, with a null directory.
     */
    @Nullable
    private IFile[] getFiles(FilenameFilter filter) {
        if (mFile == null || !mFile.isDirectory())
            return null;

        DocumentFile[] dFiles = mFile.listFiles();
        ArrayList<IFile> list = new ArrayList<IFile>();

        for (int i = 0; i < dFiles.length; i++ ) {
            // Giving the child its DocumentFile lets it answer isDirectory, length and similar
            // queries without resolving again. Its cached name and size stay unset until its own
            // update.
            ContentFile file = new ContentFile(dFiles[i].getUri().toString());
            file.mFile = dFiles[i];
            if (filter == null) {
                list.add(file);
            } else {
                if (filter.accept(null, file.getName()))
                    list.add(file);
            }
        }

        return list.toArray(new IFile[list.size()]);
    }

    /**
     * Keeps only the text after the last colon, split on slashes: "primary:Music/a.mp3" gives
     * ["Music", "a.mp3"]. An id with no colon returns null. So does "primary:", because split
     * drops the trailing empty part and leaves one element.
     */
    private String[] getPathSegments(String docId) {
        String[] values = docId.split(":");

        if (values.length <= 1)
            return null;

        values = values[values.length - 1].split("/");

        return values;
    }

    /**
     * Returns the text before the first colon: "primary:Music/a.mp3" gives "primary". Null only
     * comes back when split yields no elements, as for a string made only of colons.
     */
    public static String getRoot(String uri) {
        String[] paths = uri.split(":");

        // root à index 0, puis mFile
        if (paths.length > 0) {
            return paths[0];
        }
        return null;
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public boolean canRead() {
        if (mFile != null)
            return mFile.canRead();
        return true;
    }

    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public boolean canWrite() {
        if (mFile != null)
            return mFile.canWrite();
        return true;
    }

    @Override
    public boolean delete(Context context) {
        try {
            if (mFile == null)
                update(context);
            return mFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 unless a DocumentFile is already loaded and is a directory. The total is summed
     * recursively through each child's dirLength. On cancellation, the partial total gathered so
     * far is returned.
     */
    public long dirLength(Context context, SizeCalculatorListener listener) {
        if (mFile == null || !isDirectory())
            return 0;

        try {
            IFile[] files = getFiles(context);
            long length = 0;
            for (IFile file : files) {
                if (listener != null && listener.isCancelled()) {
                    return length;
                }

                if (file.isDirectory())
                    length += file.dirLength(context, listener);
                else
                    length += file.length();
            }
            return length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean exists() {
        // Without a DocumentFile, this answers with the inherited flag that update last stored.
        if (mFile != null)
            return mFile.exists();
        return exists;
    }

    @Override
    public String getAbsolutePath() {
        return uri.toString();
    }

    @Override
    public String getAccount() {
        return "";
    }

    @Override
    public int getBookmarkIcon(boolean light) {
        return light ? R.drawable.ic_action_folder : R.drawable.ic_action_folder_dark;
    }

    @Override
    public IFile getCache(Context context) {
        return this;
    }

    public IFile getCacheFolder(Context context) {
        return IFile.getFile(getParent(context));
    }

    /**
     * When unloaded, isDirectory is true but mFile is null. The listing then throws, the exception
     * is swallowed, childrenCount stays -1 and Math.max turns it into 0 without caching it.
     */
    public int getChildrenCount(boolean withHidden) {
        if (!isDirectory()) {
            return 0;
        } else {
            try {
                if (childrenCount < 0) {
                    if (withHidden) {
                        childrenCount = mFile.listFiles().length;
                    } else {
                        childrenCount = getFiles(HiddenFileFilter.VISIBLE).length;
                    }
                }
            } catch (Exception e) {}
            return Math.max(0, childrenCount);
        }
    }

    @Override
    public String getExtension() {
        // For a directory this returns null, whereas getFileExtension returns an empty string.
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

    /**
     * Always reloads this file's DocumentFile before listing. The result is null when the entry is
     * not a directory or the load fails.
     */
    public IFile[] getFiles(Context context, FilenameFilter filter) {
        IFile[] dFiles = null;

        try {
            update(context);
            dFiles = getFiles(filter);
            if (dFiles != null)
                return dFiles;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dFiles;
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getImageUri(int reqWidth, int reqHeight) {
        return getAbsolutePath();
    }

    public InputStream getInputStream(Context context) {
        try {
            // A file built from a url loads its DocumentFile first.
            if (mFile == null)
                update(context);
            // Any failure, including a null mFile after update, yields null instead of an
            // exception.
            return context.getContentResolver().openInputStream(mFile.getUri());
        } catch (Exception e) {
            return null;
        }
    }

    public String getMD5() {
        return null;
    }

    @Override
    public String getMime() {
        // The mime is computed once and cached. An empty value triggers a fresh lookup.
        if (!TextUtils.isEmpty(mime))
            return mime;
        mime = Tools.getMime(this);
        return mime;
    }

    /**
     * Resolved in order: the "USB" label for any root, the cached name, the DocumentFile name, and
     * finally the last segment of the document id ("primary:Music/a.mp3" gives "a.mp3"). The last
     * step cannot see a non-document uri, because isRoot already returns true when getDocumentId
     * throws.
     */
    @Override
    public String getName() {
        if (isRoot()) {
            return "USB";
        } else if (!TextUtils.isEmpty(name)) {
            return name;
        } else if (mFile != null && !TextUtils.isEmpty(mFile.getName())) {
            name = mFile.getName();
            return name;
        } else {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] pathSegments = getPathSegments(docId);
            if (pathSegments == null || pathSegments.length <= 0)
                return "";
            name = pathSegments[pathSegments.length - 1];
            return name;
        }
    }

    @Override
    public String getName(IFile file) {
        return getName();
    }

    /**
     * Returns null for a root. Otherwise it loads the file and uses the DocumentFile parent when
     * one is known. Tree-based and reflectively built DocumentFiles can have no parent, which
     * leads to the rebuild below.
     */
    public String getParent(Context context) {

        if (isRoot())
            return null;

        try {
            update(context);
            if (mFile != null) {
                DocumentFile parent = mFile.getParentFile();
                if (parent != null) {
                    return parent.getUri().toString();
                } else {
                    // no parent known, build it from the document id
                    String docId = getDocumentId(context, mFile.getUri());
                    String[] pathSegments = getPathSegments(docId);
                    if (pathSegments == null)
                        return null;

                    // Drops the last segment: "primary:Music/Album/a.mp3" becomes
                    // "primary:Music/Album", and "primary:Music" becomes "primary:".
                    String parentPath = TextUtils.join("/", Arrays.copyOfRange(pathSegments, 0, pathSegments.length - 1));
                    String parentDocId = getRoot(docId) + ":" + parentPath;

                    Uri uri;
                    // A tree uri keeps the parent inside the same tree grant. Otherwise a plain
                    // document uri is built under the same authority.
                    if (hasTreeDocumentId(mFile.getUri())) {
                        uri = DocumentsContract.buildDocumentUriUsingTree(mFile.getUri(), parentDocId);
                    } else {
                        uri = DocumentsContract.buildDocumentUri(mFile.getUri().getAuthority(), parentDocId);
                    }
                    return uri.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getPublicLink(Context context) {
        return null;
    }

    @Override
    public String getSpaceLeft(Context context, boolean shortVersion) {
        return null;
    }

    @Override
    public String getStorageName(Context context) {
        return context.getString(R.string.storage_local);
    }

    public String getThumbnailUri() {
        return getAbsolutePath();
    }

    /**
     * Reads the raw path "/tree/<id>/..." and returns the decoded second segment. It returns null
     * when the path has fewer than two segments or does not start with "tree".
     */
    public String getTreeDocumentId(Uri documentUri) {
        final List<String> paths = documentUri.getPathSegments();
        if (paths.size() < 2) {
            return null;
        }
        if (!"tree".equals(paths.get(0))) {
            return null;
        }
        return paths.get(1);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public boolean hasTreeDocumentId(Uri documentUri) {
        return getTreeDocumentId(documentUri) != null;
    }

    @Override
    public boolean isCached(Context context) {
        // copy of the current file. No cache
        return true;
    }

    /**
     * Only another ContentFile can be an ancestor. Files return false at once, and a directory
     * counts as its own descendant. The walk goes up through getParent, comparing uri strings,
     * until it reaches a null. Any exception ends it with false.
     */
    @Override
    public boolean isDescendant(Context context, IFile potentialAncestor) {
        if (!(potentialAncestor instanceof ContentFile))
            return false;

        IFile root = this;

        try {
            if (mFile == null)
                update(context);
            if (mFile.isFile())
                return false;
            while (root != null) {
                if (potentialAncestor.getAbsolutePath().equals(root.getAbsolutePath()))
                    return true;
                root = IFile.getFile(root.getParent(context));
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean isDirectory() {
        // Without a DocumentFile this reports true, as isFile does, so an unloaded entry looks
        // like both a file and a directory.
        if (mFile != null)
            return mFile.isDirectory();
        return true;
    }

    @Override
    public boolean isFile() {
        if (mFile != null)
            return mFile.isFile();
        return true;
    }

    @Override
    public boolean isHidden() {
        // Hidden status comes from commons-io applied to the name alone, with no directory.
        if (!TextUtils.isEmpty(getName())) {
            return HiddenFileFilter.HIDDEN.accept(null, getName());
        }
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isReadOnlyStorage() {
        return false;
    }

    /**
     * Any uri starting with "usb" counts as a root. Otherwise only "primary:Music"-style ids with
     * at least one path segment return false. An id with no colon, an id like "primary:", or a uri
     * whose document id cannot be read all return true.
     */
    @Override
    public boolean isRoot() {
        if (uri.toString().startsWith(PROTOCOL_USB))
            return true;

        try {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] pathSegments = getPathSegments(docId);
            if (pathSegments != null) {
                return (pathSegments != null && pathSegments.length == 0); // root, no path associated
            }
        } catch (IllegalArgumentException e) { // doc Id is not format <string>:path)
            return true;
        }

        return true;
    }

    @Override
    public boolean isSameAccount(IFile comparedFile) {
        try {
            return comparedFile instanceof ContentFile;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public long lastModified() {
        // Values cached by update win when positive. A zero falls through to the DocumentFile, or
        // to 0 when nothing is loaded.
        if (lastModified > 0)
            return lastModified;
        return mFile != null ? mFile.lastModified() : 0;
    }

    @Override
    public long length() {
        if (size > 0)
            return size;
        return (mFile != null ? mFile.length() : 0);
    }

    /**
     * A null result means the entry is not a directory, creation failed, or the created entry does
     * not report itself as existing.
     */
    @Override
    public IFile mkdir(String name, Context context) {
        if (!isDirectory())
            return null;

        try {
            if (mFile == null)
                update(context);
            DocumentFile newDir = mFile.createDirectory(name);
            if (newDir != null && newDir.exists())
                return IFile.getFile(newDir.getUri().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean renameTo(Context context, String newName) {
        try {
            // Resolves a fresh DocumentFile instead of using mFile. The cached name and mFile are
            // not refreshed after a rename.
            return getDocumentFile(context).renameTo(newName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Walks depth first with a stack. The patterns query and "*query*" are matched
     * case-insensitively, so wildcard characters typed in the query also act as wildcards.
     * Cancellation is checked before each pop, and the results found so far are returned.
     */
    public IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener l) {
        ArrayList<IFile> results = new ArrayList<>();

        if (isDirectory()) {
            IOFileFilter wildcard = new WildcardFileFilter(new String[] { query, "*" + query + "*" }, IOCase.INSENSITIVE);
            IFile f;
            Stack<IFile> files = new Stack<>();
            // An entry that cannot be listed gives no results.
            IFile[] children = getFiles(context);
            if (children != null)
                files.addAll(Arrays.asList(children));

            while (!files.isEmpty() && (l == null || !l.isSearchCanceled())) {
                f = files.pop();
                try {
                    // Each popped entry is reloaded so getName and isDirectory use fresh data. A
                    // failed reload still leaves the child's DocumentFile from listing in place.
                    f.update(context);
                } catch (Exception e) {}
                if (f != null && wildcard.accept(null, f.getName())) {
                    // Each match is rebuilt from its uri and updated so the result carries its own
                    // loaded metadata.
                    IFile found = IFile.getFile(f.getAbsolutePath());
                    try {
                        found.update(context);
                    } catch (Exception e) {}
                    results.add(found);
                }

                if (f != null && f.isDirectory()) {
                    try {
                        // When a subdirectory cannot be listed, getFiles returns null and the
                        // asList call throws. The exception is swallowed, so that branch is simply
                        // skipped.
                        files.addAll(Arrays.asList(f.getFiles(context)));
                    } catch (Exception e) {}
                }
            }
        }

        return results.toArray(new IFile[0]);
    }

    /**
     * Empty or null names are ignored, so a later update or getName can still fill the field.
     */
    public void setName(String name) {
        if (!TextUtils.isEmpty(name))
            this.name = name;
    }

    /**
     * If resolving throws, mFile keeps its previous value and the exception propagates. If a
     * metadata read throws, the fields after it keep their old values.
     */
    @Override
    public void update(Context context) throws Exception {
        mFile = getDocumentFile(context);

        try {
            name = mFile.getName();
            lastModified = mFile.lastModified();
            size = mFile.length();
            exists = mFile.exists();
            mime = Tools.getMime(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only proceeds when isDirectory is true, which includes an unloaded entry. The source stream
     * is closed on success and on failure.
     */
    @Override
    public IFile uploadFile(Context context, InputStream stream, IFile file, String fileName, FileUploadProgressListener l) {

        OutputStream outputStream = null;
        DocumentFile newFile = null;
        if (isDirectory()) {
            try {
                // A folder built from a url loads its DocumentFile first. The new document is named
                // by the fileName argument, with its mime taken from the source file.
                if (mFile == null)
                    update(context);
                // If createFile returns null, the next line throws. The catch then finds newFile
                // null and has nothing to delete.
                newFile = mFile.createFile(Tools.getMime(file) , fileName);

                outputStream = context.getContentResolver().openOutputStream(newFile.getUri());
                final int BUFFER_SIZE = 1024 * 8; // 8kB

                byte[] buffer = new byte[BUFFER_SIZE];
                long progress = 0;

                for (int len; (len = stream.read(buffer)) != -1;) {
                    outputStream.write(buffer, 0, len);
                    progress += len;
                    if (l != null) {
                        // Progress is the fraction of the source length copied so far: 16384 bytes
                        // of a 32768-byte source gives 0.5. A zero-length source makes the
                        // division return Infinity or NaN.
                        l.progressUpdate(progress / (double) file.length());
                    }
                }
                stream.close();
                outputStream.close();
                // The returned IFile is built from the new document's uri and updated, so its size
                // reflects the written data.
                file = IFile.getFile(newFile.getUri().toString());
                file.update(context);
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                if (outputStream != null)
                    try {
                        outputStream.close();
                    } catch (Exception e1) {}
                try {
                    stream.close();
                } catch (Exception e2) {}
                // Removes the partly written document so a failed upload leaves no truncated file
                // behind.
                if (newFile != null) {
                    newFile.delete();
                }
            }
        }
        return null;
    }

}
