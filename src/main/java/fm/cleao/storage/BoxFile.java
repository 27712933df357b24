/*
 * Maps "boxdrive" URIs onto Box items through the Box SDK. setUri splits a URI into the account
 * (the Box user id) and docId, and getItemId turns docId into the Box id used in each request.
 * mInfo holds item details once a listing (child) or update has loaded them, and most getters
 * answer from it without a request, falling back to path-based or zero values until then. Every
 * remote call first gets a client from initAccount, which reuses the application's cached client
 * or builds one from the token that addAccount stored; logout removes that token. Reads download
 * the whole file to a local folder first.
 */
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

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;
import com.box.sdk.BoxUser;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.utils.Tools;
import fm.cleao.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * A file or folder on a Box account, as "boxdrive://account:443/file/ID" or ".../folder/ID"; the
 * account's root folder (Box id "0") is "boxdrive://account:443/".
 */
public class BoxFile extends IFile {
    public static final String PROTOCOL = "boxdrive";
    /**
     * The authority is "ID:443" with no slash, so setUri strips one character less than this
     * suffix's length.
     */
    public static final String PORT_SUFFIX = ":443/";
    /**
     * The root folder's Box id; in the URI the root is an empty docId, and getItemId and getParent
     * translate between the two.
     */
    public static final String ROOT_FOLDER_ID = "0";
    public static final String FILE = "file/";
    public static final String FOLDER = "folder/";

    public static final String ACCOUNT_PREFS_NAME = "box_prefs";
    /**
     * Each account's token is stored under this prefix followed by the user id, e.g.
     * "ACCESS_TOKEN42".
     */
    public static final String ACCESS_TOKEN_NAME = "ACCESS_TOKEN";

    /** The fields a listing asks for, so that each entry has its size, date and parent. */
    private static final String[] FIELDS = {"type", "id", "name", "size", "modified_at", "parent", "sha1"};

    /**
     * Null until child or update supplies it; while it is null, isDirectory goes by the path, and
     * length and lastModified return 0.
     */
    private BoxItem.Info mInfo = null;

    public BoxFile(Parcel parcel) {
        super(parcel);
    }

