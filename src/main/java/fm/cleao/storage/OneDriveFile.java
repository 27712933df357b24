package fm.cleao.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.QueryOption;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.utils.Tools;
import fm.cleao.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FilenameUtils;

public class OneDriveFile extends IFile {

	public static final String PROTOCOL = "onedrive";

	public static final String FOLDER_ROOT = "root";

	/**
	 * Null until `update` or the parent's `getFiles` assigns it; every metadata getter checks for
	 * null first.
	 */
	private Item item = null;

	/**
	 * Used for Microsoft accounts: children are listed with their own thumbnails expanded, plus
	 * the item's thumbnails.
	 */
	private final static String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS = "children(expand=thumbnails),thumbnails";
	/**
	 * Used for every other account type: children without nested thumbnails, plus the item's
	 * thumbnails.
	 */
	private final static String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED = "children,thumbnails";

	/*
	 * uri: onedrive://authority/path
	 * authority: account:443
	 */
	private OneDriveFile(Uri uri) throws MalformedURLException {
		setUri(uri.toString());
	}

	public OneDriveFile(Parcel parcel) {
		super(parcel);
	}

	public OneDriveFile(String url) throws MalformedURLException {
		setUri(url);
	}

	public static Uri buildUri(String account, String docId) {
		if (account != null && docId != null) {
			return Uri.parse(PROTOCOL + "://" + account + ":443/" + docId);
		}
		return null;
	}

	private String getExpansionOptions(IOneDriveClient oneDriveClient) {
		String expandable = null;

		// Only the Microsoft account type gets nested thumbnail expansion; any other type falls to
		// the limited option.
		switch (oneDriveClient.getAuthenticator().getAccountInfo().getAccountType()) {
		case MicrosoftAccount:
			expandable = EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS; // Use thumbnails for MSA
			break;
		default:
			expandable = EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED; // Use thumbnails for AAD
			break;
		}

		return expandable;
	}

	/**
	 * Resolves the URI to a file, then requests the "large" size of thumbnail set "0" for its
	 * docId; any exception yields null.
	 */
	public static InputStream getThumbnailImage(Context c, final String uri) {
		try {
			IFile f = IFile.getFile(uri);
			IOneDriveClient oneDriveClient = OneDriveFile.initAccount(c, f.getAccount());
			return oneDriveClient.getDrive().getItems(f.docId).getThumbnails("0").getThumbnailSize("large")
					.getContent().buildRequest().get();
		} catch (Exception e) {

		}
		return null;
	}

	public static IOneDriveClient initAccount(Context c, String account) throws Exception {

		// Requires the application context to be a CleanApp; otherwise the cast throws and callers
		// treat it as a failure.
		return ((CleanApp) c.getApplicationContext()).getOnedriveService(account);
	}

	/**
	 * Strips the last four characters of the authority, so "acct:443" becomes "acct". A missing
	 * authority throws inside the try and surfaces as MalformedURLException.
	 */
	private void setUri(String newUri) throws MalformedURLException {
		try {
			Uri uri = Uri.parse(newUri);
			String authority = uri.getAuthority();
			this.account = authority.substring(0, authority.length() - 4);
			this.docId = uri.getPath();

			// The empty check runs before slashes are removed, so a path of "/" passes and leaves
			// docId as "", which `getFiles` later maps to root.
			if (TextUtils.isEmpty(this.account) || TextUtils.isEmpty(this.docId)) {
				throw new MalformedURLException();
			} else {
				this.docId = this.docId.replace("/", "");
			}

			// Assigned only after validation, so a rejected URI leaves the previous uri in place.
			this.uri = uri;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MalformedURLException();
		}
	}

	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		public IFile createFromParcel(Parcel in) {
			return new OneDriveFile(in);
		}

