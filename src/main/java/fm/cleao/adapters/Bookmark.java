/*
 * Builds the navigation drawer's bookmark list by merging rows read from the bookmarks content
 * provider with entries computed from the device: public storage folders, secondary storage
 * mounts, USB mass-storage devices and action buttons. getBookmarks is the entry point and must
 * run off the main thread. It calls getCloudBookmarks, getLocalBookmarks and getCustomBookmarks,
 * then removes from the custom list any entry whose path matches a local or cloud one. addBookmark
 * writes new rows through the same provider URI. Equality and hashing use only the path, so list
 * operations such as removeAll and contains treat bookmarks with the same path as the same entry.
 */
package fm.cleao.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.R;
import fm.cleao.storage.AudioFile;
import fm.cleao.storage.ContentFile;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.StorageManager;
import fm.cleao.utils.Tools;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class Bookmark {

	/**
	 * Every read and write in this class goes through this one provider URI. Query rows are read
	 * by position: column 0 holds the path and column 1 holds the display name.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://fm.cleao.providers.BookmarksProvider/bookmarks");
	
	public static final String NAME = "bookmark_name";
	public static final String PATH = "bookmark_path";

	private static final String SYSTEM_MEMORY_ENABLED = "system_memory_enabled";

	/**
	 * The string that humanReadableByteCount produces for a mount whose total size is zero.
	 * getExternalMountPoints skips any mount whose formatted total equals it.
	 */
	private static final String EMPTY_STORAGE_SIZE = "0 B";
	/**
	 * Convenience overload that applies the cloud-host restriction, since addedFromSaveDialog is
	 * false.
	 */
	public static boolean addBookmark(String path, String name, Context context) {
		return addBookmark(path, name, context, false);
	}

	/**
	 * Returns true only when the path resolves to an existing directory, passes the cloud check
	 * and the provider insert returns a non-null Uri. Any exception is printed and reported as
	 * false.
	 */
	public static boolean addBookmark(String path, String name, Context context, boolean addedFromSaveDialog) {
		try {
			IFile file = IFile.getFile(path);
			
			if (file == null || !file.exists() || !file.isDirectory()) {
				return false;
			}
			
			if (!file.isLocal() && !addedFromSaveDialog) {
				//cloud paths are only accepted for hosts that already have a cloud bookmark, unless the caller allows it
				List<Bookmark> list = getCloudBookmarks(context);
				// found is overwritten on each pass and the loop breaks on the first match, so it
				// ends true only if some cloud bookmark's host equals the new file's host. For
				// example, a cloud subfolder is accepted when a root bookmark already exists for
				// the same host. With no cloud bookmarks, the path is rejected.
				boolean found = false;
				for (Bookmark b : list){
					found = IFile.getFile(b.getPath()).getHost().equals(file.getHost());
					if (found) {
						break;
					}
				}
				if (!found) {
					Tools.log("Not allowed to add cloud path to bookmarks");
					return false;
				}
			}
			
			// The hidden flag is cleared before the insert, so a path the user hid earlier appears
			// again once it is re-added.
			Prefs.setHiddenBookmark(path, false, context);
			
			ContentResolver resolver = context.getContentResolver();
	
			ContentValues values = new ContentValues();
			// The normalised absolute path from IFile is stored, not the caller's raw string. This
			// keeps the stored value consistent with the paths the readers build.
			values.put(Bookmark.PATH, file.getAbsolutePath());
			values.put(Bookmark.NAME, name);
			return resolver.insert(Bookmark.CONTENT_URI, values) != null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Keeps the entries whose path begins with this scheme prefix, in their input order. The Box,
	 * Dropbox, Facebook, Drive and OneDrive variants below work the same way with their own
	 * prefixes.
	 */
	public static List<Bookmark> getAmazonBookmarks(List<Bookmark> bookmarks) {
		Vector<Bookmark> amazonBookmarks = new Vector<Bookmark>();
		for (Bookmark bookmark : bookmarks) {
			if (bookmark.getPath().startsWith("amazon")) {
				amazonBookmarks.add(bookmark);
			}
		}
		return amazonBookmarks;
	}

	@SuppressWarnings("deprecation")
	public static List<Bookmark> getBookmarks(Context context, boolean loadSpecial) {
		// Refuses to run on the UI thread because it queries the content provider and touches the
		// file system. Callers must invoke it from a background thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new RuntimeException();
		}
		
		Vector<Bookmark> bookmarks = new Vector<>();

		List<Bookmark> cloudBookmarks = getCloudBookmarks(context);
		List<Bookmark> localBookmarks = getLocalBookmarks(context);
		
		List<Bookmark> customBookmarks = getCustomBookmarks(context);
		// Removal relies on equals comparing paths. A custom row whose path equals a generated
		// local entry or a cloud root is dropped here, so it is listed only once.
		customBookmarks.removeAll(localBookmarks);
		customBookmarks.removeAll(cloudBookmarks);
		
		boolean light = Radiant.getInstance().isLight();		

		// The upgrade button is shown only for non-premium users without the music upgrade, who
		// have not hidden it and whose device has the Play Store package installed. It is the only
		// special entry marked deletable.
		if (loadSpecial && !Prefs.isPremiumNew(context) && !Prefs.isMusicUpgrade(context) && !Prefs.isHiddenBookmark("button://upgrade", context) && Tools.isInstalled(context, "com.android.vending")) {
			Bookmark bookmark = new Bookmark(context.getString(R.string.menu_upgrade), "button://upgrade", R.drawable.ic_star_yellow);
			bookmark.setCanDelete(true);
			bookmark.setUpgrade(true);
			bookmarks.add(bookmark);
		}
		
		if (loadSpecial) {
			Bookmark bookmark = new Bookmark(context.getString(R.string.bookmark_add_storage), "button://add_cloud", light ? R.drawable.ic_new : R.drawable.ic_new_dark);
			bookmark.setCanDelete(false);
			bookmark.setAddStorage(true);
			bookmarks.add(bookmark);
		}
		
		if (loadSpecial && !Prefs.isMusicUpgrade(context) && !Prefs.isPremiumNew(context)) {
			Bookmark bookmark = new Bookmark(context.getString(R.string.bookmark_add_audio_player), "button://add_audio_player", light ? R.drawable.iconn_audio : R.drawable.iconn_audio_light);
			bookmark.setCanDelete(false);
			bookmark.setAudioPlayer(true);
			bookmarks.add(bookmark);
		}
		
		// Both premium flags unlock an audio entry that points at the AudioFile.AUDIO folder under
		// external storage. The hidden check, however, is made against the storage root's own
		// path.
		if (Prefs.isPremiumNew(context) || Prefs.isMusicUpgrade(context)) {
			File rootMusic = Environment.getExternalStorageDirectory();
			String path = rootMusic.getAbsolutePath().toString() + "/" + AudioFile.AUDIO;
	
			if (rootMusic != null && rootMusic.exists() && !Prefs.isHiddenBookmark(rootMusic.getAbsolutePath(), context)) {
				bookmarks.add(new Bookmark(context.getString(R.string.bookmark_audios), path, light ? R.drawable.icon_audio_gray : R.drawable.icon_audio_light));
			}
		}
		
		bookmarks.addAll(cloudBookmarks);

		// The section header is added only when custom entries remain after de-duplication.
		// Headers use an empty path and icon -1, and cannot be deleted.
		if (customBookmarks.size() > 0 && loadSpecial) {
			Bookmark bookmark = new Bookmark(context.getString(R.string.bookmarks_custom).toUpperCase(Locale.US), "", -1);
			bookmark.setCanDelete(false);
			bookmarks.add(bookmark);
		}
		bookmarks.addAll(customBookmarks);
		
		if (loadSpecial) {
			Bookmark bookmark = new Bookmark(context.getString(R.string.bookmarks).toUpperCase(Locale.US), "", -1);
			bookmark.setCanDelete(false);
			bookmarks.add(bookmark);
		}

		// Final order is: upgrade, add storage and audio player buttons, premium audio entry,
		// cloud roots, custom header and entries, bookmarks header, then local entries. With
		// loadSpecial false, only the premium audio entry, cloud, custom and local entries are
		// returned, with no headers.
		bookmarks.addAll(localBookmarks);
		return bookmarks;
	}

	public static List<Bookmark> getBoxBookmarks(List<Bookmark> bookmarks) {
		Vector<Bookmark> boxBookmarks = new Vector<Bookmark>();
		for (Bookmark bookmark : bookmarks) {
			if (bookmark.getPath().startsWith("boxdrive")) {
				boxBookmarks.add(bookmark);
			}
		}
		return boxBookmarks;
	}

	/**
	 * Keeps only provider rows whose path resolves to a non-local root. Each entry is marked
	 * custom, and a subtitle is added when the file reports non-empty free space.
	 */
	public static List<Bookmark> getCloudBookmarks(Context context) {
		boolean light = Radiant.getInstance().isLight();
		Vector<Bookmark> cloudBookmarks = new Vector<Bookmark>();

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(CONTENT_URI, null, null, null, null);
		
		while (cursor != null && cursor.moveToNext()) {
			String id = cursor.getString(0);
			
			IFile file = IFile.getFile(id);
			
			// Rows whose path cannot be resolved are skipped silently rather than failing the
			// whole list.
			if (file == null || file.isLocal() || !file.isRoot()) {
				continue;
			}

            Bookmark bookmark = new Bookmark(cursor.getString(1), file.getAbsolutePath(), file.getBookmarkIcon(light), true);

            String spaceLeft = file.getSpaceLeft(context, false);
            if (!TextUtils.isEmpty(spaceLeft)) {
                bookmark.setSubtitle(spaceLeft);
            }

			cloudBookmarks.add(bookmark);
		}
		
		if (cursor != null) {
			cursor.close();
		}

		// The cursor is closed before sorting. A list of zero or one entry needs no comparator
		// pass.
		if (cloudBookmarks.size() > 1) {
			Collections.sort(cloudBookmarks, new BookmarksComparator());
		}
		
		return cloudBookmarks;
	}

	/**
	 * Collects the user-added rows that are not cloud roots. Local rows must still exist on disk
	 * and are named by the file name, so the stored name is ignored. Non-local, non-root rows use
	 * the stored name, with null replaced by an empty string.
	 */
	public static List<Bookmark> getCustomBookmarks(Context context) {
		boolean light = Radiant.getInstance().isLight();
		Vector<Bookmark> customBookmarks = new Vector<Bookmark>();

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(CONTENT_URI, null, null, null, null);
		
		while (cursor != null && cursor.moveToNext()) {
			String id = cursor.getString(0);
			
			IFile file = IFile.getFile(id);
			
			if (file == null) {
				continue;
			}
			
			// The continue is reached whether or not the local folder exists. A missing local
			// folder is dropped from the list but stays in the provider.
			if (file.isLocal()) {
				Bookmark bookmark = new Bookmark(file.getName(), file.getAbsolutePath(), file.getBookmarkIcon(light), true);
				if (bookmark.exists()) {
					customBookmarks.add(bookmark);
				}
				continue;
			}

			// Non-local root rows are left for getCloudBookmarks, so each provider row lands in at
			// most one of the two lists.
			if (!file.isRoot()) {

                String name = cursor.getString(1);
                name = name == null ? "" : name;
                Bookmark bookmark = new Bookmark(name, file.getAbsolutePath(), file.getBookmarkIcon(light), true);

                customBookmarks.add(bookmark);
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		if (customBookmarks.size() > 0) {
			Collections.sort(customBookmarks, new BookmarksComparator());
		}
		
		return customBookmarks;
	}

	public static List<Bookmark> getDropboxBookmarks(List<Bookmark> bookmarks) {
		Vector<Bookmark> dropboxBookmarks = new Vector<Bookmark>();
		for (Bookmark bookmark : bookmarks) {
			if (bookmark.getPath().startsWith("dropbox")) {
				dropboxBookmarks.add(bookmark);
			}
		}
		return dropboxBookmarks;
	}

	/**
	 * Returns one entry per secondary storage path with a non-zero total size, plus an optional
	 * app sandbox entry under it. On Android 5 and later, USB mass-storage entries are appended.
	 * An exception stops the scan, and whatever was collected so far is returned.
	 */
	private static Vector<Bookmark> getExternalMountPoints(Context context, boolean light) {
		Vector<Bookmark> externalMountPoints = new Vector<Bookmark>();
		
		try {
			List<String> paths = StorageManager.getInstance().getSecondaryStoragePaths(context);
			if (paths != null && paths.size() > 0) {
				for (String mountPoint : paths) {
					Tools.log("Mounting: " + mountPoint);
					File mountPointFile = new File(mountPoint);

					int icon = light ? R.drawable.ic_card : R.drawable.ic_card_dark;

					// On API 19 and 20 only, the card gets the alert icon instead of the normal
					// card icon.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						icon = light ? R.drawable.ic_sim_card_alert : R.drawable.ic_sim_card_alert_dark;
					}

					Bookmark bookmark = new Bookmark(context.getString(R.string.bookmark_external_memory), mountPoint, icon);
					bookmark.setCanDelete(false);

					String sizeTotal = Tools.humanReadableByteCount(Tools.getBytesTotal(mountPointFile), false);
					String sizeFree = Tools.humanReadableByteCount(Tools.getBytesFree(mountPointFile), false);

					// This check comes after the bookmark has been built, so a zero-sized mount is
					// built and then thrown away. For example, a total of 0 bytes formats as "0
					// B", and the mount point is skipped.
					if (EMPTY_STORAGE_SIZE.equals(sizeTotal)) {
						continue;
					}

					bookmark.setSubtitle(context.getString(R.string.message_bytes_card, sizeFree, sizeTotal));
					bookmark.setSDCard(true);
					externalMountPoints.add(bookmark);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

						// Only the app's primary external files directory is checked. It becomes a
						// sandbox entry when its path lies under the current mount point.
						File[] sandboxes = new File[]{context.getExternalFilesDir(null)};

						for (File sandbox : sandboxes) {
							//starts with mount point and hasn't been removed
							if (sandbox.getAbsolutePath().startsWith(mountPoint) && !Prefs.isHiddenBookmark(sandbox.getAbsolutePath(), context)) {
								
								// The directory is created before listing. A listFiles failure,
								// such as a null array, leaves hasFiles false.
								sandbox.mkdirs();

								boolean hasFiles = false;
								try {
									hasFiles = sandbox.listFiles().length >= 1;
								} catch (Exception e) {
									//doesn't have files
								}

								// The condition reduces to API 21 or later with an empty sandbox.
								// On API 21 with no files it is true, and the sandbox is skipped.
								// On API 19 or 20 it is false, so the sandbox is listed even when
								// empty.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !hasFiles)) {
									//on Android 5+ the sandbox is only shown when it has files
									break;
								}

								Tools.log("Mounting sandbox: " + sandbox.getAbsolutePath());

								Bookmark bookmarkSandbox = new Bookmark(context.getString(R.string.bookmark_external_sandbox), sandbox.getAbsolutePath(), light ? R.drawable.ic_card : R.drawable.ic_card_dark);
								bookmarkSandbox.setCanDelete(true);
								// The sandbox shows the sizes of the mount it lives on, because it
								// shares that storage.
								bookmarkSandbox.setSubtitle(context.getString(R.string.message_bytes_card, sizeFree, sizeTotal));
								bookmarkSandbox.setSDCard(true);
								externalMountPoints.add(bookmarkSandbox);
								//only one sandbox per mount point
								break;
							}
						}

					}

				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				externalMountPoints.addAll(getUSBMountPoints(context, light));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return externalMountPoints;
	}
	
	public static List<Bookmark> getFacebookBookmarks(List<Bookmark> bookmarks) {
		Vector<Bookmark> facebookBookmarks = new Vector<Bookmark>();
		for (Bookmark bookmark : bookmarks) {
			if (bookmark.getPath().startsWith("facebook")) {
				facebookBookmarks.add(bookmark);
			}
		}
		return facebookBookmarks;
	}

	public static List<Bookmark> getGoogleDriveBookmarks(List<Bookmark> bookmarks) {
		Vector<Bookmark> driveBookmarks = new Vector<Bookmark>();
		for (Bookmark bookmark : bookmarks) {
			if (bookmark.getPath().startsWith("drive")) {
				driveBookmarks.add(bookmark);
			}
		}
		return driveBookmarks;
	}

	/**
	 * Builds the device entries: the installed-apps view, the optional system root, external
	 * storage and its well-known folders, and the secondary and USB mounts. The result is sorted
	 * with BookmarksComparator, so the order in which entries are added does not decide the order
	 * shown.
	 */
	public static List<Bookmark> getLocalBookmarks(Context context) {

		Vector<Bookmark> localBookmarks = new Vector<Bookmark>();

		boolean light = Radiant.getInstance().isLight();

		Vector<Bookmark> favorites = new Vector<>();

		{
			Bookmark bookmark = new Bookmark(context.getString(R.string.bookmark_apps), "apps://installed", light ? R.drawable.ic_apps : R.drawable.ic_apps_dark);
			bookmark.setCanDelete(false);
			favorites.add(bookmark);
		}

		// The filesystem root is offered only when the remote config flag is on, the root exists
		// and the user has not hidden it.
		if (FirebaseRemoteConfig.getInstance().getBoolean(SYSTEM_MEMORY_ENABLED) && new File(File.separator).exists() && !Prefs.isHiddenBookmark(File.separator, context)) {
			favorites.add(new Bookmark(context.getString(R.string.bookmark_system_memory), new File(File.separator).getAbsolutePath().toString(), light ? R.drawable.ic_memory : R.drawable.ic_memory_dark));
		}

		File rootSDCard = Environment.getExternalStorageDirectory();

		// External storage and the backups, WhatsApp and screenshots folders all depend on the
		// storage root being writable. If it is not, none of these four are added. The public
		// Downloads, DCIM, Pictures, Music and Movies folders below are checked separately.
		if (rootSDCard != null && rootSDCard.exists() && rootSDCard.canWrite()) {

			String sdCardNamePublic = Tools.getExternalStorageName(context);

			Bookmark externalBookmark = new Bookmark(sdCardNamePublic, rootSDCard.getAbsolutePath().toString(), light ? R.drawable.ic_card : R.drawable.ic_card_dark);

			externalBookmark.setCanDelete(false);

			String sizeTotal = Tools.humanReadableByteCount(Tools.getBytesTotal(rootSDCard), false);
			String sizeFree = Tools.humanReadableByteCount(Tools.getBytesFree(rootSDCard), false);

			externalBookmark.setSubtitle(context.getString(R.string.message_bytes_card, sizeFree, sizeTotal));

			favorites.add(externalBookmark);

			File rootBackups = Tools.getBackupsFolder();

			if (rootBackups != null && rootBackups.exists() && !Prefs.isHiddenBookmark(rootBackups.getAbsolutePath(), context)) {
				favorites.add(new Bookmark(context.getString(R.string.bookmark_backups), rootBackups.getAbsolutePath().toString(), light ? R.drawable.ic_action_backup : R.drawable.ic_action_backup_dark));
			}

			File rootWhatsapp = Tools.getWhatsappFolder();

			if (rootWhatsapp != null && rootWhatsapp.exists() && !Prefs.isHiddenBookmark(rootWhatsapp.getAbsolutePath(), context)) {
				favorites.add(new Bookmark("WhatsApp", rootWhatsapp.getAbsolutePath().toString(), light ? R.drawable.ic_action_folder : R.drawable.ic_action_folder_dark));
			}

			File rootScreenshots = Tools.getScreenshotsFolder();

			if (rootScreenshots != null && rootScreenshots.exists() && !Prefs.isHiddenBookmark(rootScreenshots.getAbsolutePath(), context)) {
				favorites.add(new Bookmark(context.getString(R.string.bookmark_screenshots), rootScreenshots.getAbsolutePath().toString(), light ? R.drawable.ic_picture : R.drawable.ic_picture_dark));
			}
		}

		{

			File rootDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			if (rootDownloads != null && rootDownloads.exists() && !Prefs.isHiddenBookmark(rootDownloads.getAbsolutePath(), context)) {
				favorites.add(new Bookmark(context.getString(R.string.bookmark_download), rootDownloads.getAbsolutePath().toString(), light ? R.drawable.ic_download : R.drawable.ic_download_dark));
			}

		}
        {
            File rootDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            if (rootDCIM != null && rootDCIM.exists() && !Prefs.isHiddenBookmark(rootDCIM.getAbsolutePath(), context)) {
                favorites.add(new Bookmark(context.getString(R.string.bookmark_camera), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath().toString(), light ? R.drawable.ic_camera : R.drawable.ic_camera_dark));
            }
        }
        {
            File rootPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            if (rootPictures != null && rootPictures.exists() && !Prefs.isHiddenBookmark(rootPictures.getAbsolutePath(), context)) {
                favorites.add(new Bookmark(context.getString(R.string.bookmark_pictures), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath().toString(), light ? R.drawable.ic_picture : R.drawable.ic_picture_dark));
            }
        }
		{
			File rootMusic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

			if (rootMusic != null && rootMusic.exists() && !Prefs.isHiddenBookmark(rootMusic.getAbsolutePath(), context)) {
				favorites.add(new Bookmark(context.getString(R.string.bookmark_music), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath().toString(), light ? R.drawable.ic_music : R.drawable.ic_music_dark));
			}
		}
        {
            File rootMovies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

            if (rootMovies != null && rootMovies.exists() && !Prefs.isHiddenBookmark(rootMovies.getAbsolutePath(), context)) {
                favorites.add(new Bookmark(context.getString(R.string.bookmark_movies), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath().toString(), light ? R.drawable.ic_movies : R.drawable.ic_movies_dark));
            }
        }
		try {
			// contains uses path equality, so a mount point that duplicates a path already listed
			// is not added twice. Any failure here is printed and leaves the earlier favorites in
			// place.
			for (Bookmark external : getExternalMountPoints(context, light)) {
				if (!favorites.contains(external)) {
					favorites.add(external);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Collections.sort(favorites, new BookmarksComparator());
		
		localBookmarks.addAll(favorites);
		
		return localBookmarks;
	}

	public static List<Bookmark> getOneDriveBookmarks(List<Bookmark> bookmarks) {
		Vector<Bookmark> oneDriveBookmarks = new Vector<Bookmark>();
		for (Bookmark bookmark : bookmarks) {
			if (bookmark.getPath().startsWith("onedrive")) {
				oneDriveBookmarks.add(bookmark);
			}
		}
		return oneDriveBookmarks;
	}

	/**
	 * Scans attached USB devices and adds one non-deletable entry for each device whose first
	 * interface reports class 8, the USB mass-storage class. Per-device errors skip that device. A
	 * failure before the loop, such as a missing USB service, returns an empty list.
	 */
	public static Vector<Bookmark> getUSBMountPoints(Context context, boolean light) {
        Vector<Bookmark> externalMountPoints = new Vector<Bookmark>();
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();

            while (deviceIterator.hasNext()) {
                try {
					UsbDevice usbDevice = deviceIterator.next();

					final int USB_CLASS_MASS_STORAGE = 8;

					// Only interface 0 of configuration 0 is inspected. A device that exposes mass
					// storage on any other interface is not listed.
					if (usbDevice.getConfiguration(0).getInterface(0).getInterfaceClass() == USB_CLASS_MASS_STORAGE) {

						Tools.log("Mounting USB: " + usbDevice.getDeviceName());

						int dark = R.drawable.ic_usb_dark;
						// The serial number is the only part of the path that tells two USB
						// devices apart. The product name is shown as the subtitle.
						String path = "usb://" + usbDevice.getSerialNumber();
						String label = context.getString(R.string.bookmark_usb_memory);

						Bookmark usb = new Bookmark(label, path, light ? R.drawable.ic_usb : dark);
						usb.setCanDelete(false);

						String desc = usbDevice.getProductName();
						usb.setSubtitle(desc);

						externalMountPoints.add(usb);
					}
				} catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {}
		
		return externalMountPoints;
	}
	
	/**
	 * Display label. For header rows it is the upper-cased section title.
	 */
	String name;

	String path;

	/**
	 * Stays null unless set. getSubtitle prefers live free-space text for cloud roots and falls
	 * back to this value.
	 */
	String subtitle = null;

	boolean canDelete;

	/**
	 * Drawable resource id. -1 marks a header row with no icon.
	 */
	int iconResource;
	
	boolean isCustom;
	boolean isSDCard;
	boolean isAudioPlayer;
	boolean isAddStorage;
	boolean isUpgrade;

	public Bookmark(String name, String path, int iconResource) {
		this(name, path, iconResource, false);
	}

	/**
	 * Every new bookmark starts deletable, with all type flags false. Callers change these through
	 * the setters after construction.
	 */
	public Bookmark(String name, String path, int iconResource, boolean isCustom) {
		super();
		this.name = name;
		this.path = path;
		this.iconResource = iconResource;
		this.isCustom = isCustom;
		this.canDelete = true;
		this.isAddStorage = false;
		this.isUpgrade = false;
		this.isSDCard = false;
		this.isAudioPlayer = false;
	}

	public boolean canDelete() {
		return canDelete;
	}

	@Override
	public boolean equals(Object o) {
		try {
			return getPath().equals(o.toString());
		} catch (Exception e) {
			return false;
		} 
	}

	public boolean exists() {
		if (getPath() == null) {
			return false;
		}

		if ("apps://installed".equals(getPath())) {
			return true;
		}
		
		return new File(getPath()).exists();
	}

	public int getIconResource() {
		return iconResource;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}

    /**
     * For non-local roots that are not ContentFile instances, the free space is fetched on every
     * call instead of using the cached subtitle. If getFile fails or returns null, the exception
     * falls back to the stored subtitle.
     */
    public String getSubtitle(Context context) {
		try {
			IFile file = IFile.getFile(path);
			if (!file.isLocal() && file.isRoot() && !(file instanceof ContentFile)) {
				return file.getSpaceLeft(context, false);
			}
		} catch (Exception e) {}
        return subtitle;
    }

    @Override
    public int hashCode() {
    	if (getPath() != null) {
    		return getPath().hashCode();
    	}
        return super.hashCode();
    }
    
    public boolean isAddStorage() {
		return isAddStorage;
	}
    
	public boolean isAudioPlayer() {
		return isAudioPlayer;
	}

	public boolean isCustom() {
		return isCustom;
	}
	
	public boolean isSDCard() {
		return isSDCard;
	}
	
	public boolean isUpgrade() {
		return isUpgrade;
	}

	public void setAddStorage(boolean isAddStorage) {
		this.isAddStorage = isAddStorage;
	}

	public void setAudioPlayer(boolean isAudioPlayer) {
		this.isAudioPlayer = isAudioPlayer;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public void setSDCard(boolean isSDCard) {
		this.isSDCard = isSDCard;
	}

	public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

	public void setUpgrade(boolean isUpgrade) {
		this.isUpgrade = isUpgrade;
	}

	@Override
	public String toString() {
		return getPath();
	}

}
