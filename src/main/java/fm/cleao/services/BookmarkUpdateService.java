/*
 * Refreshes each cloud bookmark in the background: every bookmarked path is resolved to a file and
 * getSpaceLeft is called on it with true, then one finish event is posted on the default EventBus.
 */
package fm.cleao.services;

import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import fm.cleao.adapters.Bookmark;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;

public class BookmarkUpdateService extends AbstractSimpleIntentService implements IIntentService {
	public BookmarkUpdateService() {
	    super(BookmarkUpdateService.class.getSimpleName());
    }

	@Override
    public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		Tools.log("Starting "+BookmarkUpdateService.class.getSimpleName()+"...");
		try {
			for (Bookmark bookmark: Bookmark.getCloudBookmarks(this)){
				IFile file = IFile.getFile(bookmark.getPath());
				Tools.log("Updating bookmark: "+bookmark.getPath());
				file.getSpaceLeft(this, true);
			}
			// Posted only when every bookmark was handled; an exception above skips it and is only
			// printed.
			EventBus.getDefault().post(new EventFinished());
			Tools.log("Finished "+BookmarkUpdateService.class.getSimpleName()+".");
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public class EventFinished{}

}
