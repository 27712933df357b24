package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's GetNodeRequest: a node by id.
 */
public class GetNodeRequest {

    private final String id;

    public GetNodeRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
