/*
 * Resolves absolute paths to DocumentFiles under a tree grant for the path's mount point, walking
 * one path segment at a time from the tree root. getDocumentRoot tries the cache, then the
 * persisted grants, and otherwise blocks its background thread while a dialog posted to the main
 * handler asks the user for a tree. The answer returns through onUriReceived, called from the
 * dialog buttons, from the runnable when no dialog can be shown, or from onActivityResult, which
 * wakes the waiter on the shared lock. findFile only looks up; mkdirs and mkfile create missing
 * segments; the stream methods choose between them by file.exists().
 */
package com.jrummyapps.android.files.external;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v4.provider.DocumentFile;

import com.jrummyapps.android.app.ActivityMonitor;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.common.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.util.Jot;
import com.jrummyapps.android.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps plain File paths to Storage Access Framework DocumentFiles on each mount point. A tree
 * grant is asked of the user when none is persisted. Shared singleton whose root cache is a
 * synchronized map.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ExternalStorageHelper {

    /**
     * Sent with the tree picker request and matched in onActivityResult. The host Activity must
     * forward its results there, or the waiting thread is never woken.
     */
    public static final int REQUEST_PERMISSION_CODE = 69;

    /**
     * The dialog's button listeners reach this same instance through getInstance, so there is
     * exactly one lock and one cache.
     */
    private static final ExternalStorageHelper INSTANCE = new ExternalStorageHelper();

    public static ExternalStorageHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Keyed by the mount-point path string. It holds only tree roots; descendants are looked up
     * again on every call.
     */
    private final Map<String, DocumentFile> cache = Collections.synchronizedMap(new HashMap<String, DocumentFile>());
    /**
     * Serves both as the monitor the requesting thread waits on and as the slot carrying the
     * picked URI from the main thread to that waiter.
     */
    private final UriHolder lock = new UriHolder();

    /**
     * Read-only grants are skipped, because the helper creates and writes documents.
     */
    private Uri checkPermission(UriPermission p, String expectedRoot) {
        if (!p.isWritePermission()) return null;
        return checkUri(p.getUri(), expectedRoot);
    }

    /**
     * A tree URI counts as the mount point's root only if the tree root's name and last-modified
     * time both equal those of the mount-point directory. A tree that matches in name but not in
     * modification time is rejected with null.
     */
    private Uri checkUri(Uri uri, String expectedRoot) {
        DocumentFile doc = DocumentFile.fromTreeUri(App.getContext(), uri);
        if (doc == null) return null;
        File expected = new File(expectedRoot);
        if (!expected.getName().equals(doc.getName())) return null;
        if (expected.lastModified() != doc.lastModified()) return null;
        return uri;
    }

    /**
     * Returns the first persisted grant that matches this mount point, or null when none does.
     */
    private Uri findGrantedUri(MountPoint mountPoint) {
        ContentResolver resolver = App.getContext().getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();
        String expectedRoot = mountPoint.getMountPoint();
        for (UriPermission perm : permissions) {
            Uri uri = checkPermission(perm, expectedRoot);
            if (uri == null) continue;
            return uri;
        }
        return null;
    }

    /**
     * Returns null when no grant exists and none can be requested. A cached root is returned
     * without checking the grant again.
     */
    private DocumentFile getDocumentRoot(MountPoint mountPoint) {
        String mountPointStr = mountPoint.getMountPoint();
        if (cache.containsKey(mountPointStr)) {
            return cache.get(mountPointStr);
        }
        Uri uri = findGrantedUri(mountPoint);
        if (uri != null) {
            return persistAndCreateRoot(uri, mountPointStr);
        }
        // Waiting here on the main thread would block the very thread that must show the dialog
        // and deliver the result, so the method gives up instead.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Jot.d("Cannot request the storage permission from the UI thread.");
            return null;
        }
        String label = Storage.getStorageLabel(new LocalFile(mountPointStr));
        int dialogPrompt = R.string.storage_manager_permission_message;
        // Loops until a matching tree is picked, the user declines, or the wait is interrupted.
        // Each failed pick shows the error message the next time round.
        while (true) {
            try {
                synchronized (lock) {
                    // Posted under the lock, so the answer can't come before the wait begins.
                    App.getHandler().post(new DialogPromptRunnable(label, dialogPrompt));
                    // Waits with no timeout, so only onUriReceived (or an interrupt) ends it.
                    lock.wait(); // Wait for callback
                    if (lock.uri == null) throw new InterruptedException(); // No access was granted
                    // The picked tree must pass the same name and modification-time test as a
                    // persisted grant.
                    uri = checkUri(lock.uri, mountPointStr);
                    if (uri != null) {
                        return persistAndCreateRoot(uri, mountPointStr);
                    }
                    dialogPrompt = R.string.storage_manager_permission_error;
                }
            } catch (InterruptedException e) {
                Jot.w("Requesting the storage permission was interrupted.", e);
                return null;
            } catch (IllegalStateException e) {
                // The loop continues after this is logged, so the dialog is posted again.
                Jot.e("Error showing dialog. Did the Activity get destroyed?", e);
            }
        }
    }

    /**
     * Takes a read-and-write persistable grant so the tree stays accessible after the app
     * restarts, then caches the root for later lookups.
     */
    private DocumentFile persistAndCreateRoot(Uri uri, String mountPointStr) {
        ContentResolver resolver = App.getContext().getContentResolver();
        int persistFlags = 0;
        persistFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
        persistFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        resolver.takePersistableUriPermission(uri, persistFlags);
        DocumentFile docFile = DocumentFile.fromTreeUri(App.getContext(), uri);
        cache.put(mountPointStr, docFile);
        return docFile;
    }

    /**
     * Runs on the main handler. Every exit path either shows the dialog or answers null, so the
     * waiting thread is always woken.
     */
    private final class DialogPromptRunnable implements Runnable {
        private final String storageLabel;
        @StringRes private final int titleResId;

        DialogPromptRunnable(String storageLabel, int titleResId) {
            this.storageLabel = storageLabel;
            this.titleResId = titleResId;
        }

        @Override public void run() {
            Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
            if (activity == null) {
                // With no foreground Activity there is nowhere to show the dialog, so the answer
                // is a decline.
                onUriReceived(null);
                return;
            }
            RequestStoragePermissionDialog dialog = RequestStoragePermissionDialog.newInstance(storageLabel, titleResId);
            try {
                dialog.show(activity.getFragmentManager(), "RequestStoragePermissionDialog");
            } catch (IllegalStateException e) {
                // The activity has saved its state: answers null, as without an Activity.
                Jot.e("Error showing dialog. Did the Activity get destroyed?", e);
                onUriReceived(null);
            }
        }
    }

    /**
     * Returns null below Lollipop, for paths outside any mount point, without a grant, or when any
     * segment is missing. For example, mount point /mnt/x and path /mnt/x/a/b.txt give the
     * segments ["a", "b.txt"], which are looked up in turn.
     */
    public DocumentFile findFile(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        String path = file.getAbsolutePath();
        MountPoint mountPoint = MountPoint.getMountPoint(path);
        if (mountPoint == null) return null;
        DocumentFile doc = getDocumentRoot(mountPoint);
        if (doc == null) return null;
        if (path.equals(mountPoint.getMountPoint())) return doc;
        String[] filenames;
        try {
            // The +1 skips the separator after the mount point. substring throws when the path is
            // shorter than that, which is returned as null.
            filenames = path.substring(mountPoint.getMountPoint().length() + 1).split(File.separator);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        for (String filename : filenames) {
            DocumentFile curr = doc.findFile(filename);
            if (curr == null) return null;
            doc = curr;
        }
        return doc;
    }

    /**
     * A missing file is first created as an empty document, so the stream opens on zero bytes.
     */
    public InputStream getInputStream(File file) throws IOException {
        DocumentFile doc;
        if (file.exists()) {
            doc = findFile(file);
        } else {
            doc = mkfile(file);
        }
        if (doc == null) {
            throw new IOException("Error creating or finding document for " + file);
        }
        // Opens through the content resolver on the document's URI, not on the plain path.
        return App.getContext().getContentResolver().openInputStream(doc.getUri());
    }

    public OutputStream getOutputStream(File file) throws IOException {
        return getOutputStream(file, false);
    }

    /**
     * Like getInputStream, this creates the document first when the file does not exist.
     */
    public OutputStream getOutputStream(File file, boolean append) throws IOException {
        DocumentFile doc;
        if (file.exists()) {
            doc = findFile(file);
        } else {
            doc = mkfile(file);
        }
        if (doc == null) {
            throw new IOException("Error creating or finding document for " + file);
        }
        ContentResolver resolver = App.getContext().getContentResolver();
        if (append) {
            // "wa" appends; "wt" truncates, where the provider's default "w" may leave old bytes.
            return resolver.openOutputStream(doc.getUri(), "wa");
        } else {
            return resolver.openOutputStream(doc.getUri(), "wt");
        }
    }

    /**
     * Each missing segment is created as a directory, and the deepest one is returned. An existing
     * segment is reused even if it is a file.
     */
    public DocumentFile mkdirs(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        String path = file.getAbsolutePath();
        MountPoint mountPoint = MountPoint.getMountPoint(path);
        if (mountPoint == null) return null;
        DocumentFile doc = getDocumentRoot(mountPoint);
        if (doc == null) return null;
        if (path.equals(mountPoint.getMountPoint())) return doc;
        String[] filenames;
        try {
            filenames = path.substring(mountPoint.getMountPoint().length() + 1).split(File.separator);
        } catch (Exception e) {
            Jot.e("Failed to get filenames array from " + path, e);
            return null;
        }
        for (String filename : filenames) {
            DocumentFile curr = doc.findFile(filename);
            if (curr == null) {
                curr = doc.createDirectory(filename);
            }
            doc = curr;
        }
        return doc;
    }

    /**
     * Only the last segment is created as a file, with its MIME type taken from MimeTypes. Earlier
     * missing segments become directories. An existing last segment is returned as is, whatever
     * its kind.
     */
    public DocumentFile mkfile(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        String path = file.getAbsolutePath();
        MountPoint mountPoint = MountPoint.getMountPoint(path);
        if (mountPoint == null) return null;
        DocumentFile doc = getDocumentRoot(mountPoint);
        if (doc == null) return null;
        if (path.equals(mountPoint.getMountPoint())) return doc;
        String[] filenames;
        try {
            filenames = path.substring(mountPoint.getMountPoint().length() + 1).split(File.separator);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        for (int i = 0, len = filenames.length; i < len; i++) {
            String filename = filenames[i];
            DocumentFile curr = doc.findFile(filename);
            if (curr == null) {
                if (i == len - 1) {
                    curr = doc.createFile(MimeTypes.getInstance().getType(file), filename);
                } else {
                    curr = doc.createDirectory(filename);
                }
            }
            doc = curr;
        }
        return doc;
    }

    /**
     * Returns true only for this helper's request code, so the caller knows the result was
     * consumed. A cancelled picker gives null data and is treated as a decline.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            Uri uri = resultData == null ? null : resultData.getData();
            onUriReceived(uri);
        }
        return requestCode == REQUEST_PERMISSION_CODE;
    }

    /**
     * Stores the answer and wakes one waiting thread. A null URI makes getDocumentRoot give up.
     */
    void onUriReceived(Uri uri) {
        synchronized (lock) {
            lock.uri = uri;
            lock.notify();
        }
    }

    /**
     * The dialog cannot be cancelled, so the only ways out are its two buttons, each of which
     * eventually reaches onUriReceived.
     */
    public static class RequestStoragePermissionDialog extends DialogFragment {

        public static RequestStoragePermissionDialog newInstance(String storageLabel, @StringRes int titleResId) {
            RequestStoragePermissionDialog dialog = new RequestStoragePermissionDialog();
            Bundle args = new Bundle();
            // The arguments go in the fragment Bundle so they survive the fragment being
            // recreated.
            args.putInt("title_res_id", titleResId);
            args.putString("storage_label", storageLabel);
            dialog.setArguments(args);
            return dialog;
        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            String storageLabel = getArguments().getString("storage_label");
            // The message is formatted with the storage label and the app label. The permission
            // message is the fallback when no resource id was stored.
            int titleResId = getArguments().getInt("title_res_id", R.string.storage_manager_permission_message);
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.storage_manager_permission_title)
                    .setMessage(getString(titleResId, storageLabel, App.getAppLabel()))
                    .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            ExternalStorageHelper.getInstance().onUriReceived(null);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                // Requests a local-only tree with persistable read and write
                                // grants, matching the flags persistAndCreateRoot later takes.
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // The result is delivered to the Activity's onActivityResult, not
                                // to this fragment, so that Activity must pass it on to the
                                // helper.
                                getActivity().startActivityForResult(intent, REQUEST_PERMISSION_CODE);
                            } catch (ActivityNotFoundException anfe) {
                                // When no picker app exists, the answer is a decline, so the
                                // waiter is not left blocked.
                                ExternalStorageHelper.getInstance().onUriReceived(null);
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Its uri field keeps the last answer until the next onUriReceived overwrites it.
     */
    final class UriHolder {
        Uri uri;
    }
}
