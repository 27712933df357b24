package com.amazon.clouddrive.model;

import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the Amazon Cloud Drive SDK's UploadFileRequest: a new file's name, content, length
 * and parents.
 */
public class UploadFileRequest {

    private final String name;
    private final InputStream inputStream;
    private final long contentLength;
    private List<String> parents;

    public UploadFileRequest(String name, InputStream inputStream, long contentLength) {
        this.name = name;
        this.inputStream = inputStream;
        this.contentLength = contentLength;
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getContentLength() {
        return contentLength;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    /**
     * The suppress setting is dropped in this stub; the SDK's request keeps it and sends it with
     * the upload.
     */
    public void setSuppress(Suppress suppress) {
    }
}
