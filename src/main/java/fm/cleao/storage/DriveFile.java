package fm.cleao.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.activities.GoogleDriveAuthActivity;
import fm.cleao.utils.Tools;

import java.io.BufferedInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Fields such as account, docId, mime, size and the link strings are inherited from IFile and set
 * either by the URI constructor or by setupFile.
 */
public class DriveFile extends IFile {

    public static final String FOLDER_ROOT = "root";
    public static final String PROTOCOL = "drive";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String ACCOUNT_PREFS_NAME = "drive_prefs";
    public static final String ACCESS_TOKEN_NAME = "ACCESS_TOKEN";
    public static final String REFRESH_TOKEN_NAME = "REFRESH_TOKEN";
    /**
     * Token left inside imageUri by setupFile and replaced with a pixel width in getImageUri.
     */
    public static final String SIZE_PLACEHOLDER = "[[!SIZE]]";

    /**
     * Rebuilds a DriveFile from a Parcel through the Parcel constructor, which delegates all field
     * reading to IFile.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {

        @Override
        public IFile createFromParcel(final Parcel in) {
            return new DriveFile(in);
        }

        @Override
        public IFile[] newArray(final int size) {
            return new IFile[size];
        }
    };
    /**
     * Partial-response field list covering every field setupFile reads, plus id for building child
     * URIs and labels/trashed for the trash check in listing and search.
     */
    private static final String REQUIRED_FIELDS =
            "explicitlyTrashed,exportLinks,downloadUrl,fileSize,id,labels/trashed,md5Checksum,mimeType,"
                    + "modifiedDate,parents/id,thumbnailLink,title,webContentLink";

    /**
     * Lets a Uri from buildUri be turned into a DriveFile through the same parsing as the String
     * form.
     */
    private DriveFile(final Uri uri) throws MalformedURLException {
        this(uri.toString());
    }

    public DriveFile(final Parcel in) {
        super(in);
    }

