package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's ListNodesRequest: nodes matching a filter such as
 * "isRoot:true".
 */
public class ListNodesRequest {

    private String filters;

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }
}