		public IFile[] newArray(int size) {
			return new IFile[size];
		}
	};

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean canShareLink() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public int getChildrenCount(boolean countHidden) {
		return 0;
	}

	/**
	 * Walks from this file up through its parents, refreshing each with a network `update`, and
	 * returns true when `file` matches this file or one of its ancestors by absolute path. The
	 * walk ends when desc becomes null or any step throws, either of which yields false.
	 */
	@Override
	public boolean isDescendant(Context c, IFile file) {
		if (file instanceof OneDriveFile) {
			try {
				file.update(c);

				IFile desc = this;
				while (desc != null) {
					desc.update(c);
					if (file.getAbsolutePath().equals(desc.getAbsolutePath())) {
						return true;
					}
					String parent = desc.getParent(c);
					desc = IFile.getFile(parent);
				}
			} catch (Exception e) {

			}
		}
		return false;
	}

	@Override
	public boolean isRoot() {
		return FOLDER_ROOT.equals(this.docId.replace("/", ""));
	}

	@Override
	public boolean isFile() {
		// True while item is null, as is `isDirectory`, so unfetched entries pass both checks.
		return item == null || item.file != null;
	}

	@Override
	public boolean isDirectory() {
		return item == null || item.folder != null;
	}

	public Item getItem() {
		return item;
	}

	@Override
	public long lastModified() {
		try {
			if (item != null) {
				// Milliseconds since the epoch; a missing timestamp throws, is caught, and gives
				// 0.
				return item.lastModifiedDateTime.getTime().getTime();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public long length() {
		if (item != null) {
			return item.size;
		}
		return 0;
	}

	@Override
	public boolean delete(Context c) {
		try {
			// True means only that the delete request raised no exception.
			OneDriveFile.initAccount(c, account).getDrive().getItems(docId).buildRequest().delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isSameAccount(IFile f) {
		try {
			return (f instanceof OneDriveFile) && getAccount().equals(f.getAccount());
		} catch (Exception e) {

		}

		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public IFile[] getFiles(final Context c) {
		return getFiles(c, null);
	}

	@Override
	public String getName() {
		// The root gets a fixed label; otherwise the fetched item's name, or "" before a fetch.
		if (FOLDER_ROOT.equals(this.docId)) {
			return "One Drive";
		}
		return (item != null && !TextUtils.isEmpty(item.name)) ? item.name : "";
	}

	@Override
	public String getName(IFile file) {
		return getName();
	}

	@Override
	public String getParent(Context c) {
		// parentId comes from `update` or `getFiles`, so this is null for a file that has never
		// been fetched.
		return TextUtils.isEmpty(parentId) ? null : buildUri(account, parentId).toString();
	}

	@Override
	public InputStream getInputStream(Context c) {
		try {
			IOneDriveClient oneDriveClient = OneDriveFile.initAccount(c, account);
			return oneDriveClient.getDrive().getItems(docId).getContent().buildRequest().get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getMime() {
		String n = item == null ? null : Utils.getMimeType(item.name);
		return n == null ? "" : n;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getHost() {
		return buildUri(getAccount(), "").toString();
	}

	@Override
	public String getMD5() {
		return null;
	}

	@Override
	public void update(Context c) throws Exception {
		final IOneDriveClient oneDriveClient = OneDriveFile.initAccount(c, account);
		final String protocol = PROTOCOL + "://" + account + ":443/";
		docId = getUri().toString().replace(protocol, "");
		String expandables = getExpansionOptions(oneDriveClient);

		item = oneDriveClient.getDrive().getItems(docId).buildRequest().expand(expandables).get();
		parentId = item.parentReference == null ? null : item.parentReference.id;

		((CleanApp) c.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);
	}

	@Override
	public String getAbsolutePath() {
		return uri.toString();
	}

	@Override
	public String getImageUri(int w, int h) {
		return null;
	}

	@Override
	public String getThumbnailUri() {
		return null;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public long dirLength(Context context, SizeCalculatorListener l) {
		return 0;
	}

	/**
	 * Returns the value stored in default SharedPreferences under this account's key, or null when
	 * nothing is stored.
	 */
	@Override
	public String getSpaceLeft(Context c, boolean forceReload) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String left = prefs.getString("bookmark:onedrive:spaceLeft:" + getAccount(), null);
		long last = prefs.getLong("bookmark:onedrive:spaceLeftLastUpdate:" + getAccount(), 0L);
		long now = System.currentTimeMillis();
		return left;
	}

	@Override
	public String getPublicLink(Context c) {
		return null;
	}

	@Override
	public String getExtension() {
		// Returns null for directories, which includes any file not yet fetched;
		// `getFileExtension` returns "" in the same case.
		if (isDirectory())
			return null;
		return FilenameUtils.getExtension(getName());
	}

	@Override
	public int getBookmarkIcon(boolean light) {
		return light ? R.drawable.icon_onedrive_cloud : R.drawable.icon_onedrive_cloud_light;
	}

	@Override
	public boolean isReadOnlyStorage() {
		return false;
	}

	/**
	 * Creates a child carrying a Folder facet under docId and returns a file for the new item's
	 * id. Returns null when this entry is a file or the request fails.
	 */
	@Override
	public IFile mkdir(String folder, Context c) {
		try {
			if (isDirectory()) {
				final IOneDriveClient oneDriveClient = OneDriveFile.initAccount(c, account);

				Item folderToCreate = new Item();
				folderToCreate.name = folder;
				folderToCreate.folder = new Folder();
				Item driveItem = oneDriveClient.getDrive().getItems(docId).getChildren().buildRequest()
						.create(folderToCreate);
				return IFile.getFile(buildUri(getAccount(), driveItem.id).toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean renameTo(Context c, String to) {
		try {
			// Rejects a target equal to docId or, ignoring case, to the current name; for example,
			// "Report.PDF" over "report.pdf" returns false without a request.
			if (FilenameUtils.equalsNormalizedOnSystem(docId, to)) {
				return false;
			} else if (to.toLowerCase(Locale.US).equals(this.getName().toLowerCase(Locale.US))) {
				return false;
			}

			final IOneDriveClient oneDriveClient = OneDriveFile.initAccount(c, account);

			// Only id and name are set, so the update request carries just the new name.
			Item renamedItem = new Item();
			renamedItem.id = docId;
			renamedItem.name = to;
			oneDriveClient.getDrive().getItems(docId).buildRequest().update(renamedItem);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public IFile uploadFile(Context c, InputStream inputStream, IFile srcFile, String fileName,
			FileUploadProgressListener listener) {
		try {
			final IOneDriveClient oneDriveClient = OneDriveFile.initAccount(c, account);

			// Fail instead of renaming when the name already exists on the drive
			QueryOption requestOption = new QueryOption("@name.conflictBehavior", "fail");

			// Reads the entire stream into memory before sending, so memory use grows with the
			// file size.
			byte[] buffer = IOUtils.toByteArray(inputStream);

			// Puts the content at the child path named fileName under docId; any failure,
			// including a name conflict, returns null.
			Item uploaded = oneDriveClient.getDrive().getItems(docId).getChildren().byId(fileName).getContent()
					.buildRequest(Collections.singletonList(requestOption)).put(buffer);

			return IFile.getFile(buildUri(getAccount(), uploaded.id).toString());
		} catch (Exception e) {

		}
		return null;
	}

	@Override
	public IFile getCache(Context c) {
		try {
			// The cached copy is a local file named after this item inside `getCacheFolder`.
			return IFile.getFile(new File(getCacheFolder(c).getAbsolutePath(), getName()).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isCached(Context c) {
		IFile cache = getCache(c);
		// Compares lengths only; length is 0 while item is null.
		return cache != null && !isDirectory() && c != null && cache.isFile() && cache.exists()
				&& this.length() == cache.length();
	}

	@Override
	public IFile getCacheFolder(Context c) {
		try {
			// Uses the first external cache directory and creates it if needed; a failure to
			// create .nomedia is ignored.
			File cacheRoot = ContextCompat.getExternalCacheDirs(c)[0];
			if (!cacheRoot.exists())
				cacheRoot.mkdirs();
			try {
				File noMedia = new File(cacheRoot, ".nomedia");
				if (!noMedia.exists())
					noMedia.createNewFile();
			} catch (IOException e1) {
			}
			// docId is a bare id without slashes, so the item's own id keeps its folder apart.
			String docIdFolder = File.separator + docId;
			// The local path is built as cacheRoot / md5(account) / docId / the `getMD5` segment.
			return IFile.getFile(
					new File(cacheRoot, Tools.md5(getAccount()) + docIdFolder + File.separator + getMD5()).getAbsolutePath());
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public IFile[] getFiles(Context context, FilenameFilter f) {
		ArrayList<IFile> ret = new ArrayList<IFile>();
		try {

			final IOneDriveClient oneDriveClient = OneDriveFile.initAccount(context, account);
			// An empty docId is replaced with root and stored, so later calls on this object also
			// address root.
			if (docId.equals("")) {
				docId = FOLDER_ROOT;
			}

			// Create the expansion option for Children and Thumbnails specific
			// to Account Types
			String expandables = getExpansionOptions(oneDriveClient);
			// Iterates only the first page of children returned by the request.
			for (Item item : oneDriveClient.getDrive().getItems(docId).buildRequest().expand(expandables).get().children
					.getCurrentPage()) {
				// Each child is preset with its item, name, id and parentId, so its getters work
				// without a separate `update`.
				OneDriveFile child = new OneDriveFile(buildUri(account, item.id));
				child.parentId = docId;
				child.name = item.name;
				child.docId = item.id;
				child.item = item;
				if (f == null) {
					ret.add(child);
				} else if (f.accept(null, child.getName())) {
					ret.add(child);
				}
				Tools.log("OneDrive file: " + child.getName());
			}

		} catch (Exception e) {
			// Any failure returns null rather than an empty array.
			return null;
		}

		return ret.toArray(new IFile[ret.size()]);
	}

	@Override
	public String getStorageName(Context c) {
		return c.getString(R.string.storage_onedrive);
	}

	@Override
	public IFile[] search(Context context, String query, FilenameFilter f, SearchProgressListener l) {
		// Search returns an empty array for every query.
		return new IFile[] {};
	}

	public void logout(Context c) {
		try {
			// Failures while fetching the client or logging out are ignored.
			OneDriveFile.initAccount(c, account).getAuthenticator().logout();
		} catch (Exception e) {
		}
	}

	@Override
	public String getFileExtension() {
		if (isDirectory())
			return "";
		return FilenameUtils.getExtension(getName());
	}

}
