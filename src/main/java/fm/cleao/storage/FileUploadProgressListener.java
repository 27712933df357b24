/*
 * Turns progress callbacks from the Dropbox client and the Google API media uploader into one
 * abstract progressUpdate call. That call carries a fraction where 1.0 means done, and subclasses
 * implement it.
 */
package fm.cleao.storage;

import com.dropbox.client2.ProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import fm.cleao.utils.Tools;

import java.io.IOException;

public abstract class FileUploadProgressListener extends ProgressListener implements MediaHttpUploaderProgressListener {

    public abstract void progressUpdate(double progress);

    @Override
    public void onProgress(long bytes, long total) {
        // Multiplying by 1.0 forces floating-point division, so 512 of 2048 bytes reports 0.25
        // rather than 0.
        double progress = 1.0 * bytes / total;
        progressUpdate(progress);
    }

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        // The initiation and not-started states only log and report no progress.
        switch (uploader.getUploadState()) {
            case INITIATION_STARTED:
                Tools.log("Initiation started!");
                break;
            case INITIATION_COMPLETE:
                Tools.log("Initiation completed!");
                break;
            // MEDIA_IN_PROGRESS reports the uploader's progress, and MEDIA_COMPLETE reports 1.0.
            case MEDIA_IN_PROGRESS:
                Tools.log("Upload is in progress: " + uploader.getProgress());
                progressUpdate(uploader.getProgress());
                break;
            case MEDIA_COMPLETE:
                Tools.log("Upload is Complete!");
                progressUpdate(1.0);
                break;
            case NOT_STARTED:
                Tools.log("Not started!");
                break;
        }
    }

}
