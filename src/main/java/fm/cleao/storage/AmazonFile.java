package fm.cleao.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.AmazonCloudDriveClient;
import com.amazon.clouddrive.auth.AmazonAuthorizationConnectionFactory;
import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.handlers.AsyncHandler;
import com.amazon.clouddrive.handlers.ProgressListener;
import com.amazon.clouddrive.internal.utils.Closer;
import com.amazon.clouddrive.model.CreateNodeRequest;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetQuotaRequest;
import com.amazon.clouddrive.model.GetQuotaResponse;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListChildrenResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.MoveNodeToTrashRequest;
import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.Suppress;
import com.amazon.clouddrive.model.UpdateNodeRequest;
import com.amazon.clouddrive.model.UploadFileRequest;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;

import fm.cleao.CleanApp;
import fm.cleao.R;
import fm.cleao.utils.Prefs;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FilenameUtils;

public class AmazonFile extends IFile
{
	public static final String FOLDER_ROOT = "";
	public static final String PROTOCOL = "amazon";
	/**
	 * Shared by every instance and replaced each time initAccount has to build a client for an
	 * account that has none cached.
	 */
	static AmazonAuthorizationManager mAuthManager;
	static String USER_AGENT = "FileManager/1.0";
    public static String KEY_AUTHENTICATED = "authenticated";
    public static String SHARED_PREFERENCE_FILE = "shared_preferences";
    public static String[] APP_SCOPES = {"profile", "clouddrive:read_all", "clouddrive:write"};
	/**
	 * Remote metadata for this document; it stays null until update or a parent's listing sets it,
	 * and getMD5, isFile, delete and getInputStream dereference it without a null check.
	 */
	private Node mNode;

	/**
	 * Throws MalformedURLException when setUri cannot split the string into a non-empty account
	 * and document id.
	 */
	public AmazonFile(final String sUri) throws MalformedURLException {
		setUri(sUri);
	}

	public static Uri buildUri (String aAccount, String aDocId) {
		if (aAccount == null || aDocId == null)
			return null;

		// The port is part of the format that setUri relies on, since setUri drops the last four
		// characters of the authority to recover the account.
		return Uri.parse("amazon://" + aAccount
						+ ":443/"
						+ aDocId);
	}

	public AmazonFile(Parcel in) {
		super(in);
	}

	private AmazonFile(Uri uri) throws MalformedURLException {
		setUri(uri.toString());
	}

    /**
     * Restores instances through the Parcel constructor, which hands the parcel to the superclass.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		public IFile createFromParcel(Parcel in) {
			return new AmazonFile(in);
		}

		public IFile[] newArray(int size) {
			return new IFile[size];
		}
	};

	/**
	 * Copies the content behind a resolver URI into the app's cache under staged/, using
	 * fileInFolder so that the name cannot escape that folder; both streams are closed even when
	 * the copy fails.
	 */
	private File copyContentStreamToStagingFile(Uri uri, String filename) throws IOException, InterruptedException {
        InputStream in = null;
        OutputStream out = null;
        try {
            ContentResolver resolver = CleanApp.context.getContentResolver();
            in = resolver.openInputStream(uri);
            File stagingDir = new File(CleanApp.context.getCacheDir() + "/staged/");
            stagingDir.mkdirs();
            File f = fileInFolder(stagingDir.getPath(), filename);
            out = new FileOutputStream(f);
            copyInputStreamToOutputStream(in, out);
            return f;
        } finally {
            Closer.closeQuietly(in);
            Closer.closeQuietly(out);
        }
    }

