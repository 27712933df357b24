package fm.cleao.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderResult;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.users.SpaceUsage;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.utils.Tools;
import fm.cleao.utils.dropbox.DropboxClientFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class DropboxFile extends IFile {
    public static final String PROTOCOL = "dropbox";
    public static final String FOLDER_ROOT = "";
    /**
     * Sits between the account and the path in every URI; getAccountId and getDocId both split on
     * it.
     */
    public static final String PORT_SUFFIX = ":443/";

    public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * initAccount reads this preferences file, looking up ACCESS_KEY_NAME and ACCESS_SECRET_NAME
     * with the account id appended to each.
     */
    public static final String ACCOUNT_PREFS_NAME = "dropbox_prefs";
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    public static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * Dropbox metadata for this entry; null until getFiles, search or update sets it, and
     * isDirectory, isFile, length and getName all depend on it.
     */
    private Metadata mFile = null;

    public DropboxFile(Parcel parcel) {
        super(parcel);
    }

    private DropboxFile(Uri uri) throws MalformedURLException {
        setUri(uri.toString());
    }

    public DropboxFile(String url) throws MalformedURLException {
        setUri(url);
    }

    public static Uri buildUri(String account, String docId) {
        if (account != null && docId != null)
            return Uri.parse(PROTOCOL + "://" + account + PORT_SUFFIX + docId);

        return null;
    }

    /**
     * Rebuilds instances through the Parcel constructor; arrays are typed as IFile so mixed
     * storages can share them.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        public DropboxFile createFromParcel(Parcel in) {
            return new DropboxFile(in);
        }

        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };

    public static String getAccountId(String uri) {
        String acc = Uri.parse(uri).getAuthority();
        return acc.substring(0, acc.length() - PORT_SUFFIX.length() + 1);
    }

    public static String getDocId(String uri) {
        return uri.replaceAll(".*" + PORT_SUFFIX, "");
    }

    public static InputStream getImage(Context context, String uri) {
        try {
            DbxClientV2 client = initAccount(context, getAccountId(uri));
            // Any failure, such as missing credentials or a folder path, is logged and the method
            // returns null rather than throwing.
            DbxDownloader<FileMetadata> downloader = client.files().getThumbnailBuilder(getDocId(uri)).withFormat(ThumbnailFormat.PNG).start();
            return downloader.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getParentIdFromFile(Metadata file) {
        // Strips the lower-cased "/name" from the end of the lower-cased path: "/docs/report.pdf"
        // gives "/docs", and a top-level "/a.txt" gives "", the root docId.
        return file.getPathLower().replaceAll(Pattern.quote("/" + file.getName().toLowerCase()) + "$", "");
    }

    public static InputStream getThumbnailImage(Context context, String uri, ThumbnailSize size) {
        try {
            DbxClientV2 client = initAccount(context, getAccountId(uri));
            // Same as getImage, but asks the server for the given thumbnail size.
            DbxDownloader<FileMetadata> downloader = client.files().getThumbnailBuilder(getDocId(uri)).withFormat(ThumbnailFormat.PNG).withSize(size).start();
            return downloader.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Throws when no client is held for the account and the stored credentials are missing or
     * empty; callers catch this and return null, false or 0.
     */
    public static DbxClientV2 initAccount(Context context, String account) throws Exception {
        Tools.log("uid_aaazzz: " + account);

        // A client the application already holds for this account is returned as is, so
        // preferences are read only the first time.
        DbxClientV2 ret = ((CleanApp)context.getApplicationContext()).getDropboxService(account);
        if (ret != null) return ret;

        SharedPreferences dprefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String access_key = dprefs.getString(ACCESS_KEY_NAME  + account, null);
        String access_secret = dprefs.getString(ACCESS_SECRET_NAME + account, null);

        if (access_key == null || access_secret == null || access_key.length() == 0 || access_secret.length() == 0)
            throw new Exception("Cannot initialize Dropbox account " + account);

        // Create Dropbox client
        DbxRequestConfig config = DbxRequestConfig.newBuilder(account)
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();

        // The stored secret is passed as the access token; the new client is then registered with
        // the application so later calls reuse it.
        DbxClientV2 client = new DbxClientV2(config, access_secret, DropboxClientFactory.getHost());
        ((CleanApp)context.getApplicationContext()).addDropboxService(account, client);
        return client;
    }

    private void setUri(String url) throws MalformedURLException {
        try {
            Uri uri = Uri.parse(url);
            account = getAccountId(url);
            docId = uri.getPath().substring(1);

            if (TextUtils.isEmpty(account) || docId == null)
                throw new MalformedURLException();

            this.uri = uri;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MalformedURLException();
        }
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canShareLink() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean delete(Context context) {
        try {
            DbxClientV2 client = initAccount(context, account);
            client.files().deleteV2(docId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public long dirLength(Context context, SizeCalculatorListener callback) {
        // For the root, the size is the account's total used space, taken from the server instead
        // of walking the tree.
        if (isRoot()) {
            try {
                DbxClientV2 client = initAccount(context, account);
                SpaceUsage result = client.users().getSpaceUsage();
                return result.getUsed();
            } catch (Exception ignored) {}
        } else if (mFile != null && isDirectory()) {
            try {
                long total = 0;
                IFile[] files = getFiles(context);
                for (IFile f : files) {
                    // Cancelling returns the partial total summed so far; the callback is passed
                    // down so nested folders stop too.
                    if (callback != null && callback.isCancelled())
                        return total;
                    total += (f.isDirectory()) ? f.dirLength(context, callback) : f.length();
                }

                return total;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String getAbsolutePath() {
        return uri.toString();
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public int getBookmarkIcon(boolean light) {
        return (light) ? R.drawable.ic_action_dropbox : R.drawable.ic_action_dropbox_dark;
    }

    @Override
    public IFile getCache(Context context) {
        try {
            // The cached copy lives inside getCacheFolder and keeps the entry's display name.
            return IFile.getFile(new File(getCacheFolder(context).getAbsolutePath(), getName()).getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public IFile getCacheFolder(Context context) {
        try {
            // Uses the first external cache directory and drops a .nomedia file there so media
            // scanners skip cached downloads.
            File dir = ContextCompat.getExternalCacheDirs(context)[0];
            if (!dir.exists()) dir.mkdirs();

            try {
                File nomedia = new File(dir, ".nomedia");
                if (!nomedia.exists()) nomedia.createNewFile();
            } catch (IOException ignored) {
            }

            String parent = FilenameUtils.getPathNoEndSeparator(docId);

            // The folder path combines an MD5 of the account, the parent folder path of docId, and
            // the content hash from getMD5, so changed content on the server maps to a different
            // folder.
            return IFile.getFile(new File(dir, Tools.md5(getAccount()) + parent + File.separator + getMD5()).getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getChildrenCount(boolean showHidden) {
        return 0;
    }

    @Override
    public String getExtension() {
        // Folders return null here, while getFileExtension returns an empty string for them.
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
        return this.getFiles(context, null);
    }

    @Override
    public IFile[] getFiles(Context context, FilenameFilter filter) {
        try {
            ArrayList<IFile> files = new ArrayList<>();
            DbxClientV2 client = initAccount(context, account);
            // A docId of "/" is mapped to "", the form the listing call uses for the root.
            ListFolderResult result = client.files().listFolder((docId.equals("/") ? "" : docId));
            List<Metadata> metadatas = result.getEntries();

            for (Metadata meta : metadatas) {
                // Each child is built with its own metadata, name and parentId already set, so
                // callers can test isDirectory or length without calling update on it.
                DropboxFile f = new DropboxFile(buildUri(account, meta.getPathLower()));
                f.mFile = meta;
                f.name = meta.getName();
                f.parentId = getParentIdFromFile(meta);

                if (filter == null)
                    files.add(f);
                else {
                    // The filter gets a null directory and only the child's name.
                    if (filter.accept(null, f.getName()))
                        files.add(f);
                }
            }

            IFile[] ret = new IFile[files.size()];
            ret = files.toArray(ret);

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getHost() {
        return buildUri(getAccount(), "").toString();
    }

    @Override
    public String getImageUri(int width, int height) {
        // Files use their own dropbox URI as the image and thumbnail address; folders, or entries
        // without metadata, return null.
        if (isFile())
            return getAbsolutePath();
        return null;
    }

    @Override
    public InputStream getInputStream(Context context) {
        try {
            DbxClientV2 client = initAccount(context, account);
            DbxDownloader<FileMetadata> downloader = client.files().download(docId);
            return downloader.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getMD5() {
        if (isFile()) {
            // The Dropbox content hash, not a real MD5; it identifies the content of the file and
            // names its cache folder.
            return ((FileMetadata) mFile).getContentHash();
        }
        return null;
    }

    @Override
    public String getMime() {
        if (isFile()) {
            // Takes the text after the last dot; a name without a dot passes the whole name, and
            // an unknown extension yields "".
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1));

            if (mimeType == null)
                mimeType = "";

            return mimeType;
        } else {
            return "";
        }
    }

    @Override
    public String getName() {
        // The root has no metadata, so it gets a fixed label.
        if ("".equals(docId))
            return "Dropbox";

        if (mFile == null || TextUtils.isEmpty(mFile.getName()))
            return "";

        return mFile.getName();
    }

    @Override
    public String getName(IFile parent) {
        return getName();
    }

    @Override
    public String getParent(Context context) {
        if ("".equals(docId)) return null;

        // Without loaded metadata the parent is taken from the cached copy stored by update(),
        // whose parentId is already the parent's path. A cache miss throws inside the try and
        // returns null.
        if (mFile == null || TextUtils.isEmpty(parentId)) {
            try {
                DropboxFile f = (DropboxFile) ((CleanApp)context.getApplicationContext()).getFileCache().get(getAbsolutePath());
                if (f.parentId != null)
                    return buildUri(f.account, f.parentId).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        // A top-level entry has parentId "", which builds the root URI.
        return buildUri(account, parentId).toString();
    }

    @Override
    public String getPublicLink(Context context) {
        try {
            DbxClientV2 client = initAccount(context, account);
            SharedLinkMetadata metadata = client.sharing().createSharedLinkWithSettings(docId);
            // The link is also kept in the inherited webContentLink field.
            webContentLink = metadata.getUrl();

            if (webContentLink != null) return webContentLink;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getSpaceLeft(Context context, boolean update) {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The last formatted text and the time it was fetched are kept in the default preferences
        // for each account, so callers get a value even when no refresh happens.
        String spaceLeft = sprefs.getString("bookmark:dropbox:spaceLeft:" + getAccount(), null);
        long lastUpdate = sprefs.getLong("bookmark:dropbox:spaceLeftLastUpdate:" + getAccount(), 0);
        long diff = System.currentTimeMillis() - lastUpdate;

        // 15 minutes
        if (update && diff > 1000 * 60 * 15) {
            try {
                DbxClientV2 client = initAccount(context, account);
                SpaceUsage us = client.users().getSpaceUsage();

                String totalSize = Tools.humanReadableByteCount(us.getAllocation().getIndividualValue().getAllocated(), false);
                // Free space is the individual allocation minus used bytes; both values are
                // formatted and put into the message_bytes_card string as free and total.
                spaceLeft = context.getString(R.string.message_bytes_card, Tools.humanReadableByteCount(us.getAllocation().getIndividualValue().getAllocated() - us.getUsed(), false), totalSize);
                // Two separate commits are made, so the text is saved before the timestamp.
                sprefs.edit().putString("bookmark:dropbox:spaceLeft:" + getAccount(), spaceLeft).commit();
                sprefs.edit().putLong("bookmark:dropbox:spaceLeftLastUpdate:" + getAccount(), System.currentTimeMillis()).commit();
                Tools.log("Updating space left on Dropbox account: " + getAccount());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return spaceLeft;
    }

    @Override
    public String getStorageName(Context context) {
        return context.getString(R.string.storage_dropbox);
    }

    @Override
    public String getThumbnailUri() {
        if (isFile())
            return getAbsolutePath();
        return null;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isCached(Context context) {
        final IFile cache = getCache(context);
        // Folders are never counted as cached, and neither is a missing cache location.
        if (isDirectory() || cache == null || context == null)
            return false;

        // Only the byte length is compared; the content hash already scopes the cache path by
        // version.
        return (cache.isFile() && cache.exists() &&
                this.length() == cache.length());
    }

    @Override
    public boolean isDescendant(Context context, IFile parent) {
        if (!(parent instanceof DropboxFile)) return false;
        try {
            // Metadata is reloaded for both ends so getParent can use parentId at every step of
            // the climb.
            parent.update(context);
            IFile f = this;

            // Walks up one parent per step; the root's getParent returns null, and any failure
            // while climbing is caught, so both end the walk with false.
            while (f != null) {
                f.update(context);
                if (parent.getAbsolutePath().equals(f.getAbsolutePath()))
                    return true;
                f = IFile.getFile(f.getParent(context));
            }
        } catch (Exception ignored) {}

        return false;
    }

    @Override
    public boolean isDirectory() {
        // Without metadata the entry counts as a directory, which holds for the root and for
        // objects built only from a URI.
        if (mFile != null) {
            return mFile instanceof FolderMetadata;
        }
        return true;
    }

    @Override
    public boolean isFile() {
        return mFile instanceof FileMetadata;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isReadOnlyStorage() {
        return false;
    }

    @Override
    public boolean isRoot() {
        return "".equals(docId);
    }

    @Override
    public boolean isSameAccount(IFile file) {
        try {
            // Two Dropbox entries share an account when their account ids are equal; this decides
            // whether uploadFile copies on the server.
            if (file instanceof DropboxFile && getAccount().equals(file.getAccount()))
                return true;
        } catch (Exception ignored) {}

        return false;
    }

    @Override
    public long lastModified() {
        try {
            if (isFile())
                return ((FileMetadata)mFile).getClientModified().getTime();
        } catch (Exception ignored) {}

        return 0;
    }

    @Override
    public long length() {
        if (mFile != null && isFile()) {
            return ((FileMetadata)mFile).getSize();
        }

        return 0;
    }

    @Override
    public IFile mkdir(String folder, Context context) {
        try {
            if (isDirectory()) {
                DbxClientV2 client = initAccount(context, account);
                // Joining on the root docId "" gives "/name", a valid top-level Dropbox path.
                String path = docId + File.separator + folder;
                CreateFolderResult result = client.files().createFolderV2(path);
                // The returned IFile is built from the server's lower-cased path and has no
                // metadata loaded.
                return IFile.getFile(buildUri(getAccount(), result.getMetadata().getPathLower()).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean renameTo(Context context, String name) {
        try {
            // The new name replaces only the last segment of docId, so the entry stays in its
            // folder.
            String destination = FilenameUtils.getFullPath(docId) + name;

            // Renaming to the same path is refused before any server call.
            if (FilenameUtils.equalsNormalizedOnSystem(docId, destination))
                return false;

            // Do not rename if only the letter case changes
            if (name.toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US)))
                return false;

            DbxClientV2 client = initAccount(context, account);
            client.files().moveV2(docId, destination);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener listener) {
        try {
            ArrayList<IFile> files = new ArrayList<>();
            DbxClientV2 client = initAccount(context, account);
            // Searches from the account root, not from this folder, and each hit gets metadata,
            // name and parentId like a listing entry.
            SearchResult result = client.files().search("/", query);
            List<SearchMatch> metadatas = result.getMatches();

            for (SearchMatch meta : metadatas) {
                Metadata m = meta.getMetadata();
                DropboxFile f = new DropboxFile(buildUri(account, m.getPathLower()));
                f.mFile = m;
                f.name = m.getName();
                f.parentId = getParentIdFromFile(m);

                if (filter == null)
                    files.add(f);
                else {
                    // As in getFiles, the filter gets a null directory and only the name.
                    if (filter.accept(null, f.getName()))
                        files.add(f);
                }
            }

            IFile[] ret = new IFile[files.size()];
            ret = files.toArray(ret);

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void update(Context context) throws Exception {
        // The root has no metadata to fetch, so it is left as is and stays out of the file cache.
        if ("".equals(docId) || "/".equals(docId)) return;

        DbxClientV2 client = initAccount(context, account);
        mFile = client.files().getMetadata(docId);
        name = mFile.getName();
        parentId = getParentIdFromFile(mFile);
        ((CleanApp)context.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);
        Tools.log("Dropbox file: " + getName());
    }

    @Override
    public IFile uploadFile(Context context, InputStream in, IFile originalFile, String fileName, FileUploadProgressListener callback) {
        try {
            DbxClientV2 client = initAccount(context, account);
            // Built the same way as mkdir's path, so uploading into the root targets "/fileName".
            String path = docId + File.separator + fileName;
            Metadata meta = null;

            // If the original file is on the same account, copy it on the server instead of uploading
            if (isSameAccount(originalFile)) {
                Tools.log("Creating a copy of another Dropbox file...");
                meta = client.files().copyV2Builder(((DropboxFile) originalFile).docId, path).start().getMetadata();
            } else {
                meta = client.files().uploadBuilder(path).uploadAndFinish(in);
            }

            // The stream is closed on both branches here and again in the catch block, so this
            // method always takes ownership of it.
            in.close();

            if (meta != null)
                return IFile.getFile(buildUri(getAccount(), meta.getPathLower()).toString());

        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception ignored) {}
            e.printStackTrace();
        }

        return null;
    }
}
