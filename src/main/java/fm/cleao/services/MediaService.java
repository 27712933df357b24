package fm.cleao.services;

import android.content.Intent;

import fm.cleao.utils.Tools;

/**
 * Tells the media store about a file or folder that has appeared at a new path (after a rename),
 * so galleries and players list it under its new name.
 */
public class MediaService extends AbstractSimpleIntentService {

    public MediaService() {
        super("MediaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            // The extra holds the new path of the renamed file or folder.
            Tools.addToMedia(intent.getStringExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER"), this);
        }
    }
}
