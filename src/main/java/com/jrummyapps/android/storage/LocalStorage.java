/*
 * Value holder for one storage device: a type, a state string and a path, all fixed at
 * construction. Equality and hashing use the same three fields, treating two nulls as equal, so
 * instances can serve as set or map keys. Each instance is its own parent and is not a variant,
 * which LocalStorageVariant overrides.
 */
package com.jrummyapps.android.storage;

public class LocalStorage implements StorageDevice {

    private StorageDevice.Type type;
    private String state;
    private String path;

    public LocalStorage(StorageDevice.Type type, String state, String path) {
        this.type = type;
        this.state = state;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a LocalStorageVariant never equals
        // a plain LocalStorage, even with identical type, state and path.
        if (o == null || getClass() != o.getClass()) return false;

        LocalStorage that = (LocalStorage) o;

        if (type != that.type) return false;
        if (state != null ? !state.equals(that.state) : that.state != null) return false;
        return path != null ? path.equals(that.path) : that.path == null;

    }

    public LocalStorage getParent() {
        return this;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    public boolean isVariant() {
        return false;
    }

    @Override
    public String toString() {
        return path;
    }
}
