package com.amazon.clouddrive.model;

import java.util.List;

/**
 * Stand-in for the Amazon Cloud Drive SDK's CreateNodeRequest: a new node's name, kind and parents.
 */
public class CreateNodeRequest {

    private final String name;
    private final String kind;
    private List<String> parents;

    public CreateNodeRequest(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }
}
