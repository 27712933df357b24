/*
 * Keeps the app's storage list in step with media mount and unmount broadcasts. A mount adds the
 * broadcast's data string as secondary storage in the shared StorageManager instance, and an
 * unmount removes it. Any broadcast with a non-null action then refreshes bookmarks, queues a
 * rescan in SDCardService and, on KitKat and later, tells the system that the roots under
 * authority "fm.cleao" changed.
 */
package fm.cleao.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import fm.cleao.fragments.BookmarksFragment;
import fm.cleao.services.SDCardService;
import fm.cleao.utils.StorageManager;
import fm.cleao.utils.Tools;

public class MountReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.log("MountReceiver onReceive");

		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				StorageManager.getInstance().addSecondaryStorage(context,intent.getDataString());
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				StorageManager.getInstance().removeSecondaryStorage(intent.getDataString());
			}

			// Runs for every non-null action, not only the two handled above.
			BookmarksFragment.requestUpdate(context);

			// Reload external storage/folders caches
			SDCardService.enqueueWork(context, new Intent(context, SDCardService.class));

			// Alert all DocumentsProvider roots have changed
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Tools.log("Refreshing roots of DocumentsProvider");
				Uri rootsUri = DocumentsContract.buildRootsUri("fm.cleao");
				// Passing false as the last argument means this change is not sent to sync
				// adapters.
				context.getApplicationContext().getContentResolver().notifyChange(rootsUri, null, false);
			}
		}
	}
}
