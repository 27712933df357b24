/*
 * Static helpers for a file manager, grouped around a few flows. File operations (backup,
 * compress, new folder, delete, extract) show a progress dialog and start a background service,
 * and both get the same receiver id, which pairs them. The media-store helpers add, look up or
 * remove rows by file path and can then broadcast a storage-wide rescan. MIME detection, sharing,
 * storage statistics and package or store intents build on the platform APIs. The only shared
 * mutable state touched here is the delete service's static map, which must be filled before that
 * service starts.
 */
package fm.cleao.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.fragments.DialogBackingUpFragment;
import fm.cleao.fragments.DialogCompressingFragment;
import fm.cleao.fragments.DialogCreatingFolderFragment;
import fm.cleao.fragments.DialogDeletingFragment;
import fm.cleao.fragments.DialogExtractingFragment;
import fm.cleao.providers.FileManagerProvider;
import fm.cleao.services.BackupService;
import fm.cleao.services.CompressService;
import fm.cleao.services.DeleteService;
import fm.cleao.services.ExtractService;
import fm.cleao.services.FolderService;
import fm.cleao.storage.IFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * The class holds only constants and static methods, and no instance state is kept between calls.
 */
public class Tools {

	public static final String TAG = "CleanFM";


	/**
	 * Pseudo-path that addShortcut treats as the installed-apps view rather than as a folder on
	 * disk.
	 */
	public static final String APPS_PATH = "apps://installed";

	public static final String AD_FREE_PRODUCT_ID = "android.clean.fm.premium";
	public static final String PREMIUM_PRODUCT_ID = "android.clean.fm.everything";
	public static final String STORAGE_PRODUCT_ID = "android.clean.fm.storage";

	public static final String MUSIC_UPGRADE = "android.clean.fm.flatmusicplayerupgrade";
	public static final String PREMIUM_UPGRADE = "android.clean.fm.premiumupgrade";
	public static final String PREMIUM_ANNUALLY = "android.clean.fm.premiumannual2";
	public static final String PREMIUM_NEW = "android.clean.fm.flatpremiumupgrade";

	public static final String AD_FREE_SUB = "android.clean.fm.adfreesubscription";
	public static final String MUSIC_UPGRADE_MONTHLY = "android.clean.fm.subscriptionmusicplayerupgrade";
	public static final String PREMIUM_MONTHLY = "android.clean.fm.subscriptionpremiummonthly";



