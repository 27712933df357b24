package com.amazon.clouddrive.model;

import java.util.List;

/**
 * Stand-in for the Amazon Cloud Drive SDK's Node: a file or folder of the drive.
 */
public class Node {

    private final String id;
    private final String name;
    private final List<String> parents;
    private final String kind;
    private final String modifiedDate;
    private final ContentProperties contentProperties;

    public Node(String id, String name, List<String> parents, String kind, String modifiedDate,
            ContentProperties contentProperties) {
        this.id = id;
        this.name = name;
        this.parents = parents;
        this.kind = kind;
        this.modifiedDate = modifiedDate;
        this.contentProperties = contentProperties;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getParents() {
        return parents;
    }

    /** "FILE" or "FOLDER". */
    public String getKind() {
        return kind;
    }

    /** ISO 8601 in UTC, such as 2015-06-01T10:00:00.000Z. */
    public String getModifiedDate() {
        return modifiedDate;
    }

    public ContentProperties getContentProperties() {
        return contentProperties;
    }
}
