package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's ContentProperties: a node's MD5, type and size.
 */
public class ContentProperties {

    private final String md5;
    private final String contentType;
    private final long size;

    public ContentProperties(String md5, String contentType, long size) {
        this.md5 = md5;
        this.contentType = contentType;
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public String getContentType() {
        return contentType;
    }

    public Long getSize() {
        return size;
    }
}
