/*
 * Stand-in for the Dropbox v1 SDK's com.dropbox.client2.ProgressListener (the old SDK is not
 * served): the progress callback that FileUploadProgressListener extends.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

    /** Called as bytes of total are transferred. */
    public abstract void onProgress(long bytes, long total);

    /** How often, in milliseconds, onProgress is called at most. */
    public long progressInterval() {
        return 500;
    }
}