    /**
     * Splits the URI into account and docId; any parse error or empty part is rethrown as
     * MalformedURLException.
     */
    public DriveFile(final String uri) throws MalformedURLException {
        try {
            final Uri urlTemp = Uri.parse(uri);
            final String driveAccount =
                    urlTemp.getAuthority();

            // we assume that the uri always carries the ":443" port suffix
            account = driveAccount.substring(0, driveAccount.length() - 4);
            docId = urlTemp.getPath().substring(1);
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(docId)) {
                throw new MalformedURLException();
            }
            this.uri = urlTemp;
        } catch (final Exception e) {
            e.printStackTrace();
            throw new MalformedURLException();
        }
    }

    /**
     * Returns null when either part is null; the ":443" suffix is always added because the
     * constructor strips exactly four characters from the authority.
     */
    public static Uri buildUri(final String account, final String docId) {
        if (account == null || docId == null) {
            return null;
        }
        return Uri.parse(PROTOCOL + "://" + account + ":443" + "/" + docId);
    }

    /**
     * Builds a Drive client from the stored credentials for this account and registers it in
     * CleanApp; the root URL can be overridden through the "drive.root.url" system property.
     */
    public static void initAccount(final Context context, final String accountName) throws Exception {
        final Credential credential =
                GoogleDriveAuthActivity.getStoredCredentials(accountName, context);

        final Drive service =
                new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(),
                        new JacksonFactory(), credential).setApplicationName("Clean File Manager")
                        .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                        .build();
        // Listing the root's children acts as a probe: if the credentials fail, this throws before
        // the service is registered, so isAccountInitialized stays false.
        service.children().list(DriveFile.FOLDER_ROOT).execute();
        ((CleanApp) context.getApplicationContext()).addDriveService(accountName, service);
    }

    /**
     * Only checks that CleanApp holds a service for the account; it does not contact Drive.
     */
    public static boolean isAccountInitialized(final Context context, final String account) {
        if (account == null || context == null) {
            return false;
        }
        final Drive service = ((CleanApp) context.getApplicationContext()).getDriveService(account);
        return service != null ? true : false;
    }

    // escapes a value for use inside a quoted Drive query literal
    private static String escapeQueryValue(final String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added for a
        // quote would itself be doubled; "O'Neil" becomes "O\'Neil".
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Copies Drive metadata into df; each optional field sits in its own try so a missing value
     * leaves only that field at its previous value.
     */
    private void setupFile(final File file, final DriveFile df) {
        df.name = file.getTitle();
        df.mime = file.getMimeType();
        df.lastModified = file.getModifiedDate().getValue();

        try {
            // Thumbnails are only derived for image and video types; a missing thumbnail link
            // raises a NullPointerException that is swallowed, leaving both URIs unset.
            if (df.mime.startsWith("image") || df.mime.startsWith("video")) {
                String thumbLink = file.getThumbnailLink();
                // by default it's s220, we want smaller version
                df.thumbnailUri =
                        thumbLink.endsWith("=s220") ? thumbLink.substring(0, thumbLink.length() - 4)
                                + "s80" : thumbLink;
                // Dropping the last four characters of "...=s220" leaves "...=", so the thumbnail
                // becomes "...=s80" and the image URI "...=s[[!SIZE]]"; links without that suffix
                // are used unchanged for both.
                df.imageUri =
                        thumbLink.endsWith("=s220") ? thumbLink.substring(0, thumbLink.length() - 4)
                                + "s" + SIZE_PLACEHOLDER : thumbLink;
            }
        } catch (final NullPointerException e1) {
        }

        // The size getter returns a boxed Long, so an absent size throws on unboxing and the
        // previous size is kept.
        try {
            df.size = file.getFileSize();
        } catch (final NullPointerException e1) {
        }

        try {
            df.md5 = file.getMd5Checksum();
        } catch (final NullPointerException e1) {
        }
        // When there is no parent list, as for the Drive root, the name falls back to the account.
        try {
            df.parentId = file.getParents().get(0).getId();
        } catch (final Exception e1) {
            df.name = account;
        }

        // Google Docs have no direct download, so the PDF export link replaces it and size is set
        // to -1; uploadFile relies on that by not declaring a length for such sources.
        try {
            df.downloadUri = file.getDownloadUrl();
            if (FileTools.isGoogleDocs(df.getMime())) {
                df.downloadUri = file.getExportLinks().get("application/pdf");
                df.size = -1;
            }
        } catch (final NullPointerException e) {
        }

        // Absent trash flag throws on unboxing and leaves exists unchanged.
        try {
            df.exists = !file.getExplicitlyTrashed();
        } catch (final Exception e) {
        }

        try {
            df.webContentLink = file.getWebContentLink();
        } catch (final Exception e) {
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

    /**
     * Public links are only offered for Google Docs items.
     */
    @Override
    public boolean canShareLink() {
        return FileTools.isGoogleDocs(getMime());
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    /**
     * Moves the item to the Drive trash rather than deleting it permanently; any failure,
     * including no registered service for the account, returns false.
     */
    @Override
    public boolean delete(final Context context) {
        try {
            final Drive service =
                    ((CleanApp) context.getApplicationContext()).getDriveService(this.account);
            service.files().trash(docId).execute();
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For the root the account's quota bytes used is returned instead of walking the tree; for
     * folders the sizes of all children are summed recursively.
     */
    @Override
    public long dirLength(final Context context, final SizeCalculatorListener listener) {
        long length = 0;

        if (isRoot()) {
            try {
                length = getAbout(context).getQuotaBytesUsed();
            } catch (final Exception e) {
            }
        } else {
            // Plain files return 0 here, since only directories are walked.
            if (docId != null && isDirectory()) {
                try {
                    final IFile[] files = getFiles(context);

                    for (final IFile file : files) {
                        // Cancellation stops the walk and returns the partial sum gathered so far.
                        if (listener != null && listener.isCancelled()) {
                            break;
                        }

                        if (file.isDirectory()) {
                            length += file.dirLength(context, listener);
                        } else {
                            length += file.length();
                        }
                    }
                } catch (final Exception e) {
                    // Any failure during the walk discards the partial sum and reports 0.
                    e.printStackTrace();
                    length = 0;
                }
            }
        }

        return length;
    }

    @Override
    public boolean exists() {
        return exists;
    }

    /**
     * Initializes the account's Drive client on demand before asking for quota and user data;
     * returns null on any failure.
     */
    public About getAbout(final Context context) {
        try {
            if (!isAccountInitialized(context, getAccount())) {
                Tools.log("Need to init Drive: " + getAccount());
                initAccount(context, getAccount());
            }
            final Drive service =
                    ((CleanApp) context.getApplicationContext()).getDriveService(this.account);
            return service.about().get().execute();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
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
    public int getBookmarkIcon(final boolean light) {
        return light ? R.drawable.ic_action_drive : R.drawable.ic_action_drive_dark;
    }

    /**
     * Cache path is the cache folder plus the item name, with ".pdf" added for Google Docs since
     * they download as PDF.
     */
    @Override
    public IFile getCache(final Context context) {
        try {
            String cacheFile = getName();
            if (FileTools.isGoogleDocs(getMime())) {
                cacheFile += "." + getExtension();
            }
            final java.io.File baseDir = new java.io.File(getCacheFolder(context).getAbsolutePath());
            final java.io.File cFile = new java.io.File(baseDir, cacheFile);
            // Rejects names such as "../x" whose canonical path would leave the cache folder,
            // returning null.
            if (!cFile.getCanonicalPath().startsWith(
                    baseDir.getCanonicalPath() + java.io.File.separator)) {
                return null;
            }
            return IFile.getFile(cFile.getAbsolutePath());
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cache layout is external cache dir / md5 of account / file md5, so identical content under
     * one account shares a folder.
     */
    @Override
    public IFile getCacheFolder(final Context context) {
        try {
            java.io.File dir;

            // use the first external cache directory
            final java.io.File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
            // Takes the first entry returned, which is the primary external storage's cache
            // directory.
            dir = externalCacheDirs[0];

            // create .nomedia file just to be sure
            try {
                // A .nomedia file keeps the media scanner from indexing cached downloads; failure
                // to create it is ignored.
                dir.mkdirs();
                java.io.File nomediaFile;
                nomediaFile = new java.io.File(dir, ".nomedia");
                if (!nomediaFile.exists()) {
                    nomediaFile.createNewFile();
                }
            } catch (final IOException e) {
            }

            final java.io.File cacheDir =
                    new java.io.File(dir, Tools.md5(getAccount()) + java.io.File.separator + getMD5());

            return IFile.getFile(cacheDir.getAbsolutePath());
        } catch (final Exception e) {
        }
        return null;
    }

    @Override
    public int getChildrenCount(final boolean showHidden) {
        return 0;
    }

    public String getDocId() {
        return docId;
    }

    /**
     * Google Docs report "pdf" because their content is fetched as a PDF export; directories have
     * no extension.
     */
    @Override
    public String getExtension() {
        return isDirectory() ? null
                : FileTools.isGoogleDocs(getMime()) ? "pdf" : FilenameUtils.getExtension(getName());
    }

    @Override
    public String getFileExtension() {
        return isDirectory() ? "" : FilenameUtils.getExtension(getName());
    }

    @Override
    public IFile[] getFiles(final Context context) {
        return getFiles(context, null);
    }

    /**
     * Lists this folder's children page by page, skipping trashed items and applying the optional
     * name filter; returns null only if the outer request cannot be built.
     */
    @Override
    public IFile[] getFiles(final Context context, final FilenameFilter filter) {
        try {
            final Drive service =
                    ((CleanApp) context.getApplicationContext()).getDriveService(this.account);
            // The docId is placed into the query as a quoted literal, and fields are limited to
            // the page token and REQUIRED_FIELDS per item.
            final Drive.Files.List request =
                    service
                            .files()
                            .list()
                            .setQ("'" + docId + "' in parents and trashed = false")
                            .setFields("nextPageToken,items(" + REQUIRED_FIELDS + ")");

            final ArrayList<IFile> files = new ArrayList<IFile>();

            do {
                try {
                    final FileList childList = request.execute();
                    for (final File item : childList.getItems()) {
                        // skip if item has been explicitly trashed or it is
                        // part of the trashed labels
                        boolean trashed = false;
                        // Trash is checked on the client too; a missing flag or labels object
                        // throws and the item is treated as not trashed.
                        try {
                            if (item.getExplicitlyTrashed() || item.getLabels().getTrashed()) {
                                trashed = true;
                            }
                        } catch (final NullPointerException e) {
                        }
                        if (trashed) {
                            continue;
                        }
                        final DriveFile df = new DriveFile(buildUri(account, item.getId()));
                        setupFile(item, df);
                        // The filter receives a null directory and only the item name.
                        if (filter == null) {
                            files.add(df);
                        } else if (filter.accept(null, df.getName())) {
                            files.add(df);
                        }
                    }
                    // An empty or null next token ends the loop below.
                    request.setPageToken(childList.getNextPageToken());
                } catch (final IOException e) {
                    // A failed page ends paging but keeps the items already collected, so the
                    // result can be partial.
                    System.out.println("An error occurred: " + e);
                    request.setPageToken(null);
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            return files.toArray(new IFile[files.size()]);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getHost() {
        return buildUri(getAccount(), "").toString();
    }

    /**
     * Only the width is used; the result is written back into imageUri, so after the first call
     * with positive sizes the placeholder is gone and later sizes have no effect.
     */
    @Override
    public String getImageUri(int width, int height) {
        if (imageUri != null && width > 0 && height > 0) {
            imageUri = imageUri.replace(SIZE_PLACEHOLDER, "" + width);
        }
        return imageUri;
    }

    /**
     * Fetches downloadUri through the Drive client's request factory so the account's credentials
     * are sent; the caller owns the returned stream, and null is returned on failure.
     */
    @Override
    public InputStream getInputStream(final Context context) {
        try {
            final Drive drive =
                    ((CleanApp) context.getApplicationContext()).getDriveService(account);
            Tools.log("Download URL: " + downloadUri);
            final HttpResponse resp =
                    drive.getRequestFactory().buildGetRequest(new GenericUrl(downloadUri)).execute();
            return resp.getContent();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getMD5() {
        return md5;
    }

    /**
     * Directories report no mime type even though mime holds the folder type.
     */
    @Override
    public String getMime() {
        return isFile() ? mime : null;
    }

    /**
     * The root shows the account as its name; an unset name yields an empty string, never null.
     */
    @Override
    public String getName() {
        if (FOLDER_ROOT.equals(docId)) {
            return account;
        } else if (!TextUtils.isEmpty(name)) {
            return name;
        }

        return "";
    }

    /**
     * Adds ".pdf" for Google Docs when asked by a non-Drive file, e.g. a local destination that
     * will receive the PDF export.
     */
    @Override
    public String getName(final IFile caller) {
        return FileTools.isGoogleDocs(getMime()) && !(caller instanceof DriveFile) ? getName()
                + ".pdf"
                : getName();
    }

    /**
     * Uses the parent id from metadata, or the copy stored by update in the application file
     * cache; the root and unknown parents give null.
     */
    @Override
    public String getParent(final Context context) {
        if (FOLDER_ROOT.equals(docId)) {
            return null; // we won't go back from DriveFile account
        } else if (!TextUtils.isEmpty(parentId)) {
            return buildUri(account, parentId).toString();
        } else {
            // let's try to read from cache
            try {
                // A missing cache entry or a non-Drive entry throws and is caught, falling through
                // to null.
                final DriveFile cachedVersion =
                        (DriveFile) ((CleanApp) context.getApplicationContext()).getFileCache()
                                .get(getAbsolutePath());
                if (cachedVersion.parentId != null) {
                    return buildUri(cachedVersion.account, cachedVersion.parentId).toString();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Grants anyone-with-link read access, then reloads metadata so webContentLink reflects the
     * shared file; returns null on any failure.
     */
    @Override
    public String getPublicLink(final Context context) {
        try {
            final Permission permission = new Permission();
            permission.setType("anyone");
            permission.setRole("reader");
            permission.setValue("");
            permission.setWithLink(true);

            final Drive service =
                    ((CleanApp) context.getApplicationContext()).getDriveService(this.account);
            service.permissions().insert(getId(), permission).execute();

            // get the link
            this.update(context);
            return webContentLink != null ? webContentLink : null;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the formatted free-space string saved in preferences per account, refreshing it from
     * Drive only when forceUpdate is set and the last refresh is over 15 minutes old.
     */
    @Override
    public String getSpaceLeft(final Context context, final boolean forceUpdate) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String spaceLeft = prefs.getString("bookmark:drive:spaceLeft:" + getAccount(), null);
        final long lastUpdate =
                prefs.getLong("bookmark:drive:spaceLeftLastUpdate:" + getAccount(), 0);
        // The saved time defaults to 0, so the first forced call always refreshes; without a
        // forced refresh a never-saved account yields null.
        final long diff = System.currentTimeMillis() - lastUpdate;

        // update only every 15 mins
        if (forceUpdate && diff > (1000 * 60 * 15)) {
            try {
                final About about = getAbout(context);

                final String totalStorage =
                        Tools.humanReadableByteCount(about.getQuotaBytesTotal(), false);

                // Free space is total quota minus aggregate bytes used, formatted alongside the
                // total with the message_bytes_card string.
                spaceLeft =
                        context.getString(R.string.message_bytes_card,
                                Tools.humanReadableByteCount(
                                        about.getQuotaBytesTotal()
                                                - about.getQuotaBytesUsedAggregate(), false),
                                totalStorage);

                prefs.edit().putString("bookmark:drive:spaceLeft:" + getAccount(), spaceLeft)
                        .commit();
                prefs.edit()
                        .putLong("bookmark:drive:spaceLeftLastUpdate:" + getAccount(),
                                System.currentTimeMillis()).commit();
                Tools.log("Updating space left on Drive account: " + getAccount());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return spaceLeft;
    }

    @Override
    public String getStorageName(final Context context) {
        return context.getString(R.string.storage_drive);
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
     * A download counts as cached only if the local copy exists as a file and its length equals
     * the Drive size; Google Docs have size -1 and never match.
     */
    @Override
    public boolean isCached(final Context context) {
        final IFile cache = getCache(context);
        if (isDirectory() || cache == null || context == null) {
            return false;
        }
        return cache.isFile() && cache.exists() && length() == cache.length() ? true : false;
    }

    /**
     * Walks up from this item through parent URIs, refreshing each from Drive, and succeeds when a
     * path equals the parent's; stops when no parent is found or any step throws.
     */
    @Override
    public boolean isDescendant(final Context context, final IFile parent) {
        try {
            if (!(parent instanceof DriveFile)) {
                return false;
            }

            // Refreshing the parent first makes sure its metadata, and so its cache entry, is
            // current before comparison.
            parent.update(context);

            IFile aux = this;
            while (aux != null) {
                aux.update(context);
                if (parent.getAbsolutePath().equals(aux.getAbsolutePath())) {
                    return true;
                }
                aux = IFile.getFile(aux.getParent(context));
            }
        } catch (final Exception e) {
        }
        return false;
    }

    /**
     * Root, an unset mime and the Drive folder mime all count as directories, so a DriveFile not
     * yet filled by setupFile is treated as a folder.
     */
    @Override
    public boolean isDirectory() {
        return FOLDER_ROOT.equals("" + docId) ? true : TextUtils.isEmpty(mime) ? true
                : "application/vnd.google-apps.folder".equals(mime) ? true : false;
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
        return FOLDER_ROOT.equals(docId) ? true : false;
    }

    @Override
    public boolean isSameAccount(final IFile file) {
        try {
            return file instanceof DriveFile && getAccount().equals(file.getAccount()) ? true
                    : false;
        } catch (final Exception e) {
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

    /**
     * Creates a Drive folder with the given title inside this folder; returns null when this is
     * not a directory or the request fails.
     */
    @Override
    public IFile mkdir(final String child, final Context context) {
        try {
            if (isDirectory()) {
                final Drive service =
                        ((CleanApp) context.getApplicationContext()).getDriveService(this.account);

                final File file = new File();
                file.setTitle(child);
                file.setMimeType("application/vnd.google-apps.folder");
                // Drive folders are created by inserting a file with the folder mime type and this
                // item as parent.
                file.setParents(Arrays.asList(new ParentReference().setId(getDocId())));

                final File dir = service.files().insert(file).execute();
                return IFile.getFile(buildUri(getAccount(), dir.getId()).toString());
            }
        } catch (final Exception e) {
        }

        return null;
    }

    /**
     * Sends an update carrying only the new title; returns false on any failure.
     */
    @Override
    public boolean renameTo(final Context context, final String name) {
        try {
            final Drive service =
                    ((CleanApp) context.getApplicationContext()).getDriveService(this.account);

            final File file = new File();

            // File's new metadata.
            file.setTitle(name);

            service.files().update(docId, file).execute();
            return true;
        } catch (final Exception e) {
        }

        return false;
    }

    /**
     * Searches titles across the whole account rather than just this folder, with the same paging,
     * trash skipping and filtering as getFiles.
     */
    @Override
    public IFile[] search(final Context context, final String queryString,
            final FilenameFilter filter, final SearchProgressListener listener) {
        try {
            final Drive service =
                    ((CleanApp) context.getApplicationContext()).getDriveService(this.account);
            // The search text is escaped because it is user input placed inside a quoted query
            // literal.
            final Drive.Files.List request =
                    service
                            .files()
                            .list()
                            .setQ("title contains '" + escapeQueryValue(queryString) + "' and trashed = false")
                            .setFields("nextPageToken,items(" + REQUIRED_FIELDS + ")");

            final ArrayList<IFile> files = new ArrayList<IFile>();

            do {
                try {
                    final FileList childList = request.execute();
                    for (final File item : childList.getItems()) {
                        // skip if item has been explicitly trashed or it is
                        // part of the trashed labels
                        boolean trashed = false;
                        try {
                            if (item.getExplicitlyTrashed() || item.getLabels().getTrashed()) {
                                trashed = true;
                            }
                        } catch (final NullPointerException e) {
                        }
                        if (trashed) {
                            continue;
                        }
                        final DriveFile df = new DriveFile(buildUri(account, item.getId()));
                        setupFile(item, df);
                        if (filter == null) {
                            files.add(df);
                        } else if (filter.accept(null, df.getName())) {
                            files.add(df);
                        }
                    }
                    request.setPageToken(childList.getNextPageToken());
                } catch (final IOException e) {
                    System.out.println("An error occurred: " + e);
                    request.setPageToken(null);
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            return files.toArray(new IFile[files.size()]);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reloads this item's metadata from Drive, initializing the account's client on demand, and
     * stores the refreshed object in the application file cache under its absolute path.
     */
    @Override
    public void update(final Context context) throws Exception {
        if (!isAccountInitialized(context.getApplicationContext(), getAccount())) {
            Tools.log("Need to init Drive: " + getAccount());
            initAccount(context.getApplicationContext(), getAccount());
        }
        final Drive service =
                ((CleanApp) context.getApplicationContext()).getDriveService(this.account);
        final File file =
                service.files().get(getDocId())
                        .setFields(DriveFile.REQUIRED_FIELDS).execute();
        // Metadata is written into this same object, so existing references see the refreshed
        // values.
        setupFile(file, this);
        ((CleanApp) context.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);
    }

    /**
     * Writes into this folder either by a server-side copy or by a chunked media upload of
     * inputStream; returns the new item, or null on failure with the stream closed.
     */
    @Override
    public IFile uploadFile(final Context context, final InputStream inputStream, final IFile df,
            final String fileName, final FileUploadProgressListener pl) {
        try {
            final Drive service =
                    ((CleanApp) context.getApplicationContext()).getDriveService(this.account);
            // Within the same account, Drive copies server-side and the input stream is only
            // closed on this path.
            if (isSameAccount(df)) {
                Tools.log("Creating a copy of another Google Drive file...");
                final File copiedFile = new File();
                copiedFile.setTitle(fileName);

                final List<ParentReference> parents = new ArrayList<ParentReference>();
                parents.add(new ParentReference().setId(getId()));
                copiedFile.setParents(parents);

                // The source's content is duplicated by Drive; the stream is not read on this
                // path.
                final File file = service.files().copy(df.getId(), copiedFile).execute();

                IOUtils.closeQuietly(inputStream);

                return IFile.getFile(buildUri(getAccount(), file.getId()).toString());
            } else {
                final File body = new File();
                body.setTitle(fileName);
                final String requestedMime = df.getMime();
                boolean originalIsGd = true;
                // A Google Docs source arrives as its PDF export, so the upload is declared as PDF
                // instead of the original Docs type.
                if (FileTools.isGoogleDocs(requestedMime)) {
                    originalIsGd = true;
                    body.setMimeType("application/pdf");
                } else {
                    originalIsGd = false;
                    body.setMimeType(requestedMime);
                }
                // Keeps the source's modification time on the uploaded copy.
                body.setModifiedDate(new DateTime(df.lastModified()));

                // Without a docId no parent is set on the new file.
                if (docId != null && docId.length() > 0) {
                    body.setParents(Arrays.asList(new ParentReference().setId(docId)));
                }

                final InputStreamContent mediaContent =
                        new InputStreamContent(body.getMimeType(),
                                new BufferedInputStream(inputStream));

                // in case of non-gd (binary) we need to specify length
                if (!originalIsGd) {
                    // Google Docs sources carry size -1 from setupFile, so a length is declared
                    // only for ordinary files.
                    mediaContent.setLength(df.length());
                }

                final Drive.Files.Insert insert = service.files().insert(body, mediaContent);
                final MediaHttpUploader uploader = insert.getMediaHttpUploader();
                // Direct upload is disabled so the uploader sends the content in minimum-size
                // chunks, which lets the progress listener report per chunk.
                uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                uploader.setDirectUploadEnabled(false);
                uploader.setProgressListener(pl);
                final File file = insert.execute();

                // The stream is closed here on success and in the catch below on failure.
                inputStream.close();

                return IFile.getFile(buildUri(getAccount(), file.getId()).toString());
            }
        } catch (final Exception e) {
            try {
                inputStream.close();
            } catch (final Exception e1) {
            }
            e.printStackTrace();
        }

        return null;
    }
}
