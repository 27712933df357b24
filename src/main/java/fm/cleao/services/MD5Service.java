/*
 * Computes a file's MD5 checksum in a background intent service and reports the result as a
 * broadcast limited to the app's own package. onHandleIntent reads the file path from the request
 * and passes it to computeMD5, which waits DELAY milliseconds and then sends exactly one
 * broadcast. A result code of -1 means the file was readable and hashed, and 0 means it was not.
 * Either way the broadcast carries the original path.
 */
package fm.cleao.services;

import android.content.Intent;
import android.os.IBinder;

import fm.cleao.utils.MD5Checksum;

import java.io.File;

public class MD5Service extends AbstractSimpleIntentService implements IIntentService {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public MD5Service() {
		super("MD5Service");
	}

	/**
	 * Each call ends in exactly one broadcast. A missing, unreadable or non-regular file, a null
	 * path (new File(null) throws), or any exception from hashing falls through to the failure
	 * broadcast below.
	 */
	public void computeMD5(String filePath) {

		try {
			Thread.sleep(DELAY);
		} catch (Exception e) {
		}

		try {
			File current = new File(filePath);
			if (current.exists() && current.isFile() && current.canRead()) {
				Intent intent = new Intent();
				intent.setAction("fm.cleao.intent.action.MD5");
				intent.putExtra("fm.cleao.services.EXTRA_RETURN_RESULT", -1);
				intent.putExtra("fm.cleao.services.EXTRA_FILE", filePath);
				String md5 = MD5Checksum.getMD5Checksum(current.getAbsolutePath());
				// The success code -1 is already set, so a null checksum still reports success,
				// just without EXTRA_TEXT; receivers must check for the extra.
				if (md5 != null) {
					intent.putExtra(Intent.EXTRA_TEXT, md5);
				}
				intent.setPackage("fm.cleao");
				sendBroadcast(intent);
				return;
			}
		} catch (Exception e) {
		}

		// Failure broadcast with code 0 and no checksum. It is reached only when the success
		// branch did not return.
		Intent intent = new Intent();
		intent.setAction("fm.cleao.intent.action.MD5");
		intent.putExtra("fm.cleao.services.EXTRA_RETURN_RESULT", 0);
		intent.putExtra("fm.cleao.services.EXTRA_FILE", filePath);
		intent.setPackage("fm.cleao");
		sendBroadcast(intent);
		return;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filePath = intent.getStringExtra("fm.cleao.services.EXTRA_FILE");
			computeMD5(filePath);
		}
	}

}
