package com.onedrive.sdk.options;

/**
 * Stand-in for the OneDrive SDK's Option: a name and value sent with a request.
 */
public class Option {

    private final String name;
    private final String value;

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
