package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's MoveNodeToTrashRequest: the node moved to the trash.
 */
public class MoveNodeToTrashRequest {

    private final String id;

    public MoveNodeToTrashRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
