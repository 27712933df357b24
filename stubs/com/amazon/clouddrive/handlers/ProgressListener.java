package com.amazon.clouddrive.handlers;

/**
 * Stand-in for the Amazon Cloud Drive SDK's ProgressListener: bytes moved so far of the total.
 */
public interface ProgressListener {

    void onProgress(long currentBytes, long totalBytes);
}
