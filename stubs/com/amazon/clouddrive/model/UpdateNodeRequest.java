package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's UpdateNodeRequest: a node and its new name.
 */
public class UpdateNodeRequest {

    private final String id;
    private String name;

    public UpdateNodeRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UpdateNodeRequest withName(String name) {
        this.name = name;
        return this;
    }
}
