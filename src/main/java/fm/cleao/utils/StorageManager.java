/*
 * Tracks secondary storage roots and a set of SD card paths marked read-only, and probes whether
 * paths can be written. The root list is built lazily by init from /proc/mounts plus the app's
 * external files dirs. It is pruned of entries that are no longer existing directories, and can
 * then be extended or reduced by hand. Writability is tested by creating and deleting a throwaway
 * file, first with plain file access and, from Lollipop on, through a storage access framework
 * tree uri. Callers share one instance from getInstance.
 */
package fm.cleao.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageManager {

	private static StorageManager instance = null;

	/**
	 * Null until the first init; afterwards it holds roots without duplicates and is handed out
	 * live by getSecondaryStoragePaths, which the copy-on-write list lets callers iterate while it
	 * changes.
	 */
	private CopyOnWriteArrayList<String> secondaryStoragePaths;

	/**
	 * List of read-only sd-cards
	 */
	private CopyOnWriteArrayList<String> sdCardsReadOnly = new CopyOnWriteArrayList<>();

	private StorageManager() {
	}

	/**
	 * Remove mounts that have disappeared.
	 */
	private synchronized void cleanMountsList() {
		if (secondaryStoragePaths == null) {
			return;
		}
		try {
			// Stale paths are gathered and removed in one call so the copy-on-write list is
			// rebuilt once, not once per path.
			List<String> todelete = new ArrayList<>();
			for (String path : secondaryStoragePaths) {
				File file = new File(path);
				if (!file.exists() || !file.isDirectory()) {
					todelete.add(path);
				}
			}
			if (todelete.size() > 0) {
				secondaryStoragePaths.removeAll(todelete);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	/**
	 * Collects the secondary storage paths from the mounts file and the app's external files dirs.
	 */
	private synchronized void init(Context c) {
		if (secondaryStoragePaths == null) {
			secondaryStoragePaths = new CopyOnWriteArrayList<>();
		}
		secondaryStoragePaths.clear();
		// A failure reading the mounts file is swallowed, leaving only the external-files-dir
		// roots.
		try {
			readMountsFile();
		} catch (Exception e) {
		}

		ArrayList<String> basicPaths = getSDCardsFromContextCompat(c);
		for (String path : basicPaths) {
			if (!secondaryStoragePaths.contains(path)) {
				secondaryStoragePaths.add(path);
			}
		}
		cleanMountsList();
	}

	/**
	 * Checks that treeUri can write to the volume holding file. A uniquely named file is created
	 * through the uri, and the check passes only if that file then appears under file's storage
	 * base path. The probe is deleted either way; null input, pre-Lollipop devices and any
	 * exception give false.
	 */
	public static boolean isValidTreeUriForPath(Context c, Uri treeUri, IFile file) {
		if (c == null || treeUri == null || file == null) {
			return false;
		}
		if (!file.isLocal() && !file.isDirectory()) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				DocumentFile doc = DocumentFile.fromTreeUri(c, treeUri);
				DocumentFile rndfile = doc.createFile("text/plain", ".android.cfm.write.check." + System.currentTimeMillis());
				if (rndfile != null) {
					File newFile = new File(file.getStorageBasePath(c), rndfile.getName());
					if (newFile.exists()) {
						rndfile.delete();
						return true;
					} else {
						rndfile.delete();
						return false;
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	private boolean isWritableSimple(File file) throws IllegalStateException {
		// A null or missing file gives false. For a regular file the probe goes in its parent
		// directory, otherwise in the directory itself; the probe is deleted only when the test
		// succeeds.
		if (file == null || file != null && !file.exists()) {
			return false;
		}
		try {
			File root = null;
			boolean result = false;
			if (file != null && file.isFile()) {
				root = file.getParentFile();
			} else {
				root = file;
			}
			File rnd = new File(root, ".android.cfm.write.check." + System.currentTimeMillis());
			if (rnd.exists()) {
				result = rnd.canWrite();
			} else {
				result = rnd.createNewFile();
			}

			if (result) {
				rnd.delete();
			}
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Scan the /proc/mounts file for vold block devices and non-emulated fuse mounts,
	 * pull out the path to the mount point and add it to the list.
	 */
	private synchronized void readMountsFile() {
		try {
			Scanner s = new Scanner(new File("/proc/mounts"));
			while (s.hasNext()) {
				String line = s.nextLine();
				Tools.log("Mount: " + line);
				// Vold block devices count unless they hold asec secure containers, and fuse
				// mounts count only when not emulated; field 1 of a mounts line is the mount
				// point.
				boolean sd = line.startsWith("/dev/block/vold/");
				if (sd && (line.contains("asec") && line.contains("secure"))) {
					sd = false;
				}
				boolean virtual = line.startsWith("/dev/fuse") && !line.contains("emulated");
				if (sd || virtual) {
					String sdPath = line.split(" ")[1];
					// Looks for a mounts line whose device field starts with this mount point and
					// uses that line's mount point instead; when none is found, the original is
					// kept.
					String result = resolveMountPoint(sdPath);
					if (!TextUtils.isEmpty(result)) {
						if (!secondaryStoragePaths.contains(result)) {
							secondaryStoragePaths.add(result);
						}
					} else {
						if (!secondaryStoragePaths.contains(sdPath)) {
							secondaryStoragePaths.add(sdPath);
						}
					}
				}
			}
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param path the mount path
	 * @return resolved path
	 */
	private static synchronized String resolveMountPoint(String path) {
		// Returns the mount point of the first /proc/mounts line that starts with path and does
		// not mention asec, or null when none matches or the file cannot be read.
		try {
			Scanner s = new Scanner(new File("/proc/mounts"));
			while (s.hasNext()) {
				String line = s.nextLine();
				if (line.startsWith(path) && !line.contains("asec")) {
					String out = line.split(" ")[1];
					s.close();
					return out;
				}
			}
			s.close();
		} catch (Exception e) {
		}
		return null;
	}

	public synchronized void addSecondaryStorage(Context c, String path) {
		if (secondaryStoragePaths == null) {
			init(c);
		}
		try {
			if (secondaryStoragePaths != null && path != null) {
				if (path.startsWith("file://")) {
					path = path.substring(7);
				}
				if (!secondaryStoragePaths.contains(path)) {
					secondaryStoragePaths.add(path);
				}
			}
		} catch (Exception e) {

		}
	}

	public boolean canAskWritePermissions(Context c, String path) {
		if (c == null || path == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		File file = new File(path);
		// True only when the path cannot be written directly and lies under a root marked by
		// setReadOnlySDCard.
		if (!isWritableSimple(file)) {
			for (String s : sdCardsReadOnly) {
				if (path.startsWith(s)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public synchronized void clearSDcards() {
		if (sdCardsReadOnly != null) {
			sdCardsReadOnly.clear();
		}
	}

	public ArrayList<String> getSDCardsFromContextCompat(Context context) {
		ArrayList<String> paths = new ArrayList<>();
		try {
			File primarySDCard = Environment.getExternalStorageDirectory();
			File[] res = ContextCompat.getExternalFilesDirs(context, null);
			for (File file : res) {
				// an unavailable volume has no entry
				if (file == null) continue;
				String filePath = file.getAbsolutePath();
				// Dirs under primary storage are skipped; others lose the app-specific suffix to
				// give the volume root, e.g. /storage/1234-5678/Android/data/fm.cleao/files
				// becomes /storage/1234-5678.
				if (!filePath.startsWith(primarySDCard.getAbsolutePath()) && (filePath.endsWith("/Android/data/fm.cleao/files"))) {
					String path = filePath.substring(0, filePath.length() - "/Android/data/fm.cleao/files".length());
					if (!paths.contains(path)) {
						paths.add(path);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}

	/**
	 * Return list of all secondary storage paths.
	 *
	 * @param c App context
	 * @return the list of secondary storage paths. May be empty.
	 */
	public List<String> getSecondaryStoragePaths(Context c) {
		if (secondaryStoragePaths == null) {
			init(c);
		}
		// Pruning on every non-empty read drops volumes that have gone since the last call.
		if (secondaryStoragePaths.size() > 0) {
			cleanMountsList();
		}
		return secondaryStoragePaths;
	}

	/**
	 * @param c    app context or activity context
	 * @param path the path to check
	 * @return true if writable
	 * @throws IllegalStateException
	 */
	public boolean isWritable(Context c, String path) throws IllegalStateException {
		if (path == null) {
			return false;
		}
		IFile file = IFile.getFile(path);
		// Non-local files and a storage base of "/" count as writable without probing. If the
		// plain probe fails, a probe file is created through the tree uri FileTools.getTreeUri
		// gives for that root, and any exception there gives false.
		if (!file.isLocal()) {
			return true;
		}
		String sd = file.getStorageBasePath(c);
		if (File.separator.equals(sd)) {
			return true;
		}
		File f = new File(sd);

		if (isWritableSimple(f)) {
			return true;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					DocumentFile doc = DocumentFile.fromTreeUri(c, Uri.parse(FileTools.getTreeUri(sd, c)));
					DocumentFile rndfile = doc.createFile("text/plain", ".android.cfm.write.check." + System.currentTimeMillis());
					if (rndfile != null) {
						rndfile.delete();
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	public synchronized void removeSecondaryStorage(String path) {
		try {
			if (secondaryStoragePaths != null && path != null) {
				if (path.startsWith("file://")) {
					path = path.substring(7);
				}
				secondaryStoragePaths.remove(path);
			}
		} catch (Exception e) {

		}
	}

	public synchronized void setReadOnlySDCard(String path) {
		if (path == null) {
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		// A no-op below Lollipop, where canAskWritePermissions returns false anyway.
		if (!sdCardsReadOnly.contains(path)) {
			sdCardsReadOnly.add(path);
		}
	}

	public synchronized void unsetReadOnlySDCard(Context c, String path) {
		if (c == null || path == null) {
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		// Removes the storage base path of path, not path itself, so only an entry stored as a
		// volume root is cleared.
		IFile file = IFile.getFile(path);
		if (file.isLocal()) {
			String sdPath = file.getStorageBasePath(c);
			sdCardsReadOnly.remove(sdPath);
		}
		return;
	}
}
