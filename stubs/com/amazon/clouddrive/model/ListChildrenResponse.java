package com.amazon.clouddrive.model;

import java.util.List;

/**
 * Stand-in for the Amazon Cloud Drive SDK's ListChildrenResponse: a page of child nodes and the
 * token of the next page (null on the last).
 */
public class ListChildrenResponse {

    private final List<Node> data;
    private final String nextToken;

    public ListChildrenResponse(List<Node> data, String nextToken) {
        this.data = data;
        this.nextToken = nextToken;
    }

    public List<Node> getData() {
        return data;
    }

    public String getNextToken() {
        return nextToken;
    }
}
