package fm.cleao.providers;

import android.net.Uri;

import com.jrummyapps.android.files.FileProvider;

import fm.cleao.CleanApp;
import fm.cleao.storage.IFile;

import java.io.File;

/**
 * The app's file provider, registered in the manifest for both this app and the maker's library:
 * other apps open, view and receive the app's files through its content URIs.
 */
public class FileManagerProvider extends FileProvider {

    /**
     * The content URI of a local (or cached) file.
     */
    public static Uri getUriForFile(IFile file) {
        // The application context stands in for a caller's Context; the IFile's absolute path is
        // taken as a local file path.
        return getUriForFile(CleanApp.context, AUTHORITY, new File(file.getAbsolutePath()));
    }
}
