/*
 * Stand-in for the support library's android.support.v4.provider.DocumentFile: a document of a
 * documents provider, reached through the platform's DocumentsContract and content resolver
 * (SingleDocumentFile for one document, TreeDocumentFile inside a granted tree).
 */
package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public abstract class DocumentFile {

    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new SingleDocumentFile(null, context, singleUri);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
        return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    public abstract DocumentFile createFile(String mimeType, String displayName);

    public abstract DocumentFile createDirectory(String displayName);

    public abstract Uri getUri();

    public abstract String getName();

    public abstract String getType();

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract long lastModified();

    public abstract long length();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean delete();

    public abstract boolean exists();

    public abstract DocumentFile[] listFiles();

    public abstract boolean renameTo(String displayName);

    public DocumentFile getParentFile() {
        return parent;
    }

    public DocumentFile findFile(String displayName) {
        for (DocumentFile file : listFiles()) {
            if (displayName.equals(file.getName())) return file;
        }
        return null;
    }
}
