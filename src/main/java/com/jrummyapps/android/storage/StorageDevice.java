/*
 * Read-only view of a storage device's path, state and type.
 */
package com.jrummyapps.android.storage;

public interface StorageDevice {

    enum Type {
        PRIMARY, REMOVABLE, USB, ROOT, REMOTE
    }

    String getPath();

    String getState();

    Type getType();
}
