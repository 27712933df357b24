/*
 * A LocalStorage that copies its parent's type and state but has its own path, and reports that
 * parent and isVariant true.
 */
package com.jrummyapps.android.storage;

public class LocalStorageVariant extends LocalStorage {

    private final LocalStorage parent;

    public LocalStorageVariant(LocalStorage parent, String path) {
        super(parent.getType(), parent.getState(), path);
        this.parent = parent;
    }

    @Override
    public LocalStorage getParent() {
        return parent;
    }

    @Override
    public boolean isVariant() {
        return true;
    }
}
