package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's ListChildrenRequest: a folder node whose children are listed, from a page's start token.
 */
public class ListChildrenRequest {

    private final String id;
    private String startToken;

    public ListChildrenRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getStartToken() {
        return startToken;
    }

    public void setStartToken(String startToken) {
        this.startToken = startToken;
    }
}
