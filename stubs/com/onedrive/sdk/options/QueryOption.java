package com.onedrive.sdk.options;

/**
 * Stand-in for the OneDrive SDK's QueryOption: an option sent in the request's query string.
 */
public class QueryOption extends Option {

    public QueryOption(String name, String value) {
        super(name, value);
    }
}
