/*
 * Handles a rename request for two local paths by refreshing the media index rather than moving
 * anything. It asks MediaService to process the new path and passes the old path to
 * Tools.removeFromMedia or Tools.removeFolderFromMedia.
 */
package fm.cleao.services;

import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;

import org.apache.commons.io.FilenameUtils;

public class RenameService extends AbstractSimpleIntentService implements IIntentService {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public RenameService() {
		super("RenameService");
	}

	/**
	 * Returns false for an empty path, any non-local file, an unchanged path after normalisation,
	 * or any exception, and true once both media steps are issued. onHandleIntent ignores the
	 * result.
	 */
	private boolean rename(String file, String fileNew) {
		if (TextUtils.isEmpty(file) || TextUtils.isEmpty(fileNew)) {
			return false;
		}

		try {
			IFile current = IFile.getFile(file);
			IFile newFile = IFile.getFile(fileNew);

			if (!current.isLocal() || !newFile.isLocal()) {
				return false;
			}

			current.update(this);
			newFile.update(this);

			// same path, nothing to update
			if (FilenameUtils.equalsNormalizedOnSystem(current.getAbsolutePath(), newFile.getAbsolutePath())) {
				return false;
			}

			// MediaService receives the new path as its destination-folder extra.
			Intent intent = new Intent(this, MediaService.class);
			intent.putExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER", newFile.getAbsolutePath());
			startService(intent);

			// The new path decides whether the old one is treated as a single file or as a folder
			// tree.
			if (newFile.isFile()) {
				Tools.removeFromMedia(new String[] { current.getAbsolutePath() }, this);
			} else {
				Tools.removeFolderFromMedia(current.getAbsolutePath(), this);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String file = intent.getStringExtra("fm.cleao.services.EXTRA_FILE");
			String fileNew = intent.getStringExtra("fm.cleao.services.EXTRA_FILE_NEW");
			rename(file, fileNew);
		}
	}

}