	/**
	 * Builds a launcher shortcut that reopens MainActivity at the given path. It returns false if
	 * a real path is missing or is not a directory, or if anything throws. It returns true as soon
	 * as the install broadcast is sent, which does not confirm that a launcher created the
	 * shortcut.
	 */
	public static boolean addShortcut(Context context, String path, String name){
		try {
			String bookmarkName = context.getString(R.string.app_name);
			// The apps pseudo-path skips the file checks below, because no directory exists for
			// it.
			if (APPS_PATH.equals(path)) {
				bookmarkName = context.getString(R.string.bookmark_apps);
			} else {
				IFile file = IFile.getFile(path);
				if (!file.exists() || !file.isDirectory()) return false;
				bookmarkName = name;
				// Labels are chosen in order, with later matches overriding: the caller's name,
				// then the system-memory label for the root separator, then the external storage
				// name for its root.
				if (File.separator.equals(path)) {
					bookmarkName = context.getString(R.string.bookmark_system_memory);
				}
				try {
					// A failure while reading external storage is ignored, so the label stays as
					// already chosen.
					if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
						bookmarkName = Tools.getExternalStorageName(context);
					}
				} catch (Exception e) { }
			}
			// NEW_TASK and CLEAR_TOP make a launch from the home screen reuse an existing
			// MainActivity and pass it the path extra.
			final Intent shortcutIntent = new Intent();
			shortcutIntent.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
			shortcutIntent.putExtra("fm.cleao.activities.EXTRA_PATH", path);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			// Appending an empty string always passes a String extra, even when the label is null.
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, bookmarkName+"");
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
			// This is the legacy launcher broadcast action, sent as a plain string because it is
			// not a public constant on Intent.
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			context.sendBroadcast(addIntent);
			return true;
		} catch (Exception e) { return false; }
	}

	/**
	 * Convenience form that always asks for the storage-wide rescan afterwards.
	 */
	public static void addToMedia(String path, Context context) {
		addToMedia(path, context, true);
	}

	/**
	 * Walks a directory depth-first and asks the media scanner to index each image, video or audio
	 * file it finds. Other files are skipped. With scan true, a rescan of all external storage is
	 * also broadcast.
	 */
	public static void addToMedia(String path, Context context, boolean scan) {
		log("Adding media resource to Media Storage: "+path);
		if (path == null) return;
		File file = new File(path);
		// A directory whose listing fails or returns null stops the walk for that branch, because
		// the exception is caught silently.
		if (file.isDirectory()) {
			try {
				File[] list = new File(path).listFiles();
				for (File f : list) {
					// The scan flag is passed down unchanged, so each recursive call also
					// broadcasts the storage-wide rescan when scan is true.
					Tools.addToMedia(f.getAbsolutePath(), context, scan);
				}
			} catch (Exception e) {}
		} else {
			IFile f = IFile.getFile(file.getAbsolutePath());
			String mime = Tools.getMime(f);
			if (mime.startsWith("image") || mime.startsWith("video") || mime.startsWith("audio")) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(file));
				context.getApplicationContext().sendBroadcast(intent);
			}
		}
		if (scan) Tools.triggerMediaScanner(context, Environment.getExternalStorageDirectory());
	}

	/**
	 * Starts the backup service for the given apps. Empty or null input does nothing.
	 */
	public static void backupApps(FragmentActivity activity, final ArrayList<ApplicationInfo> apps) {
		if (activity != null && apps != null && apps.size() > 0) {
			// The timestamp makes the id unique per call, and the same id goes to both the dialog
			// and the service.
			final String receiverUID = "backupReceiver"+System.currentTimeMillis();
			DialogBackingUpFragment.newInstance(receiverUID).show(activity.getSupportFragmentManager(), "backing_up_dialog");
			Intent service = new Intent(activity, BackupService.class);
			service.putExtra(Intent.EXTRA_UID, receiverUID);
			// The list is sent as a Serializable extra, so the service gets its own copy of the
			// ApplicationInfo list.
			service.putExtra("fm.cleao.services.EXTRA_APPS", apps);
			activity.startService(service);
		}
	}

	/**
	 * Returns the bitmap re-encoded as PNG in memory, or null for a null bitmap. The whole encoded
	 * image is held in a byte array.
	 */
	public static InputStream bitmapToInputStream(Bitmap bitmap) {
		if (bitmap == null) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 is ignored by the encoder.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0 , bos); 
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * True only when the path resolves to an IFile that exists and reports itself writable. Any
	 * exception counts as false.
	 */
	public static boolean canWrite(String path) {
		try {
			IFile file = IFile.getFile(path);
			if (file != null && file.exists() && file.canWrite()) return true;
			return false;
		} catch (Exception e) { return false; }
	}

	/**
	 * Tries to start an su process and write "exit" to its input.
	 */
	public static boolean checkRootCommand() {
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"su", "-c"});
			OutputStreamWriter osw = new OutputStreamWriter(process.getOutputStream());
			osw.write("exit");
			osw.flush();
			// The result only reflects that the process could be started and written to. The
			// process exit code is never read.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Starts the compress service for the listed paths. An empty destination falls back to the
	 * backups folder on external storage.
	 */
	public static void compressFiles(FragmentActivity activity, final ArrayList<String> files, String destination) {
		if (activity != null && files != null && files.size() > 0) {
			if (TextUtils.isEmpty(destination)) destination = Tools.getBackupsFolder().getAbsolutePath();
			final String receiverUID = "compressReceiver"+System.currentTimeMillis();
			DialogCompressingFragment.newInstance(receiverUID).show(activity.getSupportFragmentManager(), "compressing_dialog");
			Intent service = new Intent(activity, CompressService.class);
			service.putExtra(Intent.EXTRA_UID, receiverUID);
			service.putExtra("fm.cleao.services.EXTRA_FILES", files);
			service.putExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER", destination);
			activity.startService(service);
		}
	}

	/**
	 * Scales dp by densityDpi divided by the 160 dpi baseline. For example, 16 dp at 480 dpi gives
	 * 16 × 3 = 48 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Starts the folder service with the new folder's name and its parent destination. Any null
	 * argument does nothing.
	 */
	public static void createNewFolder(FragmentActivity activity, String name, String destination) {
		if (activity != null && name != null && destination != null) {
			final String receiverUID = "newFolderReceiver"+System.currentTimeMillis();
			DialogCreatingFolderFragment.newInstance(receiverUID).show(activity.getSupportFragmentManager(), "creating_folder_dialog");
			Intent service = new Intent(activity, FolderService.class);
			service.putExtra(Intent.EXTRA_UID, receiverUID);
			service.putExtra("fm.cleao.services.EXTRA_FILE", name);
			service.putExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER", destination);
			activity.startService(service);
		}
	}

	/**
	 * Folds the clock into the int range through the modulo. Present-day epoch millis are
	 * positive, so the result lies between 0 and Integer.MAX_VALUE − 1.
	 */
	public static int currentTimeMillis() {
		long currentTime = System.currentTimeMillis();
		return (int)(currentTime % Integer.MAX_VALUE);
	}

	/**
	 * Starts the delete service, falling back to the home path from Prefs when no destination is
	 * given.
	 */
	public static void deleteFiles(FragmentActivity activity, final ArrayList<String> files, final String destination) {
		if (activity != null && files != null && files.size() > 0) {
			final String receiverUID = "deleteReceiver"+System.currentTimeMillis();
			DialogDeletingFragment dialog = DialogDeletingFragment.newInstance(receiverUID);
			// The dialog is added with commitAllowingStateLoss, so the add does not throw after
			// state is saved. It is skipped for a finishing activity, but the service still
			// starts.
			if (!activity.isFinishing()) {
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(dialog, "deleting_dialog");
				ft.commitAllowingStateLoss();
			}
			Intent service = new Intent(activity, DeleteService.class);
			service.putExtra(Intent.EXTRA_UID, receiverUID);
			if (destination != null) {
				service.putExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER", destination);
			} else {
				service.putExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER", Prefs.getHomePath(activity));
			}
			// The file list travels through the service's static map keyed by the receiver id
			// rather than as an intent extra. It must be stored before startService so the service
			// can find it.
			DeleteService.getFilesToDeleteList().put(receiverUID, files);
			activity.startService(service);
		}
	}

	/**
	 * Starts the extract service for one archive. The password extra is added only when a password
	 * is given.
	 */
	public static void extractFile(FragmentActivity activity, final IFile file, String destination, String password) {
		if (activity != null && file != null && destination != null) {
			final String receiverUID = "extractReceiver"+System.currentTimeMillis();
			DialogExtractingFragment.newInstance(receiverUID).show(activity.getSupportFragmentManager(), "extracting_dialog");
			Tools.log("Extracting: "+file.getAbsolutePath()+"; to: "+destination);
			Intent service = new Intent(activity, ExtractService.class);
			service.putExtra(Intent.EXTRA_UID, receiverUID);
			service.putExtra("fm.cleao.services.EXTRA_FILE", file.getAbsolutePath());
			service.putExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER", destination);
			if (password != null) {
				service.putExtra("fm.cleao.services.EXTRA_PASSWORD", password);
			}
			activity.startService(service);
		}
	}

	public static Bitmap getApkIcon(Context context, String path) {
		if (path != null && path.endsWith(".apk")) {
			// PackageManager expects a filesystem path, so the scheme prefix is removed first.
			if (path.startsWith("file://")) path = path.substring("file://".length());
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				// Point the archive info at the file so its icon can be loaded
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					appInfo.sourceDir = path;
					appInfo.publicSourceDir = path;
				}
				Drawable icon = appInfo.loadIcon(pm);
				// An icon that is not a BitmapDrawable (adaptive or vector) is drawn into a bitmap.
				if (icon != null) return getBitmap(icon);
			}
		}
		return null;
	}

	/**
	 * Intent that opens the system app-details settings screen for this app's own package.
	 */
	public static Intent getAppInfoIntent(final Context context) {
		final Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", context.getPackageName(), null));
		return i;
	}

	/**
	 * Returns the "backups" folder directly under external storage, whether or not it exists yet.
	 * When the storage root is missing, it returns a File built from an empty path.
	 */
	public static File getBackupsFolder() {
		File folder = new File("");
		if (Environment.getExternalStorageDirectory().exists()) {
			folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"backups");
		}
		return folder;
	}

	/**
	 * Returns the list element just before the first element that appears in prohibitTargets. For
	 * example, [a, b, c] with targets [c] gives b.
	 */
	public static String getBeforeFirstOccurrence(List<String> list, List<String> prohibitTargets) {
		try {
			if (list == null || prohibitTargets == null)
				return null;
			// Elements are scanned in list order. Because indexOf also finds the first equal
			// element, the index used is that of the matched element.
			for (String rootname : list) {
				if (prohibitTargets.contains(rootname)) {
					// If the very first element matches, the index becomes −1 and the
					// IndexOutOfBoundsException is turned into null. A null result also means no
					// element matched, or an argument was null.
					return list.get(list.indexOf(rootname) - 1);
				}
			}
			return null;
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * A BitmapDrawable returns its own bitmap. Other drawables are rendered into a new ARGB_4444
	 * bitmap at their intrinsic size.
	 */
	public static Bitmap getBitmap(Drawable d) {
		if (d == null) return null;
		if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
		try {
			// Drawables without an intrinsic size report −1, so createBitmap throws and the catch
			// returns null.
			Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the bytes available to the app on the volume that holds the file, or 0 if StatFs
	 * fails.
	 */
	public static long getBytesFree(File file) {
		long bytes = 0;
		// An existing regular file is replaced by its parent directory before StatFs is called on
		// the path.
		if (file.exists() && file.isFile()) file = file.getParentFile();
		try {
			StatFs statFs = new StatFs(file.getPath());
			// Both factors are widened to long before multiplying. With 4096-byte blocks and one
			// million free blocks, the product of 4,096,000,000 would overflow an int.
			bytes = ((long)statFs.getBlockSize()*(long)statFs.getAvailableBlocks());
		} catch (Exception e) {}
		return bytes;
	}

	/**
	 * Total bytes on the volume, computed the same way. Unlike getBytesFree, the path is used as
	 * given.
	 */
	public static long getBytesTotal(File file) {
		long bytes = 0;
		try {
			StatFs statFs = new StatFs(file.getPath());
			bytes = ((long)statFs.getBlockSize()*(long)statFs.getBlockCount());
		} catch (Exception e) {}
		return bytes;
	}

	/**
	 * Used space is total minus available blocks, so blocks reserved for the system count as used.
	 */
	public static long getBytesUsed(File file) {
		return (getBytesTotal(file) - getBytesFree(file));
	}

	/**
	 * Returns everything after the first '@'. With no '@', indexOf gives −1, the start becomes 0
	 * and the whole string comes back.
	 */
	public static String getEmailDomain(String email){
		return email.substring(email.indexOf("@")+1);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String getExternalStorageName(final Context context) {
		// The internal-memory label is the default. From API 9, removable external storage is
		// labelled as an SD card instead.
		if (context == null) return "";
		String externalStorageName = context.getString(R.string.bookmark_internal_memory);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (Environment.isExternalStorageRemovable()) externalStorageName = context.getString(R.string.bookmark_sd_card);
		}
		return externalStorageName;
	}

	/**
	 * Reads only the image header because inJustDecodeBounds is set, so no pixel memory is
	 * allocated.
	 */
	public static int getImageHeight(String path) {
		if (path != null && path.startsWith("file://")) path = path.substring("file://".length());
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// When the file cannot be decoded, BitmapFactory leaves outHeight at −1, so −1 rather
			// than 0 signals an unreadable image. The value 0 comes only from an exception.
			return options.outHeight;
		} catch (Exception e) { return 0; }
	}

	public static Bitmap getImageThumbnail(ContentResolver imageManager, String path) throws Exception {
		if (imageManager == null || path == null)
			return null;
		Cursor cursor = imageManager.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?",
				new String[]{path}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			// The cursor is closed before the thumbnail is fetched, because only the id is needed.
			cursor.close();
			return MediaStore.Images.Thumbnails.getThumbnail(imageManager, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		} else if (cursor != null) {
			cursor.close();
		}
		return null;
	}

	/**
	 * Width counterpart of getImageHeight, with the same header-only decode and the same −1 and 0
	 * results.
	 */
	public static int getImageWidth(String path) {
		if (path != null && path.startsWith("file://")) path = path.substring("file://".length());
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			return options.outWidth;
		} catch (Exception e) { return 0; }
	}

	/**
	 * Returns installed apps as an empty list for a null context or when listing fails. One app
	 * that throws is logged and skipped, and the rest are still added.
	 */
	public static List<ApplicationInfo> getInstalledApps(final Context context, boolean loadLabels) {
		List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();
		if (context == null) {
			log("Could not load apps: context is null");
			return installedApps;
		}
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> packages;
		try {
			packages = packageManager.getInstalledApplications(0);
			for (ApplicationInfo packageInfo : packages) {
				try {
					boolean add = true;
					// Skip non-updated system apps that have no launcher entry
					if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
							&& (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
							&& packageManager.getLaunchIntentForPackage(packageInfo.packageName) == null) {
						add = false;
					}
					if (add) {
						// The label is cached in nonLocalizedLabel. PackageItemInfo.loadLabel
						// returns that field first when set, so later label reads avoid another
						// PackageManager lookup.
						if (loadLabels) packageInfo.nonLocalizedLabel = packageInfo.loadLabel(packageManager);
						installedApps.add(packageInfo);
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		} catch (Exception e) {
			e.printStackTrace();
			log("Could not load apps.");
		}        
		return installedApps;
	}

	/**
	 * Returns a web VIEW intent for the page by default.
	 */
	public static Intent getLikeOnFacebook(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage"));
		try {
			// If the named package is installed, the intent is swapped for its deep-link scheme.
			// When the package is absent, the lookup throws and the web intent is kept.
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=http://www.facebook.com/examplepage"));
		} catch (Exception e) {}
		return intent;
	}

	/**
	 * Finds the content URI of a media-store row whose stored path equals the file's absolute
	 * path. Only image, audio or video MIME types are looked up. It returns null when nothing
	 * matches or when any query fails.
	 */
	@SuppressLint("NewApi")
	public static Uri getMediaUri(IFile file, Context context) {
		try {
			String[] projection = {BaseColumns._ID};
			if (file == null) return null;
			if (!file.exists()) return null;
			String mime = file.getMime();
			String path = file.getAbsolutePath();
			if (mime.startsWith("image") || mime.startsWith("audio") || mime.startsWith("video")) {
				String[] selectionArgsImage = new String[] { path };
				// From Honeycomb, the single Files table covers all media types, so one query is
				// enough.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Uri filesUri = MediaStore.Files.getContentUri("external");
					Cursor cursor = context.getContentResolver().query(filesUri, projection, MediaStore.Images.Media.DATA + "=?", selectionArgsImage, null);
					boolean found = false;
					// The loop keeps the id of the last matching row. found tells a real match
					// apart from the base table URI used as the start value.
					Uri uri = filesUri;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
						uri = ContentUris.withAppendedId(filesUri, id);
						cursor.moveToNext();
						found = true;
					}
					cursor.close();
					if (found) return uri;
				} else {
					Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					Cursor cursor = context.getContentResolver().query(imagesUri, projection, MediaStore.Images.Media.DATA + "=?", selectionArgsImage, null);
					boolean found = false;
					Uri uri = imagesUri;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
						uri = ContentUris.withAppendedId(imagesUri, id);
						cursor.moveToNext();
						found = true;
					}
					cursor.close();
					if (found) return uri;
					Uri audiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					cursor = context.getContentResolver().query(audiosUri, projection, MediaStore.Audio.Media.DATA + "=?", selectionArgsImage, null);
					found = false;
					uri = audiosUri;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
						uri = ContentUris.withAppendedId(audiosUri, id);
						cursor.moveToNext();
						found = true;
					}
					cursor.close();
					if (found) return uri;
					Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					cursor = context.getContentResolver().query(videosUri, projection, MediaStore.Video.Media.DATA + "=?", selectionArgsImage, null);
					found = false;
					uri = videosUri;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
						uri = ContentUris.withAppendedId(videosUri, id);
						cursor.moveToNext();
						found = true;
					}
					cursor.close();
					if (found) return uri;
				}
			}
			return null;
		} catch (Exception e) { return null; }
	}

	public static String getMime(final Uri uri) {
		if (uri == null) return "";
		String mime = "*/*";
		try {
			String extension = FilenameUtils.getExtension(uri.getPath().toLowerCase(Locale.US));
			mime = getMime(extension);
		} catch (Exception e) {}
		return mime;
	}

	/**
	 * Directories give an empty string, unlike getMime(Uri). Known types then pass through
	 * getSafeMimeType, so, for example, a .docx type that MimeTypeMap knows comes back as
	 * application/msword.
	 */
	public static String getMime(final IFile file) {
		if (file == null) return "";
		if (file.isDirectory()) return "";
		String mime = "*/*";
		try {
			String extension = FilenameUtils.getExtension(file.getName().toLowerCase(Locale.US));
			mime = getMime(extension);
		} catch (Exception e) {}
		return getSafeMimeType(mime);
	}

	/**
	 * The extension is lowercased with Locale.US before the lookup, so locale-specific case rules
	 * cannot change it. For "archive.tar.gz" the extension is only "gz".
	 */
	private static String getMime(String extension) {
		String mimeType = "*/*";
		try {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (TextUtils.isEmpty(mimeType)) mimeType = "*/*";
		} catch (Exception e) {}
		log("Mime: "+mimeType);
		return mimeType;
	}

	/**
	 * Absolute paths in the same order as the input. A null list or element throws.
	 */
	public static ArrayList<String> getPaths(ArrayList<IFile> files) {
		ArrayList<String> paths = new ArrayList<String>();
		for (IFile file : files) {
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	public static ArrayList<String> getPaths(IFile[] files) {
		ArrayList<String> paths = new ArrayList<String>();
		for (IFile file : files) {
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	/**
	 * Store URI for this app, built from its lowercased package name.
	 */
	public static Intent getRateOnPlay(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getPackageName().toLowerCase(Locale.US)));
	}

	/**
	 * Audio-only lookup by exact path. Unlike getMediaUri, no match returns the audio table's base
	 * URI rather than null, and null comes only from a null path or an exception.
	 */
	public static Uri getRingtoneMediaUri(final String path, Context context) {
		try {
			String[] projection = {BaseColumns._ID};
			if (path == null) return null;
			String[] selectionArgsImage = new String[] { path };
			Uri audiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = context.getContentResolver().query(audiosUri, projection, MediaStore.Audio.Media.DATA + "=?", selectionArgsImage, null);
			// With several matching rows, the last row's id wins.
			Uri uri = audiosUri;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
				uri = ContentUris.withAppendedId(audiosUri, id);
				cursor.moveToNext();
			}
			cursor.close();
			return uri;
		} catch (Exception e) { return null; }
	}

	/**
	 * Maps the six Office Open XML document, presentation and spreadsheet types, plus their
	 * templates, to the older binary Office types. Surrounding whitespace is ignored. Other values
	 * and null pass through unchanged.
	 */
	private static String getSafeMimeType(String mimeType) {
		if (mimeType == null) return null;
		if (mimeType.trim().equals(
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
			return "application/msword";
		if (mimeType.trim().equals(
				"application/vnd.openxmlformats-officedocument.wordprocessingml.template"))
			return "application/msword";
		if (mimeType.trim().equals(
				"application/vnd.openxmlformats-officedocument.presentationml.presentation"))
			return "application/vnd.ms-powerpoint";
		if (mimeType.trim().equals(
				"application/vnd.openxmlformats-officedocument.presentationml.template"))
			return "application/vnd.ms-powerpoint";
		if (mimeType.trim().equals(
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
			return "application/vnd.ms-excel";
		if (mimeType.trim().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.template"))
			return "application/vnd.ms-excel";
		return mimeType;
	}

	/**
	 * Returns a "Screenshots" folder inside the public Pictures directory, or a File built from an
	 * empty path when Pictures is unavailable.
	 */
	public static File getScreenshotsFolder() {
		File screenshots = new File("");
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (pictures != null && pictures.exists()) {
			screenshots = new File(pictures.getAbsolutePath()+File.separator+"Screenshots");
		}
		return screenshots;
	}

	/**
	 * Builds a send intent with a fixed recipient and subject. The body starts with blank lines
	 * for the user to write above a block of device details.
	 */
	public static Intent getSendFeedback(Context context) {
		Intent feedback = new Intent(Intent.ACTION_SEND);
		feedback.setType("plain/text");
		feedback.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@files.example" });
		feedback.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
		String message = "\n\n----------------------------\n";
		message += "SDK: "+Build.VERSION.SDK_INT+"\n";
		message += "RELEASE: "+Build.VERSION.RELEASE+"\n";
		message += "MANUFACTURER: "+Build.MANUFACTURER+"\n";
		message += "MODEL: "+Build.MODEL+"\n";
		message += "LOCALE: "+Locale.getDefault().getLanguage()+"\n";
		try {
			String packageName = context.getPackageName();
			// The version code is added only if the package lookup succeeds, and a failure just
			// leaves that line out.
			int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			message += "APP VERSION: "+versionCode+"\n";
		} catch (Exception e) {}
		message += "----------------------------\n\n";
		feedback.putExtra(Intent.EXTRA_TEXT, message);
		return feedback;
	}

	/**
	 * Plain-text send intent whose subject and body both come from string resources.
	 */
	public static Intent getShareLink(Context context) {
		Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
		intentShare.setType("text/plain");
		intentShare.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.share_this_title));
		intentShare.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.share_this_message));
		return intentShare;
	}

	public static Intent getTermsOfService() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://files.example/tos.html"));
	}

	public static Bitmap getVideoThumbnail(ContentResolver videoManager, String path) throws Exception {
		if (videoManager == null || path == null)
			return null;
		if (path.startsWith("file://")) path = path.substring("file://".length());
		Cursor cursor = videoManager.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATA + "=?",
				new String[]{path}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			cursor.close();
			return MediaStore.Video.Thumbnails.getThumbnail(videoManager, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
		} else if (cursor != null) {
			cursor.close();
		}
		return null;
	}

	/**
	 * Generic VIEW intent for any URL string. Uri.parse does not validate the URL.
	 */
	public static Intent getWebsite(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * Returns a fixed media subfolder under the external storage root, or a File built from an
	 * empty path when that root does not exist.
	 */
	public static File getWhatsappFolder() {
		File folder = new File("");
		if (Environment.getExternalStorageDirectory().exists()) {
			folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"WhatsApp"+File.separator+"Media");
		}
		return folder;
	}

	/**
	 * Asks PackageManager whether the named package holds read access to external storage. It can
	 * check any package, not only this app.
	 */
	public static boolean hasPermissionReadStorage(Context context, String packageName) {
		return context.getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, packageName) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Formats a byte count with two decimals. For example, 1536 bytes gives "1.50 KB" in binary
	 * mode and "1.54 kB" in SI mode. Values below one unit, including negatives, print as plain
	 * bytes.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// exp is the floor of log base unit of bytes. For 1536 in binary mode, that is floor(7.34
		// / 6.93) = 1, which selects the first prefix letter.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// The largest long is about 9.2e18, so exp never goes above 6, and index 5 ('E') is the
		// highest letter ever read.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * True if any running service whose class name starts with the app's package prefix is not one
	 * of the four background services excluded below.
	 */
	public static boolean isAnyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().startsWith("fm.cleao")) {
				// These services are matched by substring, so any class name containing one of
				// these words is ignored as well.
				if (service.service.getClassName().contains("BookmarkUpdateService")) continue;
				if (service.service.getClassName().contains("ClearCacheService")) continue;
				if (service.service.getClassName().contains("SizeService")) continue;
				if (service.service.getClassName().contains("MD5Service")) continue;
				Tools.log("Running service: "+service.service.getClassName());
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the MIME from the file itself and delegates to the two-argument form.
	 */
	public static boolean isArchive(IFile file){
		return Tools.isArchive(file, file.getMime());
	}

	/**
	 * The MIME checks are exact string comparisons, so a MIME with parameters or different casing
	 * does not match.
	 */
	public static boolean isArchive(IFile file, String mime){
		if (file == null) return false;
		if (TextUtils.isEmpty(file.getName())) return false;
		// The tar, tbz and gz names match by suffix, case-sensitively. Other formats are
		// recognized only through the supplied MIME. RAR (application/rar, or application/vnd.rar as
		// newer platforms name it) counts only on Gingerbread and later.
		if (file.getName().endsWith(".tar.bz2") || file.getName().endsWith(".tbz")
				|| file.getName().endsWith(".tar.gz") || file.getName().endsWith(".gz")
				|| (mime != null && mime.equals("application/gzip")) || (mime != null && mime.equals("application/x-gzip"))
				|| (mime != null && mime.equals("application/zip")) || (mime != null && mime.equals("application/x-gtar"))
				|| (mime != null && mime.equals("application/x-tar")) || android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && (mime != null && (mime.equals("application/rar") || mime.equals("application/vnd.rar")))) {
			return true;
		}
		return false;
	}

	/**
	 * True for an existing non-directory whose extension maps to a MIME containing "image". It
	 * calls MimeTypeMap directly, without getMime's logging or mapping.
	 */
	public static boolean isImage(final IFile file) {
		if (file == null) return false;
		if (!file.exists()) return false;
		if (file.isDirectory()) return false;
		String mime = null;
		try {
			String extension = FilenameUtils.getExtension(file.getName().toLowerCase(Locale.US));
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		} catch (Exception e) {}
		if (mime != null && mime.contains("image")) return true;
		return false;
	}

	public static boolean isInstalled(Context context, String pkgName) {
		if (context == null || pkgName == null) return false;
		try {
			// getApplicationInfo throws when the package is absent, so reaching the return means
			// the package was found.
			context.getPackageManager().getApplicationInfo(pkgName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A network that is still connecting counts as online. A null context or a missing service
	 * gives false.
	 */
	public static boolean isOnline(Context context) {
		if (context == null) return false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				return true;
			}
			return false;
		} catch (Exception e) { return false; }
	}

	/**
	 * Compares two locations by the block count and block size of their volumes. Any two volumes
	 * with identical geometry are treated as the same storage, and any StatFs failure gives false.
	 */
	public static boolean isSameStorage(File f1, File f2) {
		try {
			if (f1.isFile()) f1 = f1.getParentFile();
			if (f2.isFile()) f2 = f2.getParentFile();
			StatFs s1 = new StatFs(f1.getPath());
			StatFs s2 = new StatFs(f2.getPath());
			// Regular files were replaced by their parent directories above, because StatFs is
			// given the directory that holds each file.
			if (s1.getBlockCount() != s2.getBlockCount()) return false;
			if (s1.getBlockSize() != s2.getBlockSize()) return false;
			return true;
		} catch (Exception e) { return false; }
	}

	/**
	 * True when the child directory equals the parent or lies anywhere below it. Both must be
	 * existing directories.
	 */
	public static boolean isSubDirectory(File parentFile, File childFile) {
		// make sure truly a directory
		if (!parentFile.isDirectory() || !childFile.isDirectory())
			return false;
		try {
			// canonical path = absolute path of the Canonical File
			File parent = parentFile.getCanonicalFile(), child = childFile
					.getCanonicalFile();
			// Canonical paths resolve symbolic links and "..", so the upward walk compares real
			// locations. For example, /a/b/c visits c, then b, then a, and matches /a.
			while (child != null) {
				if (parent.equals(child))
					return true;
				child = child.getParentFile();
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens the app's launcher activity. A package that is not installed is ignored without a
	 * message, and a failed start shows a toast.
	 */
	public static void launch(String pkgName, Context context) {
		if (context == null || pkgName == null) return;
		PackageManager packageManager = context.getPackageManager();
		if (isInstalled(context, pkgName)) {
			try {
				context.startActivity(packageManager.getLaunchIntentForPackage(pkgName));
			} catch (Exception e) { Toast.makeText(context, R.string.message_cannot_launch_app, Toast.LENGTH_SHORT).show(); }
		}
	}

	// Logging is disabled.
	public static void log(String prefix, String message) {
	}

	public static void log(String message) {
	}

	/**
	 * Hex MD5 of the string's bytes in the platform default charset. Null input is caught and
	 * gives null.
	 */
	public static final String md5(final String s) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			// Adding 0x100 to each unsigned byte forces three hex digits, and dropping the first
			// leaves two zero-padded lowercase digits. For example, 0x0A becomes "10a" and then
			// "0a".
			for (int i=0; i<messageDigest.length; i++)
				hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
			return hexString.toString();

		} catch (Exception e) { return null; }
	}

	/**
	 * Opens the store page for a package with a referrer attached. A null argument does nothing.
	 */
	public static void openMarket(String pkgName, Context context) {
		if (context == null || pkgName == null) return;
		try {
			String encodedAppName = URLEncoder.encode(context.getString(R.string.app_name), "UTF-8");
			// The app name is URL-encoded, and the separators inside the referrer value are
			// already percent-encoded, so the whole value stays one query parameter.
			String referrer = "&referrer=utm_source%3D"+encodedAppName+"%26utm_medium%3Ddevice%26utm_campaign%3D"+encodedAppName;
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkgName+referrer)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// The toast is reached only if startActivity did not throw. When no activity can
			// handle the URI, the failure toast is shown instead.
			Toast.makeText(context, R.string.message_open_app_in_play, Toast.LENGTH_SHORT).show();
		} catch (Exception anfe) { Toast.makeText(context, R.string.message_cannot_open_play, Toast.LENGTH_SHORT).show(); }
	}

	/**
	 * Convenience form that always triggers the storage-wide rescan afterwards.
	 */
	public static void removeFolderFromMedia(String folder, Context context) {
		removeFolderFromMedia(folder, context, true);
	}

	/**
	 * Deletes every image, audio and video row whose stored path lies under the folder, using a
	 * LIKE prefix match. Any failure is silently ignored.
	 */
	public static void removeFolderFromMedia(String folder, Context context, boolean scan) {
		try {
			// The trailing separator stops a folder such as /music from also matching a sibling
			// such as /musical.
			if (!folder.endsWith(File.separator)) folder += File.separator;
			// Escaping % and _ makes LIKE treat them as literal characters. For example,
			// /sdcard/my_pics becomes the pattern /sdcard/my\_pics/% with the declared escape
			// character.
			folder = folder.replace("%", "\\%");
			folder = folder.replace("_", "\\_");
			String[] selectionArgs = new String[] { folder + "%" };
			// The same pattern argument is reused for all three media tables, and each delete is
			// an independent call.
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " LIKE ? escape '\\'", selectionArgs);
			context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " LIKE ? escape '\\'", selectionArgs);
			context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " LIKE ? escape '\\'", selectionArgs);
			if (scan) Tools.triggerMediaScanner(context, Environment.getExternalStorageDirectory());
		} catch (Exception e) { }
	}

	/**
	 * Convenience form that always triggers the rescan afterwards.
	 */
	public static void removeFromMedia(String[] list, Context context) {
		removeFromMedia(list, context, true);
	}

	/**
	 * Deletes the media-store rows whose stored path exactly equals any of the given paths. Each
	 * matching row is removed one at a time, in the images, audio and video tables. An empty or
	 * null list returns before any query.
	 */
	public static void removeFromMedia(String[] list, Context context, boolean scan) {
		try {
			String[] projection = { BaseColumns._ID };
			if (list == null || list.length == 0) return;
			// Builds one "DATA=?" term per path, joined with OR, so the paths array itself
			// supplies the matching selection arguments. Three paths give three terms and three
			// arguments.
			String selArg = "";
			for (String path : list) {
				if (!selArg.equals("")) selArg += " OR ";
				selArg += MediaStore.Images.Media.DATA+"=?";
			}
			{
				Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				// The DATA column name comes from the images class but is shared by all three
				// tables, so the same selection works for each.
				Cursor cursor = context.getContentResolver().query(imagesUri, projection, selArg, list, null);
				Uri uri = imagesUri;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
					// Each row is deleted by its own id URI while the cursor is still open.
					context.getContentResolver().delete(uri, null, null);
					cursor.moveToNext();
				}
				cursor.close();
			}
			{
				Uri audiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				Cursor cursor = context.getContentResolver().query(audiosUri, projection, selArg, list, null);
				Uri uri = audiosUri;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
					context.getContentResolver().delete(uri, null, null);
					cursor.moveToNext();
				}
				cursor.close();
			}
			{
				Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				Cursor cursor = context.getContentResolver().query(videosUri, projection, selArg, list, null);
				Uri uri = videosUri;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
					context.getContentResolver().delete(uri, null, null);
					cursor.moveToNext();
				}
				cursor.close();
			}
			if (scan) Tools.triggerMediaScanner(context, Environment.getExternalStorageDirectory());
		} catch (Exception e) { }
	}

	/**
	 * Rounds half-up on the exact binary value of the double, so 1.005 to 2 places gives 1.0,
	 * because that double is slightly below 1.005. Negative places throw. NaN or infinity makes
	 * BigDecimal throw NumberFormatException, which gives 0.
	 */
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();
		try {
			BigDecimal bd = new BigDecimal(value);
			bd = bd.setScale(places, RoundingMode.HALF_UP);
			return bd.doubleValue();
		} catch (NumberFormatException nfe) { return 0; }
	}

	/**
	 * Shares one file through the system chooser. The preferred stream URI is the file's
	 * media-store URI. Without one, it uses a provider URI from API 23 and the file's own URI
	 * before that.
	 */
	public static void shareFile(IFile file, Activity activity) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		Uri uri = Tools.getMediaUri(file, activity);
		if (uri != null) {
			Tools.log("Share intent: "+uri.toString());
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			Tools.log("Share intent: "+file.getUri());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				intent.putExtra(Intent.EXTRA_STREAM, FileManagerProvider.getUriForFile(file));
			} else intent.putExtra(Intent.EXTRA_STREAM, file.getUri());
		}
		String mime = file.getMime();
		if (TextUtils.isEmpty(mime)) {
			intent.setType("*/*");
		} else {
			// APK files are declared as application/zip, and any other non-empty MIME is used as
			// is.
			if (mime.contains("vnd.android.package-archive")) {
				intent.setType("application/zip");
			} else {
				intent.setType(mime);
			}
		}
		// A promotional line is attached unless the user turned it off in Prefs or the named
		// package is installed. Otherwise an empty text extra is set.
		if (!Prefs.isDisabledSharedWithMessage(activity) && !Tools.isInstalled(activity, "com.pushbullet.android")) {
			intent.putExtra(Intent.EXTRA_TEXT, "\n\n"+activity.getString(R.string.message_shared_with)+"\n"+"http://files.example/download"+"\n\n");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, "");
		}
		// Concatenating with an empty string keeps the subject and title as Strings, even when
		// getName returns null.
		intent.putExtra(Intent.EXTRA_SUBJECT, ""+file.getName());
		intent.putExtra(Intent.EXTRA_TITLE, ""+file.getName());
		// The read-grant flag lets the receiving app open the content URI, and the other flags
		// keep the launched chooser flow out of recents.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.dialog_share_with)));
	}

	/**
	 * Shares several files in one send-multiple intent. The list must not be empty, because the
	 * first item supplies the reference MIME.
	 */
	public static void shareFiles(ArrayList<IFile> items, Activity activity) {
		Intent intent =  new Intent(Intent.ACTION_SEND_MULTIPLE);
		if (!Prefs.isDisabledSharedWithMessage(activity)) {
			intent.putExtra(Intent.EXTRA_TEXT, "\n\n"+activity.getString(R.string.message_shared_with)+"\n"+"http://files.example/download"+"\n\n");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, "");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		boolean sameMime = true;
		String mime = items.get(0).getMime();
		if (TextUtils.isEmpty(mime)) mime = "*/*";
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (IFile file : items) {
			String fileMime = file.getMime();
			if (fileMime == null || (sameMime && !fileMime.equals(mime))) sameMime = false;
			Uri uri = getMediaUri(file, activity);
			if (uri == null) {
				// The stream URI for each file is chosen in the same order as in shareFile.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					uri = FileManagerProvider.getUriForFile(file);
				} else uri = file.getUri();
			}
			uris.add(uri);
		}
		if (sameMime) {
			intent.setType(mime);
		} else {
			intent.setType("*/*");
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.dialog_share_with)));
	}

	/**
	 * Returns the keys whose value is true. Keys come back in ascending order, as
	 * SparseBooleanArray stores them. For example, {2: true, 5: false, 7: true} gives [2, 7].
	 */
	public static ArrayList<Integer> sparseBooleanArrayToIntArrayList(SparseBooleanArray array) {
		final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
		for (int i=0; i<array.size(); i++) {
			boolean selected = array.valueAt(i);
			if (selected) selectedItems.add(array.keyAt(i));
		}
		return selectedItems;
	}

	/**
	 * Broadcasts a media-mounted event for the given location so that the media scanner rescans
	 * it. If the system refuses the broadcast, the exception is swallowed.
	 */
	public static void triggerMediaScanner(Context context, File file) {
		try {
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file));
			scanIntent.putExtra("path", file.getAbsolutePath());
			context.getApplicationContext().sendBroadcast(scanIntent);
		} catch (Exception e) { }
	}

	/**
	 * Opens the system uninstall prompt for the package. No check is made that it is installed.
	 */
	public static void uninstall(String pkgName, Context context) {
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+pkgName)));
	}

}