    public BoxFile(String url) throws MalformedURLException {
        setUri(url);
    }

    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        public BoxFile createFromParcel(Parcel in) {
            return new BoxFile(in);
        }

        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };

    public static Uri buildUri(String account, String docId) {
        if (account != null && docId != null)
            return Uri.parse(PROTOCOL + "://" + account + PORT_SUFFIX + docId);

        return null;
    }

    /**
     * Only folder info maps to "folder/"; any other kind of item is given a "file/" path.
     */
    private static String docIdOf(BoxItem.Info info) {
        return (info instanceof BoxFolder.Info ? FOLDER : FILE) + info.getID();
    }

    /**
     * The folder that files are downloaded into before they are read (AmazonFile uses it too);
     * DownloadService deletes each copy once it has cached it.
     */
    public static String getPathSDCard() {
        // A "download" folder under Utils.getPathThumnail(), created on first use; the result of
        // mkdirs is not checked.
        File dir = new File(Utils.getPathThumnail(), "download");
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A client with the access token; the "box.api.url" setting points it at another server. */
    private static BoxAPIConnection connect(String token) {
        BoxAPIConnection api = new BoxAPIConnection(token);
        String server = System.getProperty("box.api.url");
        if (server != null) {
            api.setBaseURL(server + "2.0/");
            api.setBaseUploadURL(server + "api/2.0/");
            api.setRevokeURL(server + "oauth2/revoke");
        }
        return api;
    }

    /**
     * The client cached on the application for the account, or one made with the account's stored
     * access token.
     */
    public static BoxAPIConnection initAccount(Context context, String account) throws Exception {
        // A client cached on the application is returned without reading the stored token.
        CleanApp app = (CleanApp) context.getApplicationContext();
        BoxAPIConnection api = app.getBoxService(account);
        if (api != null) return api;

        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String token = prefs.getString(ACCESS_TOKEN_NAME + account, null);
        // A missing or empty token throws; each caller's catch then turns this into its failure
        // value (null, false or 0), while update passes the exception on.
        if (TextUtils.isEmpty(token))
            throw new Exception("Cannot initialize Box account " + account);

        api = connect(token);
        // Caches the new client so that later calls for this account skip the preference read.
        app.addBoxService(account, api);
        return api;
    }

    /**
     * Adds the account a sign-in's access token is for: the token is kept under the account's user
     * id, which, with the login, the returned user holds.
     */
    public static BoxUser.Info addAccount(Context context, String token) throws Exception {
        // One request for the current user; its id becomes the account part of every URI for this
        // sign-in and the key its token is stored under.
        BoxAPIConnection api = connect(token);
        BoxUser.Info user = BoxUser.getCurrentUser(api).getInfo("login", "name");
        // commit writes synchronously, so initAccount can read the token as soon as this returns.
        context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0).edit()
                .putString(ACCESS_TOKEN_NAME + user.getID(), token).commit();
        ((CleanApp) context.getApplicationContext()).addBoxService(user.getID(), api);
        return user;
    }

    private void setUri(String url) throws MalformedURLException {
        try {
            Uri uri = Uri.parse(url);
            String authority = uri.getAuthority();
            // For "42:443" the suffix length is 5, so 4 characters are dropped, leaving "42"; a
            // null or too-short authority throws here and ends up as a MalformedURLException.
            account = authority.substring(0, authority.length() - PORT_SUFFIX.length() + 1);
            docId = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
            if (TextUtils.isEmpty(account) || !(isRoot() || docId.startsWith(FILE) || docId.startsWith(FOLDER)))
                throw new MalformedURLException();
            this.uri = uri;
        } catch (Exception e) {
            // Every failure, including the one thrown just above, is rethrown with the whole URL
            // as its message.
            throw new MalformedURLException(url);
        }
    }

    private String getItemId() {
        // "folder/7" or "file/7" gives "7", and the root gives "0".
        return isRoot() ? ROOT_FOLDER_ID : docId.substring(docId.indexOf('/') + 1);
    }

    private BoxFile child(BoxItem.Info info) throws MalformedURLException {
        // The child's path is built from its own info, and the info is attached so its name, size
        // and kind need no further request.
        BoxFile f = new BoxFile(buildUri(account, docIdOf(info)).toString());
        f.setInfo(info);
        return f;
    }

    private IFile[] children(Iterable<BoxItem.Info> infos, FilenameFilter filter) throws MalformedURLException {
        ArrayList<IFile> files = new ArrayList<>();
        for (BoxItem.Info info : infos) {
            BoxFile f = child(info);
            // The filter sees only the name; its directory argument is always null.
            if (filter == null || filter.accept(null, f.getName()))
                files.add(f);
        }
        return files.toArray(new IFile[files.size()]);
    }

    /**
     * name is kept as the fallback getName uses; parentId is set only when the info carries a
     * parent, so getParent may return null.
     */
    private void setInfo(BoxItem.Info info) {
        mInfo = info;
        name = info.getName();
        if (info.getParent() != null)
            parentId = info.getParent().getID();
    }

    /** Sets the parent from its path, as the listing that showed this file knows it. */
    public void setParentId(String parent) {
        // A null path leaves parentId as it is, and a path that fails to parse is ignored;
        // ".../folder/7" gives "7" and the root path gives "0".
        if (parent == null) return;
        try {
            parentId = new BoxFile(parent).getItemId();
        } catch (MalformedURLException ignored) {}
    }

    /** Signs the account out: its token is revoked and forgotten, and its client dropped. */
    public void logout(Context context) {
        try {
            // The token is revoked before it is removed, because initAccount needs the client or
            // the stored token; if revoking fails, the error is logged and the local sign-out goes
            // on.
            initAccount(context, account).revokeToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((CleanApp) context.getApplicationContext()).addBoxService(account, null);
        context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0).edit()
                .remove(ACCESS_TOKEN_NAME + account).commit();
    }

    /**
     * Box permissions are not consulted: canExecute, canRead, canShareLink and canWrite return
     * true for every item.
     */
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
            BoxAPIConnection api = initAccount(context, account);
            // Folders are deleted recursively (true), including their contents, and files
            // directly; the kind comes from mInfo, or from the path if nothing is loaded yet.
            if (isDirectory())
                new BoxFolder(api, getItemId()).delete(true);
            else
                new com.box.sdk.BoxFile(api, getItemId()).delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The root reports the account's total space used in one request; a loaded folder adds up its
     * children, listing each subfolder in turn; a file or an unloaded folder gives 0.
     */
    @Override
    public long dirLength(Context context, SizeCalculatorListener callback) {
        if (isRoot()) {
            try {
                return BoxUser.getCurrentUser(initAccount(context, account)).getInfo("space_used").getSpaceUsed();
            } catch (Exception ignored) {}
        } else if (mInfo != null && isDirectory()) {
            try {
                long total = 0;
                // If the listing fails, getFiles returns null; iterating over it throws, and the
                // catch returns 0.
                for (IFile f : getFiles(context)) {
                    // Cancelling returns the partial total reached so far, not 0.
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
        // Reports true without asking Box.
        return true;
    }

    @Override
    public String getAbsolutePath() {
        // The "absolute path" is the boxdrive URI string itself, which is also what bookmarks and
        // getParent hand back.
        return uri.toString();
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public int getBookmarkIcon(boolean light) {
        return R.drawable.icon_box;
    }

    @Override
    public IFile getCache(Context context) {
        try {
            // The cached copy is the item's name inside getCacheFolder's per-version folder.
            return IFile.getFile(AmazonFile.fileInFolder(getCacheFolder(context).getAbsolutePath(), getName()).getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public IFile getCacheFolder(Context context) {
        try {
            // The first external cache directory; if that entry is null, the call below throws and
            // the method returns null.
            File dir = ContextCompat.getExternalCacheDirs(context)[0];
            if (!dir.exists()) dir.mkdirs();

            try {
                // A .nomedia file keeps the media scanner from indexing the cached copies.
                File nomedia = new File(dir, ".nomedia");
                if (!nomedia.exists()) nomedia.createNewFile();
            } catch (IOException ignored) {
            }

            // A changed remote file (another SHA-1) maps to a new cache entry.
            return IFile.getFile(new File(dir, Tools.md5(getAccount()) + File.separator + docId + File.separator + getMD5()).getAbsolutePath());
        } catch (Exception e) {
            // Any failure, including a null SHA-1 in the path, gives no cache folder.
            return null;
        }
    }

    @Override
    public int getChildrenCount(boolean showHidden) {
        // Reports 0 without a request, whatever showHidden is.
        return 0;
    }

    @Override
    public String getExtension() {
        // For folders this returns null, while getFileExtension returns "".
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
            // Lists only the direct children, asking for FIELDS, and returns null if the client or
            // the request fails.
            return children(new BoxFolder(initAccount(context, account), getItemId()).getChildren(FIELDS), filter);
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
        // For files this is the boxdrive URI itself, so the image loader has to resolve that
        // scheme; folders give null.
        if (isFile())
            return getAbsolutePath();
        return null;
    }

    /**
     * Downloads the whole file into getPathSDCard() and reads it from there.
     */
    @Override
    public InputStream getInputStream(Context context) {
        try {
            BoxAPIConnection api = initAccount(context, account);
            // The copy is named after the item in the download folder; the whole file is fetched
            // before any stream is returned.
            File path = AmazonFile.fileInFolder(getPathSDCard(), getName());
            OutputStream out = new FileOutputStream(path);
            try {
                new com.box.sdk.BoxFile(api, getItemId()).download(out);
            } finally {
                // Closed even if the download fails, so the partial file is not held open; the
                // caller then reads the local copy.
                out.close();
            }
            return new FileInputStream(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getMD5() {
        // This is Box's SHA-1, not an MD5; getCacheFolder uses it to key cached copies by content.
        if (isFile())
            return ((com.box.sdk.BoxFile.Info) mInfo).getSha1();
        return null;
    }

    @Override
    public String getMime() {
        if (isFile()) {
            // The extension is lower-cased before the lookup; an unknown extension, or any folder,
            // gives "".
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension().toLowerCase(Locale.US));
            return mimeType == null ? "" : mimeType;
        }
        return "";
    }

    @Override
    public String getName() {
        // The root is always shown as "Box"; an unloaded item falls back to the stored name, or
        // "".
        if (isRoot())
            return "Box";

        if (mInfo == null || TextUtils.isEmpty(mInfo.getName()))
            return name == null ? "" : name;

        return mInfo.getName();
    }

    @Override
    public String getName(IFile parent) {
        return getName();
    }

    @Override
    public String getParent(Context context) {
        if (isRoot() || parentId == null) return null;
        return buildUri(account, ROOT_FOLDER_ID.equals(parentId) ? "" : FOLDER + parentId).toString();
    }

    @Override
    public String getPublicLink(Context context) {
        try {
            BoxAPIConnection api = initAccount(context, account);
            BoxItem item = isDirectory() ? new BoxFolder(api, getItemId()) : new com.box.sdk.BoxFile(api, getItemId());
            // Creates an open-access shared link with no unshare date or permissions, and keeps
            // its URL in webContentLink.
            webContentLink = item.createSharedLink(BoxSharedLink.Access.OPEN, null, null).getURL();
            return webContentLink;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getSpaceLeft(Context context, boolean update) {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        String spaceLeft = sprefs.getString("bookmark:box:spaceLeft:" + getAccount(), null);
        long lastUpdate = sprefs.getLong("bookmark:box:spaceLeftLastUpdate:" + getAccount(), 0);

        // The stored text is refreshed at most every 15 minutes, and only when update is true.
        if (update && System.currentTimeMillis() - lastUpdate > 1000 * 60 * 15) {
            try {
                // One request for the quota: free space is space_amount minus space_used, so 10 GB
                // with 4 GB used shows 6 GB free of 10 GB.
                BoxUser.Info us = BoxUser.getCurrentUser(initAccount(context, account)).getInfo("space_amount", "space_used");
                spaceLeft = context.getString(R.string.message_bytes_card,
                        Tools.humanReadableByteCount(us.getSpaceAmount() - us.getSpaceUsed(), false),
                        Tools.humanReadableByteCount(us.getSpaceAmount(), false));
                // The text and its time are saved together; after a failure the time is not
                // updated, so the next call with update set tries again, and the older text,
                // possibly null, is returned.
                sprefs.edit().putString("bookmark:box:spaceLeft:" + getAccount(), spaceLeft)
                        .putLong("bookmark:box:spaceLeftLastUpdate:" + getAccount(), System.currentTimeMillis()).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return spaceLeft;
    }

    @Override
    public String getStorageName(Context context) {
        return context.getString(R.string.storage_box);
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
        // Folders are never cached. A file counts as cached when its copy in the SHA-1-keyed
        // folder exists and has the same length as the size Box reports.
        if (isDirectory() || context == null)
            return false;
        final IFile cache = getCache(context);
        return cache != null && cache.isFile() && cache.exists() && this.length() == cache.length();
    }

    @Override
    public boolean isDescendant(Context context, IFile parent) {
        // A different account, or a file that is not on Box, gives false without any request.
        if (!isSameAccount(parent)) return false;
        try {
            IFile f = this;
            // Walks upward one request per level until the parent is found or the root is passed.
            while (f != null) {
                // Paths are compared as URI strings, starting with this item, so an item counts as
                // its own descendant.
                if (parent.getAbsolutePath().equals(f.getAbsolutePath()))
                    return true;
                // Loading the item's info sets parentId, which getParent needs for the next step
                // up; a failed request ends the walk with false.
                f.update(context);
                f = IFile.getFile(f.getParent(context));
            }
        } catch (Exception ignored) {}

        return false;
    }

    @Override
    public boolean isDirectory() {
        // The root, and a path not loaded yet, count as folders by their path.
        if (mInfo != null)
            return mInfo instanceof BoxFolder.Info;
        // Without info, only "file/" paths count as files.
        return !docId.startsWith(FILE);
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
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
        // Only the empty docId, which setUri produces for a URI with no path beyond the slash.
        return "".equals(docId);
    }

    @Override
    public boolean isSameAccount(IFile file) {
        return file instanceof BoxFile && getAccount().equals(file.getAccount());
    }

    @Override
    public long lastModified() {
        // Box's modification time in milliseconds, or 0 until the info is loaded.
        if (mInfo != null && mInfo.getModifiedAt() != null)
            return mInfo.getModifiedAt().getTime();
        return 0;
    }

    @Override
    public long length() {
        // Folders, and files not yet loaded, report 0.
        if (mInfo != null && isFile())
            return mInfo.getSize();
        return 0;
    }

    @Override
    public IFile mkdir(String folder, Context context) {
        try {
            // Only a folder can hold the new folder; calling this on a file returns null.
            if (isDirectory()) {
                BoxAPIConnection api = initAccount(context, account);
                return child(new BoxFolder(api, getItemId()).createFolder(folder));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean renameTo(Context context, String name) {
        try {
            // Do not rename if only the letter case changes
            if (isRoot() || name.toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US)))
                return false;

            // The root is refused above; the request goes to Box by item id, as a folder or a file
            // rename depending on isDirectory.
            BoxAPIConnection api = initAccount(context, account);
            if (isDirectory())
                new BoxFolder(api, getItemId()).rename(name);
            else
                new com.box.sdk.BoxFile(api, getItemId()).rename(name);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener listener) {
        try {
            // The results go through the same filter and mapping to child files as a listing; a
            // failure returns null.
            return children(new BoxFolder(initAccount(context, account), getItemId()).search(query), filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void update(Context context) throws Exception {
        BoxAPIConnection api = initAccount(context, account);
        // The kind of request is chosen from the path, not from mInfo, so this works before any
        // info is loaded; the root's empty docId asks for folder "0".
        if (!docId.startsWith(FILE))
            setInfo(new BoxFolder(api, getItemId()).getInfo(FIELDS));
        else
            setInfo(new com.box.sdk.BoxFile(api, getItemId()).getInfo(FIELDS));
    }

    @Override
    public IFile uploadFile(Context context, InputStream in, IFile originalFile, String fileName, FileUploadProgressListener callback) {
        try {
            BoxAPIConnection api = initAccount(context, account);
            BoxFolder folder = new BoxFolder(api, getItemId());
            BoxItem.Info info;

            // A file on the same account is copied on the server instead of uploaded.
            if (isSameAccount(originalFile) && originalFile.isFile()) {
                Tools.log("Creating a copy of another Box file...");
                // The server copies the original by its item id under fileName, so the input
                // stream is not read on this branch.
                info = new com.box.sdk.BoxFile(api, ((BoxFile) originalFile).getItemId()).copy(folder, fileName);
            } else {
                info = folder.uploadFile(in, fileName);
            }
            // The stream is closed on both branches here, and in the catch below on failure.
            in.close();
            // The returned file already carries the info from Box's reply.
            return child(info);
        } catch (Exception e) {
            // A failed copy or upload returns null after the stream is closed.
            try {
                in.close();
            } catch (Exception ignored) {}
            e.printStackTrace();
        }

        return null;
    }
}
