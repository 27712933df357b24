/*
 * Part of the stand-in for the support library's DocumentFile: one document, whose columns are
 * read through the content resolver; it can't list, create or rename.
 */
package android.support.v4.provider;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

class SingleDocumentFile extends DocumentFile {

    final Context context;
    Uri uri;

    SingleDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentFile[] listFiles() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean renameTo(String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /** One column of this document, or null when the provider has no such document. */
    private String query(String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private long queryLong(String column) {
        String value = query(column);
        return value == null ? 0 : Long.parseLong(value);
    }

    private String rawType() {
        return query(Document.COLUMN_MIME_TYPE);
    }

    @Override
    public String getName() {
        return query(Document.COLUMN_DISPLAY_NAME);
    }

    @Override
    public String getType() {
        String type = rawType();
        return Document.MIME_TYPE_DIR.equals(type) ? null : type;
    }

    @Override
    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(rawType());
    }

    @Override
    public boolean isFile() {
        String type = rawType();
        return !Document.MIME_TYPE_DIR.equals(type) && !TextUtils.isEmpty(type);
    }

    @Override
    public long lastModified() {
        return queryLong(Document.COLUMN_LAST_MODIFIED);
    }

    @Override
    public long length() {
        return queryLong(Document.COLUMN_SIZE);
    }

    private boolean granted(int modeFlags) {
        return context.checkCallingOrSelfUriPermission(uri, modeFlags) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean canRead() {
        return granted(Intent.FLAG_GRANT_READ_URI_PERMISSION) && !TextUtils.isEmpty(rawType());
    }

    @Override
    public boolean canWrite() {
        if (!granted(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) return false;
        String type = rawType();
        if (TextUtils.isEmpty(type)) return false;
        long flags = queryLong(Document.COLUMN_FLAGS);
        if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) return true;
        // A directory whose flags allow writing but not creating children counts as not writable
        // in this stub, while the library's canWrite returns true for it through the write flag.
        if (Document.MIME_TYPE_DIR.equals(type)) return (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        return (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    @Override
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        return query(Document.COLUMN_DOCUMENT_ID) != null;
    }
}
