/*
 * Starts downloads and opens, shares or picks files held as IFile objects, and saves per-volume
 * tree URIs in the default shared preferences. The four single-file download methods and
 * downloadFilesAndShare all pass through downloadFiles. It tags each job with a uid, shows a
 * progress dialog and hands the files to DownloadService through startDownloadService. The static
 * listIdDownload list is the shared state that lets a repeated single-file request reopen the
 * progress dialog instead of starting a second download. openFile and openFileOtherApps first
 * answer a pending pick request through returnIntentResults, then build a view intent, and fall
 * back to an open-with dialog when anything throws.
 */
package fm.cleao.storage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import fm.cleao.MainActivity;
import fm.cleao.activities.ScreenshotsActivity;
import fm.cleao.fragments.DialogDownloadingFileFragment;
import fm.cleao.fragments.DialogExtractZipFragment;
import fm.cleao.fragments.DialogGrantSDCardPermission;
import fm.cleao.fragments.DialogOpenFileWithFragment;
import fm.cleao.providers.FileManagerProvider;
import fm.cleao.services.DownloadService;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.StorageManager;
import fm.cleao.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class FileTools {

    /**
     * Holds the uids of single-file downloads, each shaped "downloadReceiver<millis>;<absolute
     * path>" so that getIdDownload can match on the path after ";". It is public, static and
     * shared by every caller, and nothing in this class removes entries.
     */
    public static List<String> listIdDownload = new ArrayList<>();

      /**
       * Passes a null action, so startDownloadService adds no EXTRA_INTENT extra to the service
       * intent.
       */
      public static void downloadFileAndOpen (FragmentActivity activity, IFile file, String destinationFolder) {
        ArrayList<IFile> files = new ArrayList<>();
        files.add(file);
        downloadFiles(activity, files, null, destinationFolder);
    }

    /**
     * The strings "other_apps", "wallpaper" and "share" reach DownloadService as the EXTRA_INTENT
     * extra, and the service decides what each one triggers.
     */
    public static void downloadFileAndOpenWithOtherApps(FragmentActivity activity, IFile file, String destinationFolder) {
        ArrayList<IFile> files = new ArrayList<>();
        files.add(file);
        downloadFiles(activity, files, "other_apps", destinationFolder);
    }

    public static void downloadFileAndSetWallpaper (FragmentActivity activity, IFile file, String destinationFolder) {
        ArrayList<IFile> files = new ArrayList<>();
        files.add(file);
        downloadFiles(activity, files, "wallpaper", destinationFolder);
    }

    public static void downloadFileAndShare (FragmentActivity activity, IFile file, String destinationFolder) {
        ArrayList<IFile> files = new ArrayList<>();
        files.add(file);
        downloadFiles(activity, files, "share", destinationFolder);
    }

    /**
     * For one file, a uid already stored for the same path means that download is under way, so
     * only its progress dialog is shown again and no service starts. Batches get a uid without
     * ";path" and are not added to listIdDownload, so a repeated batch request is not detected. A
     * null activity or list does nothing, and any exception is printed and swallowed.
     */
    private static void downloadFiles (FragmentActivity activity, ArrayList<IFile> files, String intentAction, String destinationFolder) {
        if (activity != null && files != null) {
            try {
                if (files.size() == 1) {
                    String uid = getIdDownload(files.get(0).getAbsolutePath());
                    if (uid.equals("")) {
                        // Unique download ID.
                        uid = "downloadReceiver" + System.currentTimeMillis() + ";" + files.get(0).getAbsolutePath();
                        // Registered once the download has started, so a failed start leaves no id.
                        startDownloadService(activity, files, intentAction, destinationFolder, uid);
                        listIdDownload.add(uid);
                    } else {
                        // Show a dialog with progress to the download since it is already downloading
                        DialogDownloadingFileFragment dialog = DialogDownloadingFileFragment.newInstance(uid);
                        dialog.show(activity.getSupportFragmentManager(), "downloading_file_dialog");
                    }
                } else {
                    // Unique download ID.
                    String uid = "downloadReceiver" + System.currentTimeMillis();

                    startDownloadService(activity, files, intentAction, destinationFolder, uid);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void downloadFilesAndShare (FragmentActivity activity, ArrayList<IFile> files, String destinationFolder) {
        downloadFiles(activity, files, "share", destinationFolder);
    }

    /**
     * Returns a name that no entry of allFiles already has, adding " 2", " 3" and so on before the
     * extension. Example: "photo.jpg" with "photo.jpg" and "photo 2.jpg" present loops twice and
     * returns "photo 3.jpg". A folder "Docs" whose name is free comes back unchanged. Directories
     * use getName() and files use getName(currentFolder), and each test is an exact,
     * case-sensitive match through IFile.containsName.
     */
    public static String getAvilableFileName (IFile newFile, IFile currentFolder, IFile[] allFiles) {
        String fileName;

        if (newFile.isDirectory()) {
            fileName = newFile.getName();
            int sulfix = 2;
            while (IFile.containsName(allFiles, fileName)) {
                fileName = newFile.getName() + " " + sulfix;
                sulfix++;
            }

        } else {
            String relativePath = newFile.getName(currentFolder);
            String noExt = FilenameUtils.removeExtension(relativePath);
            String extension = FilenameUtils.getExtension(relativePath);
            // Without an extension no trailing dot is added, so "README" becomes "README 2" and
            // not "README 2.".
            if (TextUtils.isEmpty(extension)) {
                fileName = noExt;
            } else {
                fileName = noExt + "." + extension;
            }
            int sulfix = 2;
            while (IFile.containsName(allFiles, fileName)) {
                if (TextUtils.isEmpty(extension)) {
                    fileName = noExt + " " + sulfix;
                } else {
                    fileName = noExt + " " + sulfix + "." + extension;
                }
                sulfix++;
            }
        }

        return fileName;
    }

    /**
     * Matches the path after the id's ";", so "/a/b" does not match an id for "/a/b.txt". Returns
     * "" when nothing matches.
     */
    private static String getIdDownload (String filePath) {
        String id = "";
        // Search if there is already a ID download ID for that file
        for (int i = 0; i < listIdDownload.size(); i++) {
            if (listIdDownload.get(i).endsWith(";" + filePath)) {
                id = listIdDownload.get(i);
                break;
            }
        }
        return id;
    }

    /**
     * Returns null for a null argument and the URI's own path when the resolver gives no cursor.
     * Without a first row or a DATA column it returns null.
     */
    public static String getRealPathFromURI (Context context, Uri uri) {
        if (context == null || uri == null)
            return null;

        // A null projection asks for all columns, and the DATA column is then looked up by name,
        // so idx is -1 when the provider does not expose it.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }

        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
        cursor.close();
        return path;
    }

    /**
     * Builds "<first external cache dir>/temp", creating any missing folder and a ".nomedia"
     * marker so media scanners skip the cache. An exception, such as a null first cache entry,
     * returns null. A failure to create ".nomedia" on its own is ignored, and the path is still
     * returned.
     */
    public static String getTempCacheFolder (Context context) {
        try {
            File cacheFolder = ContextCompat.getExternalCacheDirs(context)[0];
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
            try {
                File nomedia = new File(cacheFolder, ".nomedia");
                if (!nomedia.exists()) {
                    nomedia.createNewFile();
                }
            } catch (IOException ignored) {}
            File tempFolder = new File(cacheFolder, "temp");
            if (!tempFolder.exists()) {
                tempFolder.mkdir();
            }
            return tempFolder.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the value that setTreeUri saved under "tree:" + volumeId, and returns null for a null
     * context or when nothing is stored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getTreeUri (String volumeId, Context context) {
        if (context == null)
            return null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("tree:" + volumeId, null);
    }

    /**
     * True only for MIME types with the "application/vnd.google-apps." prefix, such as
     * "application/vnd.google-apps.document"; null gives false.
     */
    public static boolean isGoogleDocs (String mimeType) {
        return mimeType != null && mimeType.startsWith("application/vnd.google-apps.");
    }

    /**
     * Returns silently for a null, missing, directory or non-local file. When MainActivity is in
     * pick mode, the file becomes the activity's result and is not opened. Otherwise an "epub"
     * extension (lower-cased with Locale.US, so ".EPUB" counts) gets a fixed EPUB MIME type.
     * Archives go to the internal extractor when that preference is on, images may go to the
     * internal gallery, and everything else goes to an external viewer.
     */
    public static void openFile (IFile file, FragmentActivity activity, String destinationFolder) {
        if (file == null)
            return;

        if (!file.exists() || file.isDirectory()) {
            return;
        }

        if (!file.isLocal()) {
            return;
        }

        // If we are picking files, return them here
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = ((MainActivity) activity);
            if (mainActivity.isGetFile()) {
                // Cleared first, so the pick request is answered only once.
                mainActivity.setGetFile(false);
                // We will pick the files, thus return them here
                returnIntentResults(mainActivity, file);
                return;
            }
        }

        try {
            Uri uri;
            String ext = FilenameUtils.getExtension(file.getName().toLowerCase(Locale.US));
            String mimeType = file.getMime();

            Intent intent;

            if (TextUtils.equals(ext, "epub")) {
                uri = file.getUri();
                // From Android N a raw file URI may not be handed to other apps, so the
                // FileManagerProvider URI replaces it.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileManagerProvider.getUriForFile(file);
                }

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/epub+zip");
                // Content files and provider URIs need explicit read and write grants so the
                // receiving app can open them.
                if (file instanceof ContentFile || android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // NEW_TASK and EXCLUDE_FROM_RECENTS start the viewer in its own task and keep it
                // out of the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);

            } else if (Tools.isArchive(file, mimeType) && Prefs.useInternalArchiver(activity)) {
                // This branch opens nothing itself. Below Lollipop, or when canAskWritePermissions
                // is false for the destination, the extract dialog is shown; otherwise the SD card
                // permission dialog is shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                        !StorageManager.getInstance().canAskWritePermissions(activity, destinationFolder)) {
                    DialogExtractZipFragment dialog = DialogExtractZipFragment.newInstance(file, destinationFolder);
                    dialog.show(activity.getSupportFragmentManager(), "extract_zip_dialog");
                } else {
                    DialogGrantSDCardPermission.show(activity.getSupportFragmentManager());
                }
            } else {
                // A null mimeType throws here, and the catch below then offers the open-with
                // dialog.
                if (mimeType.contains("image/svg+xml")) {
                    // SVG files are opened with external apps.
                } else if (mimeType.contains("image") && Prefs.useInternalGallery(activity)) {
                    // Other image types go to ScreenshotsActivity when the internal gallery
                    // preference is on, and the return skips the external intent.
                    ScreenshotsActivity.showImage(file, activity);
                    return;
                }

                uri = file.getUri();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileManagerProvider.getUriForFile(file);
                }

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                if (file instanceof ContentFile || android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, including an ActivityNotFoundException when no app handles the intent,
            // ends in the open-with dialog.
            e.printStackTrace();
            // We were not able to handle it internally, or open the file, so give the possibility to open with other app
            DialogOpenFileWithFragment dialogOpenWith = DialogOpenFileWithFragment.newInstance(file);
            dialogOpenWith.show(activity.getSupportFragmentManager(), "open_file_with_dialog");
        }
    }

    /**
     * Same preconditions and pick handling as openFile, but without the EPUB, archive and internal
     * gallery branches: the file goes straight to a view intent with its own MIME type.
     */
    public static void openFileOtherApps (IFile file, FragmentActivity activity) {
        if (file == null)
            return;

        if (!file.exists() || file.isDirectory()) {
            return;
        }

        if (!file.isLocal()) {
            return;
        }

        // If we are picking files, return them here
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = ((MainActivity) activity);
            if (mainActivity.isGetFile()) {
                mainActivity.setGetFile(false);
                // We will pick the files, thus return them here
                returnIntentResults(mainActivity, file);
                return;
            }
        }

        try {
            String mimeType = file.getMime();

            Uri uri = file.getUri();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileManagerProvider.getUriForFile(file);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            if (file instanceof ContentFile || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // We were not able to handle it internally, or open the file, so give the possibility to open with other app
            DialogOpenFileWithFragment dialogOpenWith = DialogOpenFileWithFragment.newInstance(file);
            dialogOpenWith.show(activity.getSupportFragmentManager(), "open_file_with_dialog");
        }
    }
    
    /**
     * Answers a pick request by filling the intent that launched the activity with the file's URI.
     * It prefers Tools.getMediaUri, then a provider URI from Android M, then the file's own URI. A
     * ringtone URI extra is added when one can be built, along with the name extras and a read
     * grant, and the activity finishes with RESULT_OK. Any exception finishes it with
     * RESULT_CANCELED instead.
     */
    private static void returnIntentResults(MainActivity activity, IFile file) {
        try {
            Intent intent = activity.getIntent();

            Uri uri = Tools.getMediaUri(file, activity);

            if (uri == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileManagerProvider.getUriForFile(file);
                } else {
                    uri = file.getUri();
                }
            }
            Tools.log("URI: " + uri);

            intent.setData(uri);

            try {
                uri = Tools.getRingtoneMediaUri(file.getAbsolutePath(), activity);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
            } catch (Exception ignored) {}

            // String concatenation turns a null name into the text "null" rather than leaving the
            // extra null.
            intent.putExtra(Intent.EXTRA_SUBJECT, "" + file.getName());
            intent.putExtra(Intent.EXTRA_TITLE, "" + file.getName());

            // setFlags replaces any flags the launching intent carried, leaving only the read
            // grant for the caller.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch (Exception e) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            e.printStackTrace();
        }
    }

    /**
     * Stores pathToPersist under "tree:" + volumeId, or removes that key when pathToPersist is
     * null or empty. A null context or volumeId does nothing. commit writes synchronously, so
     * getTreeUri sees the new value as soon as this returns.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTreeUri (String volumeId, String pathToPersist, Context context) {
        if (context != null && volumeId != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (TextUtils.isEmpty(pathToPersist)) {
                sp.edit().remove("tree:" + volumeId).commit();
            } else {
                sp.edit().putString("tree:" + volumeId, pathToPersist).commit();
            }
        }
    }

    /**
     * The progress dialog and the service get the same uid, and the dialog is shown before the
     * service starts. EXTRA_INTENT is added only for a non-empty action. The files travel as a
     * parcelable list, which works because IFile implements Parcelable.
     */
    private static void startDownloadService(FragmentActivity activity, ArrayList<IFile> files, String intentAction, String destinationFolder, String uid) {
        // Show a dialog with progress to the download
        DialogDownloadingFileFragment dialog = DialogDownloadingFileFragment.newInstance(uid);
        dialog.show(activity.getSupportFragmentManager(), "downloading_file_dialog");

        // Start download service
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra(Intent.EXTRA_UID, uid);
        if (!TextUtils.isEmpty(intentAction)) {
            intent.putExtra(Intent.EXTRA_INTENT, intentAction);
        }
        intent.putParcelableArrayListExtra("fm.cleao.services.EXTRA_FILES", files);
        intent.putExtra("fm.cleao.services.EXTRA_DESTINATION_FOLDER", destinationFolder);
        activity.startService(intent);
    }
}
