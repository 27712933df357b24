package com.amazon.clouddrive.model;

import java.io.OutputStream;

/**
 * Stand-in for the Amazon Cloud Drive SDK's DownloadFileRequest: the node whose content is written
 * to the stream, or an image scaled to fit the view box when one is set.
 */
public class DownloadFileRequest {

    private final String id;
    private final OutputStream outputStream;
    private int viewBox;

    public DownloadFileRequest(String id, OutputStream outputStream) {
        this.id = id;
        this.outputStream = outputStream;
    }

    public String getId() {
        return id;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public int getViewBox() {
        return viewBox;
    }

    public void setViewBox(int viewBox) {
        this.viewBox = viewBox;
    }
}