	/**
	 * Rejects any name whose canonical parent is not the folder itself. For example, folder
	 * "/cache/staged" with name "a/b" resolves to parent "/cache/staged/a", which differs, so an
	 * IOException is thrown; "../x" fails in the same way.
	 */
	static File fileInFolder(String folder, String name) throws IOException {
		File file = new File(folder + "/" + name);
		File parent = file.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(new File(folder + "/").getCanonicalFile()))
			throw new IOException("Invalid file name: " + name);
		return file;
	}

	@SuppressWarnings("InfiniteLoopStatement")
    private static void copyInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException, InterruptedException {
        // Reads in 4096-byte chunks until read returns zero or less, and checks for interruption
        // after each read but before writing, so an interrupted copy stops with the chunk it just
        // read left unwritten.
        byte[] buffer = new byte[4096];
        while (true) {
            int bytesRead = in.read(buffer);
            if (bytesRead <= 0) {
                break;
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Refreshes the file so that its node is known, downloads a version scaled to a view box of
     * 500 into the thumbnail folder under the node's name, and reopens it as a stream. Any
     * failure, including a URI that is not of this type, is printed and gives null.
     */
    public static InputStream getThumbnailImage(Context context, String uri) {
        InputStream inputStream = null;
        FileOutputStream downloadOS = null;
        try {
            IFile f = IFile.getFile(uri);
            f.update(context);

            AmazonFile amazon = (AmazonFile) f;

            AmazonCloudDrive driveClient = initAccount(context, f.getAccount());

            File pathFile = fileInFolder(Utils.getPathThumnail(), amazon.getNode().getName());
            downloadOS = new FileOutputStream(pathFile);
            DownloadFileRequest downloadFileRequest = new DownloadFileRequest(
                    amazon.getNode().getId(), downloadOS);
            downloadFileRequest.setViewBox(500);
            driveClient.downloadFile(downloadFileRequest, null);
            inputStream = new FileInputStream(pathFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Only the download stream is closed here; the returned stream belongs to the caller.
            Closer.closeQuietly(downloadOS);
        }
        return inputStream;
    }

	public static AmazonCloudDrive initAccount (Context context, String aAccount) throws Exception {
		CleanApp app = (CleanApp)context.getApplicationContext();

		// A client already registered for this account is returned without touching the token or
		// the preferences.
		AmazonCloudDrive driver = app.getAmazonService(aAccount);
		if (driver != null) {
			return driver;
		}

		mAuthManager       = new AmazonAuthorizationManager(CleanApp.context, Bundle.EMPTY);
        SharedPreferences prefs = CleanApp.context.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

        // A client is built only when the authenticated flag is set; otherwise driver stays null,
        // and that null is what gets registered and returned.
        if (prefs.getBoolean(KEY_AUTHENTICATED,false))
            driver = new AmazonCloudDriveClient(new AccountConfiguration(new AmazonAuthorizationConnectionFactory(mAuthManager, APP_SCOPES)), new ClientConfiguration(USER_AGENT));

        // Request a token; it is stored in the preferences when it arrives
        mAuthManager.getToken(APP_SCOPES, new TokenListener());
		// Registration happens whether or not a client was built, and before the token request
		// above has answered.
		app.addAmazonService(aAccount, driver);
		return driver;
	}
    /**
     * Receives the result of getToken; only success has an effect, storing the token through
     * Prefs, while errors and cancellation are dropped.
     */
    static class TokenListener implements AuthorizationListener {
		@Override
		public void onSuccess(final Bundle response) {
            String token = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
            Prefs.setTokenAmazon(token,CleanApp.context);
		}
	    /**
	     * Auth failed to grab the token
	     */
        @Override
		public void onError(AuthError error) {}
        @Override
        public void onCancel (final Bundle bundle) {}
	}

	/**
	 * Takes each node's own id as its parentId, the folder that its listing, uploads and new
	 * folders go to, as for a file parsed from its URI.
	 */
	private ArrayList<IFile> loadAmazonFile (FilenameFilter filter, ArrayList<IFile> files, List<Node> node_list) throws MalformedURLException {
		for (int i=0;i < node_list.size();i++){
			Node entry = node_list.get(i);
			// buildUri gives a URI that setUri parses back into this account and the node id, so
			// the new file's docId and parentId match the fields set just below.
			AmazonFile amaFile =  new AmazonFile(buildUri(account, entry.getId()));
			amaFile.parentId = entry.getId();
			amaFile.name = entry.getName();
			amaFile.docId = entry.getId();
			amaFile.mNode = entry;

			// add it to the list
  			if (filter == null)
  				files.add(amaFile);
  			else if (filter.accept(null, amaFile.getName()))
  				files.add(amaFile);

			Tools.log("Amazon file: " + amaFile.getName());
		}
		return files;
	}

    /**
     * Asks for the node marked isRoot, then takes it as this file's node and uses its id as
     * parentId, so listing starts from the drive root. The answer comes on another thread and is
     * waited for.
     */
    private void refreshNodeListingFromCloudDrive(final AmazonCloudDrive cloudDrive,Context context) throws InterruptedException {
        // The request runs asynchronously, and the latch makes this method block until one of the
        // three callbacks has answered.
        final CountDownLatch answered = new CountDownLatch(1);
        ListNodesRequest listNodesRequest = new ListNodesRequest();
        listNodesRequest.setFilters("isRoot:true");
        cloudDrive.listNodesAsync(listNodesRequest, new AsyncHandler<ListNodesRequest, ListNodesResponse>() {
            @Override
            public void onSuccess(ListNodesRequest request, ListNodesResponse result) {
                try {
                    List<Node> nodeList = result.getData();
                    // Takes the first node in the result; an empty result throws here, and the
                    // finally block still releases the waiting thread.
                    mNode = nodeList.get(0);
                    parentId = mNode.getId();
                    name = mNode.getName();
                } finally {
                    answered.countDown();
                }
            }
            @Override
            public void onError(ListNodesRequest request, Exception ex) {
                ex.printStackTrace();
                answered.countDown();
            }
            @Override
            public void onCanceled(ListNodesRequest request) {
                answered.countDown();
            }
        });
        // Waits with no timeout, so this must not run on a thread that the client needs in order
        // to deliver its callback.
        answered.await();
    }

	private void setUri (final String sUri) throws MalformedURLException {
		try {
			Uri muri = Uri.parse(sUri);
			String authority = muri.getAuthority();
			account = authority.substring(0, authority.length() - 4);
			docId = muri.getPath();
			if (TextUtils.isEmpty(account) || TextUtils.isEmpty(docId)) {
				throw new MalformedURLException();
			}
			// Removing every slash gives a bare node id, which also serves as parentId so that
			// listing, mkdir and upload target this document.
			docId = docId.replace("/", "");
			parentId = docId;
			uri = muri;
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
	public boolean delete (Context context) {
		try {
			AmazonCloudDrive driver = initAccount(context, account);
			driver.moveNodeToTrash(new MoveNodeToTrashRequest(mNode.getId()));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public long dirLength (Context context, SizeCalculatorListener listener) {
		isRoot();

		if (mNode == null || !isDirectory())
			return 0;

		try {
			long r = 0;
			IFile[] files = getFiles(context);
			for (IFile f : files) {

				if (listener != null && listener.isCancelled())
					break;

				if (f.isDirectory()) {
					r += f.dirLength(context, listener);
				}
				else {
					r += f.length();
				}
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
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
		return R.drawable.icon_amazon_cloud;
	}

	@Override
	public IFile getCache (final Context context) {
		try {
			File cachedFile = fileInFolder(getCacheFolder(context).getAbsolutePath(), getName());
			return IFile.getFile(cachedFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public IFile getCacheFolder(Context context) {
		try {
			// Uses the first external cache directory and keeps a .nomedia marker in it, so that
			// media scanners skip cached files.
			File SDFile = ContextCompat.getExternalCacheDirs(context)[0];
			if (!SDFile.exists()){
				SDFile.mkdirs();
			}
			try {
				File mediaFile = new File(SDFile, ".nomedia");
				if (!mediaFile.exists()){
					mediaFile.createNewFile();
				}
			} catch (IOException e) { }

			String folder = FilenameUtils.getPathNoEndSeparator(docId);
			// Nests the cache under the account's MD5, the directory part of docId and this
			// document's content MD5, so that new content on the server is stored in a different
			// folder.
			File cachedFolder = new File(SDFile, Tools.md5(getAccount()) + folder + File.separator + getMD5());
			return IFile.getFile(cachedFolder.getAbsolutePath());
		}
		catch (Exception e){
			return null;
		}
	}

	@Override
	public int getChildrenCount(boolean includeHiddenFiles) {
		return 0;
	}

	@Override
	public String getExtension() {
		// Folders give null here but an empty string from getFileExtension.
		if (isDirectory())
			return null;
		return  FilenameUtils.getExtension(getName());
	}

	@Override
	public String getFileExtension() {
		if (isDirectory())
			return "";
		return FilenameUtils.getExtension(getName());
	}

	@Override
	public IFile[] getFiles(Context context) {
		return getFiles(context, null);
	}

	@Override
	public IFile[] getFiles(Context context, FilenameFilter filter) {
		ArrayList<IFile> listAmazon = new ArrayList<IFile>();
		try {
			AmazonCloudDrive driver = initAccount(context, account);
			String startToken = null;
			do {
				ListChildrenRequest childrenRequest = new ListChildrenRequest(parentId);
                childrenRequest.setStartToken(startToken);
                ListChildrenResponse childrenResponse = driver.listChildren(childrenRequest);
                startToken = childrenResponse.getNextToken();
				loadAmazonFile(filter,listAmazon,childrenResponse.getData());
			} while (startToken != null);
			return listAmazon.toArray(new IFile[listAmazon.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getHost() {
		// Calls buildUri with FOLDER_ROOT as the document id, giving the account's base URI.
		return buildUri(getAccount(), FOLDER_ROOT).toString();
	}

	@Override
	public String getImageUri(int width, int height) {
		return null;
	}

	@Override
    public InputStream getInputStream(Context context) {
        InputStream inputStream = null;
        FileOutputStream downloadOS = null;
        try {
            AmazonCloudDrive driver = initAccount(context, account);
            File path = fileInFolder(BoxFile.getPathSDCard(), mNode.getName());
            downloadOS = new FileOutputStream(path);
            DownloadFileRequest downloadFileRequest = new DownloadFileRequest(
                    mNode.getId(), downloadOS);
            driver.downloadFile(downloadFileRequest, null);
            inputStream = new FileInputStream(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Closer.closeQuietly(downloadOS);
        }
        return inputStream;
    }

	@Override
	public String getMD5 () {
        String md5 = null;
		// Folders have no content hash, so null is returned for them.
		if (!"FOLDER".equals(mNode.getKind())){
           md5 =  mNode.getContentProperties().getMd5();
        }
        return md5;
	}

	@Override
	public String getMime() {
		if (mNode == null)
			return "";
		return mNode.getContentProperties().getContentType();
	}

	@Override
	public String getName () {

		// The root document has an empty id and is shown under a fixed label, whether or not its
		// node has been loaded.
		if (FOLDER_ROOT.equals(docId))
			return "Amazon";

		if (mNode == null || TextUtils.isEmpty(mNode.getName()))
			return "";

		return mNode.getName();
	}

	@Override
	public String getName(IFile parent) {
		return getName();
	}

	public Node getNode () {
		return mNode;
	}
	@Override
	public String getParent(Context context) {

		if (FOLDER_ROOT.equals(docId))
			return null;

		if (mNode == null || TextUtils.isEmpty(mNode.getId()) || mNode.getParents().isEmpty()) {
			return null;
		}
		else {
			return "amazon://" + account + ":443/" + mNode.getParents().get(0);
		}
	}

	@Override
	public String getPublicLink(Context aContext) {
		return null;
	}

	/**
	 * Returns the cached quota text for this account and, when allowed and the cache is stale,
	 * asks the server for the quota first. The stored time defaults to 0, so the first allowed
	 * call always fetches; if fetching fails, the old text, which may be null, is returned.
	 */
	@Override
	public String getSpaceLeft(Context context, boolean fetchFromNetworkIfNeeded) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		String r = settings.getString("bookmark:amazon:spaceLeft:" + getAccount(), null);
		long lastUpdate = settings.getLong("bookmark:amazon:spaceLeftLastUpdate:" + getAccount(), 0);
		long timeFromLastUpdateMilliseconds = System.currentTimeMillis() - lastUpdate;

		// The cached value is refreshed at most once every 15 minutes, that is 900000 ms.
		if (fetchFromNetworkIfNeeded && timeFromLastUpdateMilliseconds > 1000 * 60  * 15) {
			try {
				AmazonCloudDrive driver = initAccount(context, account);
				GetQuotaResponse quota = driver.getQuota(new GetQuotaRequest());
				r = context.getString(R.string.message_bytes_card, Tools.humanReadableByteCount(quota.getAvailable(), false), Tools.humanReadableByteCount(quota.getQuota(), false));
				settings.edit().putString("bookmark:amazon:spaceLeft:" + getAccount(), r)
						.putLong("bookmark:amazon:spaceLeftLastUpdate:" + getAccount(), System.currentTimeMillis()).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return r;
	}

	@Override
	public String getStorageName (Context context) {
		return context.getString(R.string.storage_amazon);
	}

	@Override
	public String getThumbnailUri () {
		return null;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public boolean isCached(Context context) {
		IFile cachedFile = getCache(context);

		if (isDirectory())
			return false;

		if (cachedFile == null || context == null)
			return false;

		if (cachedFile.isFile() && cachedFile.exists() && length() == cachedFile.length())
			return true;
		else
			return false;
	}

	@Override
	public boolean isDescendant (Context context, IFile targetFile) {
		if (!(targetFile instanceof AmazonFile))
			return false;

		try {
			targetFile.update(context);

			IFile parent = this;

			while (parent != null) {
				parent.update(context);
				if (targetFile.getAbsolutePath().equals(parent.getAbsolutePath()))
					return true;

				parent = IFile.getFile(parent.getParent(context));
			}
		} catch (Exception e) {

		}
		return false;
	}

	@Override
	public boolean isDirectory() {
		// With no node loaded, the file counts as a directory, which lets root and freshly parsed
		// URIs be listed.
		if (mNode != null)
			return "FOLDER".equals(mNode.getKind());
		else
			return true;
	}

	@Override
	public boolean isFile() {
		return "FILE".equals(mNode.getKind());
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
		// Only the empty document id, which is FOLDER_ROOT, counts as the root; an id with only
		// slashes counts too.
		if (FOLDER_ROOT.equals(docId.replace("/", ""))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSameAccount(IFile file) {
		try {
			if (file instanceof AmazonFile && getAccount().equals(file.getAccount()))
				return true;
			return false;
		} catch (Exception e) {

			return false;
		}
	}

	@Override
	public long lastModified () {
		try {
			if (mNode != null) {
				// The parse pattern stops at milliseconds; the server's time is in UTC.
				SimpleDateFormat tdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
				tdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date d = tdf.parse(mNode.getModifiedDate());
                return d.getTime();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public long length () {
		if (mNode != null)
			return mNode.getContentProperties().getSize();
		else
			return 0;
	}

	@Override
	public IFile mkdir(String name, Context context) {
		try {
			if (isDirectory()) {
				AmazonCloudDrive driver = initAccount(context, account);
                List<String> parents = new ArrayList<String>();
                parents.add(parentId);
                CreateNodeRequest createNodeRequest = new CreateNodeRequest(name,"FOLDER");
                createNodeRequest.setParents(parents);
                Node node = driver.createNode(createNodeRequest);
				return IFile.getFile(buildUri(getAccount(),node.getId()).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean renameTo (final Context c, final String name) {
		try {
            // newName only drives the no-op check below; the server call renames the node by its
            // id alone.
            String newName = FilenameUtils.getPathNoEndSeparator(docId)
                    + File.separator
                    + name;
			if (FilenameUtils.equalsNormalizedOnSystem(docId, newName))
				return false;

			// A change of letter case alone is refused. For example, with the current name
			// "Photo.JPG", the new name "photo.jpg" gives false without a request.
			if (name.toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US)))
				return false;

			AmazonCloudDrive driver = initAccount(c, account);
            UpdateNodeRequest updateNode = new UpdateNodeRequest(docId);
            updateNode.withName(name);
            driver.updateNode(updateNode);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener aListener) {
		return new IFile[]{};
	}

	@Override
	public void update(Context context) throws Exception {
		AmazonCloudDrive driver = initAccount(context, account);
		String prefix = "amazon://" + account + ":443/";
		String newDocId = getUri().toString().replace(prefix, "");

		if (newDocId.equals("")) {
			// For the root, docId stays empty while parentId becomes the real root node id, so
			// getName and isRoot still treat this file as the root.
			refreshNodeListingFromCloudDrive(driver,context);
		} else {
			docId = newDocId;
			try {
				mNode = driver.getNode(new GetNodeRequest(newDocId));
			}
			catch (Exception e) {
			}
		}
		((CleanApp)context.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);
	}

	@Override
	public IFile uploadFile(Context context, InputStream inputStream, IFile file, String name,
                            final FileUploadProgressListener fileUploadProgressListener) {
		try {
			AmazonCloudDrive driver = initAccount(context, account);
            List<String> parents = new ArrayList<>();
            parents.add(parentId);
            File fileTemp =  new File(file.getAbsolutePath());
            final UploadFileRequest uploadFileRequest = new UploadFileRequest(name, inputStream, fileTemp.length());
            uploadFileRequest.setParents(parents);
            // Asks the server to skip its duplicate check, so identical content can be uploaded
            // again.
            uploadFileRequest.setSuppress(Suppress.Deduplication);
            Node node = driver.uploadFile(uploadFileRequest, new ProgressListener() {
                @Override
                public void onProgress(long currentBytes, long totalBytes) {
                }
            });
            // Returns a new file for the created node, built from its URI; any failure gives null.
            return IFile.getFile(buildUri(getAccount(),node.getId()).toString());
		}
		catch (Exception e){
            e.printStackTrace();
            return null;
		}
	}
}
