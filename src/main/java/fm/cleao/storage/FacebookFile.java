package fm.cleao.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.utils.FastDateFormat;
import fm.cleao.utils.Tools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFile extends IFile {
    /**
     * Parcel creator: each instance is rebuilt through the Parcel constructor, and arrays are
     * created with IFile as the element type.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        @Override
        public IFile createFromParcel(final Parcel in) {
            return new FacebookFile(in);
        }

        @Override
        public IFile[] newArray(final int size) {
            return new IFile[size];
        }
    };

    // folders
    public static final String FOLDER_ROOT = "me/albums";

    /**
     * Scheme used by buildUri; the String constructor reads only the authority and path, never
     * checking the scheme.
     */
    public static final String PROTOCOL = "facebook";

    /**
     * Set by the getFiles callbacks when any page fails, reset at the start of each getFiles call,
     * and read after the blocking request returns.
     */
    boolean isGetFilesError = false;
    /**
     * Photo count taken from the album listing's "count" field; it stays 0 for photos, the root
     * and instances filled only by update.
     */
    int childrenCount = 0;
    /**
     * Shared by update and updatePhotoParent: either callback may set it, and update throws once
     * its request has returned.
     */
    boolean isUpdateError = false;

    public static Uri buildUri(final String account, final String docId) {

        if (account == null || docId == null) {
            return null;
        }

        return Uri.parse((PROTOCOL + "://") + account + '/' + docId);
    }

    /**
     * Delegates to the String constructor, so the same account and id checks apply.
     */
    private FacebookFile(final Uri uri) throws MalformedURLException {
        this(uri.toString());
    }

    public FacebookFile(final Parcel in) {
        super(in);
    }

    public FacebookFile(final String url) throws MalformedURLException {
        try {
            final Uri uri = Uri.parse(url);
            account = uri.getAuthority();
            docId = uri.getPath().substring(1);
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(docId)) {
                throw new MalformedURLException();
            }
            this.uri = uri;
        } catch (final Exception e) {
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
        return false;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public boolean delete(final Context context) {
        return false;
    }

    @Override
    public long dirLength(final Context context, final SizeCalculatorListener listener) {
        // Not supported
        return 0;
    }

    @Override
    public boolean exists() {
        return true;
    }

    /**
     * The full URI string serves as the path, and it is also the key under which update stores
     * this item in the app's file cache and getParent looks it up.
     */
    @Override
    public String getAbsolutePath() {
        return uri.toString();
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public int getBookmarkIcon(final boolean light) {
        return light ? R.drawable.ic_action_facebook : R.drawable.ic_action_facebook_dark;
    }

    /**
     * Local copy path is this item's cache folder plus its display name; any failure, including a
     * null cache folder, gives null.
     */
    @Override
    public IFile getCache(final Context context) {
        try {
            return IFile.getFile(new File(getCacheFolder(context).getAbsolutePath(), getName())
                    .getAbsolutePath());
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the first external cache directory, creating it and a ".nomedia" marker if missing, and
     * names the returned entry by the MD5 of the account followed by docId. Failing to create the
     * marker is ignored; any other failure prints its stack trace and gives null.
     */
    @Override
    public IFile getCacheFolder(final Context context) {
        try {
            final File[] dirs = ContextCompat.getExternalCacheDirs(context);
            final File cacheFolder = dirs[0];
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
            try {
                // don't get picked by Gallery app
                final File nomedia = new File(cacheFolder, ".nomedia");
                if (!nomedia.exists()) {
                    nomedia.createNewFile();
                }
            } catch (final IOException ex) {
            }
            return IFile.getFile(new File(cacheFolder, Tools.md5(getAccount()) + docId).getAbsolutePath());
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ignores showHidden and returns the count stored by an album listing, without querying the
     * network.
     */
    @Override
    public int getChildrenCount(final boolean showHidden) {
        return childrenCount;
    }

    @Override
    public String getExtension() {
        return null;
    }

    /**
     * Folders give "" and every photo gives "jpg", whatever its mime; the TYPE comparator sorts on
     * this value.
     */
    @Override
    public String getFileExtension() {
        if (isDirectory()) {
            return "";
        } else {
            return "jpg";
        }
    }

    @Override
    public IFile[] getFiles(final Context context) {
        return getFiles(context, null);
    }

    /**
     * Clears the error flag, then runs one blocking Graph request: "/me/albums" for the root,
     * otherwise "/<docId>/photos". The callback collects children in a local list. The method
     * returns null on any error, and otherwise the list as an array, which may be empty. The
     * filter is called with a null directory and the child's name.
     */
    @Override
    public IFile[] getFiles(final Context context, final FilenameFilter fFilter) {
        isGetFilesError = false;
        final ArrayList<IFile> list = new ArrayList<IFile>();
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        try {
            // Pauses the calling thread 200 ms after SDK initialization; an interrupt only prints
            // its stack trace, and the request still runs.
            Thread.sleep(200);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        if (isRoot()) {
            // Asks for each album's count, name and creation time, up to 500 albums per page.
            final Bundle params = new Bundle();
            params.putString("fields", "count,name,created_time");
            params.putString("limit", "500");
            // executeAndWait blocks until this callback has run, including for every further page,
            // so the flag and the list read below are complete.
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/albums",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(final GraphResponse response) {
                            // A null or error response sets the flag without clearing the list;
                            // the method's null return is what discards earlier pages in that
                            // case.
                            if (response == null || response.getError() != null) {
                                isGetFilesError = true;
                            } else {
                                try {
                                    final JSONObject jObject = response.getJSONObject();
                                    final JSONArray jArray = jObject.getJSONArray("data");
                                    for (int i = 0; i < jArray.length(); i++) {
                                        final JSONObject jAlbum = jArray.getJSONObject(i);
                                        final String name = jAlbum.getString("name");
                                        final String albumId = jAlbum.getString("id");
                                        // Album children get a null mime, which makes isDirectory
                                        // true, and parentId is the root id, so getParent needs no
                                        // cache lookup for them.
                                        final FacebookFile file = new FacebookFile(FacebookFile.buildUri(account,
                                                albumId));
                                        file.name = name;
                                        file.mime = null;
                                        try {
                                            file.lastModified = FastDateFormat.getInstanceFacebook()
                                                    .parse(jAlbum.getString("created_time")).getTime();
                                        } catch (final Exception e) {
                                            // An unreadable date leaves lastModified at 0, which
                                            // sorts the album before every dated one by time.
                                            file.lastModified = 0;
                                        }
                                        file.childrenCount = jAlbum.optInt("count", 0);
                                        file.parentId = FOLDER_ROOT;
                                        if (fFilter == null || fFilter.accept(null, file.getName())) {
                                            list.add(file);
                                        }
                                    }
                                    // Each next page reuses this same callback, so pages are
                                    // fetched recursively and appended to the same list until the
                                    // SDK gives no further request.
                                    final GraphRequest nextRequest = response
                                            .getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                    if (nextRequest != null) {
                                        nextRequest.setCallback(this);
                                        nextRequest.executeAndWait();
                                    }
                                } catch (final Exception e) {
                                    // A parse failure on any page throws away everything
                                    // collected, including earlier pages, and is reported as an
                                    // error.
                                    list.clear();
                                    isGetFilesError = true;
                                }
                            }
                        }
                    }).executeAndWait();
        } else {
            final Bundle params = new Bundle();
            // Asks for each photo's image variants, creation time and album, up to 500 photos per
            // page.
            params.putString("fields", "images,created_time,album");
            params.putString("limit", "500");
            // Follows the same blocking and paging pattern as the album branch.
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    '/' + docId + "/photos",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(final GraphResponse response) {
                            if (response == null || response.getError() != null) {
                                isGetFilesError = true;
                            } else {
                                try {
                                    final JSONObject jObject = response.getJSONObject();
                                    final JSONArray jArray = jObject.getJSONArray("data");
                                    Tools.log("Facebook request complete. Data retrieved: " + jArray.length());
                                    for (int i = 0; i < jArray.length(); i++) {
                                        final JSONObject jPhoto = jArray.getJSONObject(i);
                                        final String datetime = jPhoto.getString("created_time");
                                        final String fileId = jPhoto.getString("id");
                                        final FacebookFile file = new FacebookFile(FacebookFile.buildUri(account,
                                                fileId));
                                        // Picks links from the image variants: the widest becomes
                                        // imageUri and sets the size, and the narrowest becomes
                                        // thumbnailUri. With widths 720, 130 and 2048, the first
                                        // sets both, 130 takes the thumbnail and 2048 the image;
                                        // among equal widths the first one seen is kept.
                                        final JSONArray jImages = jPhoto.getJSONArray("images");
                                        int maxWidth = 0;
                                        int minWidth = 0;
                                        final int count = jImages.length();
                                        for (int j = 0; j < count; j++) {
                                            final JSONObject jImage = jImages.getJSONObject(j);
                                            final int jImageWidth = jImage.getInt("width");
                                            if (jImageWidth > maxWidth) {
                                                maxWidth = jImageWidth;
                                                file.imageUri = jImage.getString("source");
                                                // The size is an estimate, not a byte count:
                                                // multiplying by 8 and then dividing by 8 leaves
                                                // height times width, and this is scaled by 0.15 and
                                                // truncated, so 1000 by 800 gives 800000 * 0.15 =
                                                // 120000.
                                                file.size = (long) ((jImage.getInt("height") * jImage.getInt("width") * 8
                                                        / 8 * 0.15));
                                            }
                                            // A minWidth of 0 means no variant has been seen yet,
                                            // so the first variant always sets the thumbnail.
                                            if (jImageWidth < minWidth || minWidth == 0) {
                                                minWidth = jImageWidth;
                                                file.thumbnailUri = jImage.getString("source");
                                            }
                                        }
                                        // Photo names are built from the id, so every photo shows
                                        // as "<id>.jpg".
                                        file.name = fileId + ".jpg";
                                        // A non-empty mime marks the item as a file for
                                        // isDirectory.
                                        file.mime = "image/jpg";
                                        try {
                                            file.lastModified = FastDateFormat.getInstanceFacebook().parse(datetime)
                                                    .getTime();
                                        } catch (final Exception e) {
                                            file.lastModified = 0;
                                        }
                                        // A photo missing "album" throws here, and that fails the
                                        // whole listing.
                                        file.parentId = jPhoto.getJSONObject("album").getString("id");
                                        if (fFilter == null || fFilter.accept(null, file.getName())) {
                                            list.add(file);
                                        }
                                    }
                                    final GraphRequest nextRequest = response
                                            .getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                    if (nextRequest != null) {
                                        Tools.log("Facebook requires next page request...");
                                        nextRequest.setCallback(this);
                                        nextRequest.executeAndWait();
                                    }
                                } catch (final Exception e) {
                                    list.clear();
                                    isGetFilesError = true;
                                }
                            }
                        }
                    }).executeAndWait();
        }
        // Returns null rather than an empty array on error, so a failed listing can be told apart
        // from an empty album.
        if (isGetFilesError) {
            Tools.log("Error while getting Facebook files");
            return null;
        }
        return list.toArray(new IFile[list.size()]);
    }

    @Override
    public String getHost() {
        return buildUri(getAccount(), "").toString();
    }

    /**
     * Ignores the requested size and returns the widest image link, or null until a listing or
     * update has set it.
     */
    @Override
    public String getImageUri(final int width, final int height) {
        return imageUri;
    }

    /**
     * Opens the widest image over the network; with no image link, as for folders or before
     * loading, the URL constructor fails and null is returned.
     */
    @Override
    public InputStream getInputStream(final Context context) {
        try {
            final URL urls = new URL(getImageUri(0, 0));
            return urls.openStream();
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    @Override
    public String getMD5() {
        return null;
    }

    @Override
    public String getMime() {
        return mime;
    }

    /**
     * The root always shows "Facebook"; other items use the name set by a listing or by update, or
     * "" when no name is set.
     */
    @Override
    public String getName() {
        if (isRoot()) {
            return "Facebook";
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return "";
    }

    @Override
    public String getName(final IFile forDir) {
        return getName();
    }

    /**
     * Resolves the parent URI in this order: none for the root, then the stored parentId, then the
     * parentId of the copy that update put in the app's file cache under this path. Any exception
     * during the cache lookup, such as a cast to the wrong type, is caught and gives null.
     */
    @Override
    public String getParent(final Context context) {
        if (isRoot()) {
            return null;
        }
        if (!TextUtils.isEmpty(parentId)) {
            return buildUri(account, parentId).toString();
        }
        try {
            final FacebookFile cFile = (FacebookFile) ((CleanApp) context.getApplicationContext()).getFileCache().get(
                    getAbsolutePath());
            if (cFile.parentId != null) {
                return buildUri(cFile.account, cFile.parentId).toString();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String getPublicLink(final Context context) {
        return null;
    }

    /**
     * Read-only storage reports a fixed message instead of the free space.
     */
    @Override
    public String getSpaceLeft(final Context context, final boolean isUpdate) {
        return context.getString(R.string.message_read_only);
    }

    @Override
    public String getStorageName(final Context context) {
        return context.getString(R.string.storage_facebook);
    }

    @Override
    public String getThumbnailUri() {
        return thumbnailUri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * True only for a photo whose cache entry exists and is a file; getCache is called before the
     * context is checked.
     */
    @Override
    public boolean isCached(final Context context) {
        final IFile cachedFile = getCache(context);
        return !isDirectory() && cachedFile != null
                && context != null && cachedFile.isFile() && cachedFile.exists();
    }

    @Override
    public boolean isDescendant(final Context context, final IFile newDir) {
        return false;
    }

    /**
     * The root and any item with a null or empty mime count as folders. This covers albums from
     * listings and items that update finds are not photos.
     */
    @Override
    public boolean isDirectory() {
        if (isRoot()) {
            return true;
        } else if (TextUtils.isEmpty(mime)) {
            return true;
        }
        return false;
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
        return true;
    }

    /**
     * The root is decided only by docId equal to "me/albums", whatever the account.
     */
    @Override
    public boolean isRoot() {
        if (TextUtils.equals(FOLDER_ROOT, docId)) {
            return true;
        }
        return false;
    }

    /**
     * Same account means both items are FacebookFile with equal account strings; a null account
     * makes equals throw, and the catch returns false.
     */
    @Override
    public boolean isSameAccount(final IFile file) {
        try {
            return (file instanceof FacebookFile) && getAccount().equals(file.getAccount());
        } catch (final Exception ex) {
            return false;
        }
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public IFile mkdir(final String newDir, final Context context) {
        return null;
    }

    @Override
    public boolean renameTo(final Context context, final String newName) {
        return false;
    }

    @Override
    public IFile uploadFile(final Context context, final InputStream inputStream, final IFile dir, final String newName, final FileUploadProgressListener listener) {
        return null;
    }

    @Override
    public IFile[] search(final Context context, final String filename, final FilenameFilter fFilter, final SearchProgressListener listener) {
        return new IFile[0];
    }

    /**
     * Refreshes this instance from "/<docId>" with its metadata. The name and creation time are
     * read first. If the metadata type is "photo", updatePhotoParent fetches the album and image
     * links; any other item is treated as an album under the root. The refreshed instance is
     * stored in the app's file cache under its absolute path. Any request or parse failure ends in
     * a plain Exception once the blocking request returns.
     */
    @Override
    public void update(final Context context) throws Exception {
        isUpdateError = false;
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        try {
            Thread.sleep(200);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        final Bundle params = new Bundle();
        // Metadata is requested so that the node type can tell photos from albums.
        params.putString("metadata", "1");
        params.putString("fields", "created_time,name,metadata.fields(type)");
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + docId,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(final GraphResponse response) {
                        if (response == null || response.getError() != null) {
                            isUpdateError = true;
                        } else {
                            // The cache put at the end runs only when parsing succeeded, and it
                            // stores this same object, so getParent on another instance with the
                            // same path can read its parentId.
                            try {
                                final JSONObject jObject = response.getJSONObject();
                                // optString gives "" when the name is missing, so such an album
                                // shows an empty name.
                                name = jObject.optString("name");
                                // A missing or unreadable date keeps the previous lastModified,
                                // whereas listings set 0 in that case.
                                try {
                                    final Date date = FastDateFormat.getInstanceFacebook().parse(
                                            jObject.getString("created_time"));
                                    lastModified = date.getTime();
                                } catch (final Exception ignored) {
                                }
                                final JSONObject jMetadata = jObject.optJSONObject("metadata");
                                String type = null;
                                if (jMetadata != null) {
                                    type = jMetadata.optString("type");
                                }
                                // Any other type, or no metadata at all, is handled as an album.
                                if (type != null && "photo".equals(type)) {
                                    // Runs a second blocking request inside this callback; its
                                    // exception is caught below and becomes isUpdateError. The
                                    // name is then overwritten with the id-based photo name.
                                    updatePhotoParent(context);
                                    name = docId + ".jpg";
                                    mime = "image/jpg";
                                } else {
                                    // Non-photos are placed directly under the root, with a null
                                    // mime so that isDirectory treats them as folders.
                                    parentId = FOLDER_ROOT;
                                    mime = null;
                                }
                                ((CleanApp) context.getApplicationContext()).getFileCache().put(getAbsolutePath(), FacebookFile.this);
                            } catch (final Exception e) {
                                e.printStackTrace();
                                isUpdateError = true;
                            }
                        }
                    }
                }).executeAndWait();
        if (isUpdateError) {
            throw new Exception();
        }
    }

    /**
     * Fetches a photo's album and image variants. parentId is set only when "album" is present,
     * and the image links and size are chosen as in the photo listing: the widest variant gives
     * imageUri and size, the narrowest gives the thumbnail. Throws when its request failed or its
     * response could not be parsed.
     */
    private void updatePhotoParent(final Context context) throws Exception {
        final Bundle params = new Bundle();
        params.putString("fields", "album,images");
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                '/' + docId,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(final GraphResponse response) {
                        if (response == null || response.getError() != null) {
                            isUpdateError = true;
                        } else {
                            try {
                                final JSONObject jObject = response.getJSONObject();
                                // Without an album, the previous parentId stays, and getParent
                                // falls back to the cache.
                                if (jObject.has("album")) {
                                    parentId = jObject.getJSONObject("album").getString("id");
                                }
                                final JSONArray jImages = jObject.getJSONArray("images");
                                int max = 0;
                                int min = 0;
                                for (int i = 0; i < jImages.length(); i++) {
                                    final JSONObject jPicture = jImages.getJSONObject(i);
                                    final int width = jPicture.getInt("width");
                                    if (width > max) {
                                        max = width;
                                        imageUri = jPicture.getString("source");
                                        size = (long) ((jPicture.getInt("height") * jPicture.getInt("width") * 8
                                                / 8 * 0.15));
                                    }
                                    if (width < min || min == 0) {
                                        min = width;
                                        thumbnailUri = jPicture.getString("source");
                                    }
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                                isUpdateError = true;
                            }
                        }
                    }
                }).executeAndWait();
        if (isUpdateError) {
            throw new Exception("Cannot get image size");
        }
    }
}
