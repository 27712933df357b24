package com.amazon.clouddrive.model;

import java.util.List;

/**
 * Stand-in for the Amazon Cloud Drive SDK's ListNodesResponse: the matching nodes.
 */
public class ListNodesResponse {

    private final List<Node> data;

    public ListNodesResponse(List<Node> data) {
        this.data = data;
    }

    public List<Node> getData() {
        return data;
    }
}
