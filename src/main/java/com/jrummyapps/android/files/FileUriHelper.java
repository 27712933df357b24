/*
 * Resolves an Android Uri to a local File or path. getFileFromUri accepts file: Uris directly.
 * Next, when asked, it tries getPathFromUri, which handles the external storage, downloads and
 * media document providers and plain content Uris; it queries the _data column through
 * getDataColumn and looks up non-primary volumes by reflection. If no usable path is found, it
 * copies the content through a read-only descriptor into the app's external cache directory. The
 * copy's name is built from the Uri's authority and document path, and the copy is refused if that
 * name would land outside the cache directory.
 */
package com.jrummyapps.android.files;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.android.util.Jot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUriHelper {

  private static final String PATH_TREE = "tree";
  private static final String PATH_DOCUMENT = "document";

  /**
   * Throwing here blocks instances even when the constructor is reached by reflection.
   */
  private FileUriHelper() {
    throw new AssertionError("no instances");
  }

  /**
   * Builds the cache-relative name "authority/parentFolder/name". For example, authority
   * com.android.externalstorage.documents with last segment "primary:Download/a/b.txt" and
   * document name "b.txt" gives "com.android.externalstorage.documents/Download/a/b.txt". With no
   * slash after the last colon, the result is just "authority/name".
   */
  private static String buildChildPathname(DocumentFile documentFile) {
    StringBuilder pathname = new StringBuilder();
    Uri uri = documentFile.getUri();
    if (uri != null) {
      String authority = uri.getAuthority();
      if (authority != null) {
        pathname.append(authority).append('/');
      }

      String lastPathSegment = uri.getLastPathSegment();
      if (lastPathSegment != null) {
        // The pattern takes the colon-free tail of the segment. find() always succeeds because the
        // pattern can match empty, so the empty check below handles segments ending in a colon.
        Pattern pattern = Pattern.compile("[^:]*$");
        Matcher matcher = pattern.matcher(lastPathSegment);
        if (matcher.find()) {
          String group = matcher.group();
          if (!TextUtils.isEmpty(group) && group.contains("/")) {
            String parentFolder = new File(group).getParent();
            // A parent of "/" is skipped so the name gets no doubled separator; "/b.txt" yields
            // only the name.
            if (parentFolder != null && !parentFolder.equals("/")) {
              pathname.append(parentFolder).append('/');
            }
          }
        }
      }
    }

    return pathname.append(documentFile.getName()).toString();
  }

  /**
   * Streams through a 16 KiB direct buffer. compact() keeps bytes a partial write left behind, and
   * after end of stream the final flip and loop drain whatever is still buffered.
   */
  private static void copy(ReadableByteChannel src, WritableByteChannel dest) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
    while (src.read(buffer) != -1) {
      buffer.flip();
      dest.write(buffer);
      buffer.compact();
    }
    buffer.flip();
    while (buffer.hasRemaining()) {
      dest.write(buffer);
    }
  }

  /**
   * Compares canonical paths, so ".." and symlinks are resolved first. The added trailing
   * separator stops "/x/cache2" from counting as inside "/x/cache". A null dir falls back to the
   * current directory.
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String base = (dir != null ? dir : new File("")).getCanonicalPath();
    String target = file.getCanonicalPath();
    return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  /**
   * Queries only the _data column and returns the first row's value, or null when there is no
   * cursor or no row. A SecurityException is handed to Jot.e and gives null. The cursor is closed
   * in every case.
   */
  private static String getDataColumn(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
    try {
      String column = "_data";
      String[] projection = {column};
      Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
      try {
        return (cursor != null && cursor.moveToFirst()) ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
      } finally {
        IoUtils.closeQuietly(cursor);
      }
    } catch (SecurityException e) {
      Jot.e(e);
    }
    return null;
  }

  /**
   * Uses the non-public StorageManager.getVolumeList and StorageVolume.getPathFile by reflection.
   * It returns the root of the volume whose uuid matches. Any failure, such as a missing method,
   * is printed and gives null, as does no match.
   */
  private static File getDirectoryFromUuid(String uuid) {
    try {
      StorageManager storageManager = (StorageManager) App.getContext().getSystemService(Context.STORAGE_SERVICE);
      Method getVolumeList = StorageManager.class.getDeclaredMethod("getVolumeList");
      if (!getVolumeList.isAccessible()) {
        getVolumeList.setAccessible(true);
      }
      Method getPathFile = StorageVolume.class.getDeclaredMethod("getPathFile");
      if (!getPathFile.isAccessible()) {
        getPathFile.setAccessible(true);
      }
      final StorageVolume[] volumes = (StorageVolume[]) getVolumeList.invoke(storageManager);
      for (final StorageVolume volume : volumes) {
        if (TextUtils.equals(uuid, volume.getUuid())) {
          return (File) getPathFile.invoke(volume);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Before KitKat the id is parsed by hand: "/document/<id>" gives <id>, and
   * "/tree/<tree>/document/<id>" gives the fourth segment. Any other shape throws
   * IllegalArgumentException.
   */
  public static String getDocumentId(@NonNull Uri uri) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return DocumentsContract.getDocumentId(uri);
    }

    final List<String> paths = uri.getPathSegments();
    if (paths.size() >= 2 && PATH_DOCUMENT.equals(paths.get(0))) {
      // Document ID is the second path segment
      return paths.get(1);
    }

    if (paths.size() >= 4 && PATH_TREE.equals(paths.get(0))
        && PATH_DOCUMENT.equals(paths.get(2))) {
      // Document ID is the fourth path segment
      return paths.get(3);
    }

    throw new IllegalArgumentException("Invalid URI: " + uri);
  }

  public static File getFileFromUri(Uri uri) throws IOException {
    return getFileFromUri(uri, true);
  }

  /**
   * Tries three steps in order: a file: scheme, a direct path (only when checkFilePath is set),
   * then a cached copy. A direct path is used only if it exists and is readable or writable, or if
   * RootTools.isRootAvailable() is true.
   */
  public static File getFileFromUri(Uri uri, boolean checkFilePath) throws IOException {
    if (isFileUri(uri)) {
      return new File(uri.getPath());
    }

    if (checkFilePath) {
      String path = getPathFromUri(uri);
      if (path != null) {
        File file = new File(path);
        if (file.exists() && (file.canRead() || file.canWrite() || RootTools.isRootAvailable())) {
          return file;
        }
      }
    }

    // The descriptor is opened before any cache work, so an unopenable Uri fails without creating
    // files.
    ParcelFileDescriptor parcelFileDescriptor = App.getContext().getContentResolver().openFileDescriptor(uri, "r");
    if (parcelFileDescriptor == null) {
      throw new IOException("Error opening file descriptor");
    }

    // The descriptor is closed on every way out, the cached copy's too.
    try {
      DocumentFile documentFile = DocumentFile.fromSingleUri(App.getContext(), uri);
      File cacheDir = App.getContext().getExternalCacheDir();
      File cache = new File(cacheDir, buildChildPathname(documentFile));

      // Checked before anything is created, so a document name containing ".." cannot place the
      // copy outside the cache directory.
      if (!isInsideDirectory(cacheDir, cache)) {
        throw new IOException("Invalid file name");
      }

      // A cached copy with the same name is returned without copying again.
      if (cache.exists()) {
        return cache;
      }

      if (!cache.getParentFile().isDirectory() && !cache.getParentFile().mkdirs()) {
        throw new IOException("Error creating parent directory");
      }

      if (!cache.createNewFile()) {
        throw new IOException("Error creating file");
      }

      ReadableByteChannel src = Channels.newChannel(new FileInputStream(parcelFileDescriptor.getFileDescriptor()));
      WritableByteChannel dest = Channels.newChannel(new FileOutputStream(cache));
      try {
        copy(src, dest);
      } finally {
        src.close();
        dest.close();
      }

      return cache;
    } finally {
      parcelFileDescriptor.close();
    }
  }

  /**
   * Dispatches on the kind of Uri: document Uris by provider authority, then content Uris, then
   * file Uris. Anything else gives null.
   */
  public static @Nullable String getPathFromUri(Uri uri) {
    if (DocumentFile.isDocumentUri(App.getContext(), uri)) {
      if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
        // "primary:Download/a.txt" becomes the external storage directory plus "/Download/a.txt".
        // Any other prefix is treated as a volume uuid. An id without exactly one colon gives
        // null.
        String[] arr = getDocumentId(uri).split(":");

        if (arr.length == 2) {
          final File file;
          if (arr[0].equals("primary")) {
            file = Environment.getExternalStorageDirectory();
          } else {
            file = getDirectoryFromUuid(arr[0]);
          }

          if (file != null) {
            return new File(file, arr[1]).getAbsolutePath();
          }
        }

        return null;

      } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
        String documentId = getDocumentId(uri);

        try {
          long id = Long.parseLong(documentId.split(":")[0]);
          Uri contentUri = ContentUris.withAppendedId(
              Uri.parse("content://downloads/public_downloads"), id);
          return getDataColumn(App.getContext().getContentResolver(), contentUri, null, null);
        } catch (NumberFormatException e) {
          return null;
        }

      } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
        // "image:42" queries the external Images table with _id=42. An id with no colon skips this
        // block and reaches the final null.
        String[] arr = getDocumentId(uri).split(":");
        String type = arr[0];

        // A type other than image, video or audio has no path here.
        if (arr.length >= 2) {
          Uri contentUri = null;
          if (type.equals("image")) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          } else if (type.equals("video")) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
          } else if (type.equals("audio")) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          } else {
            return null;
          }

          String selection = "_id=?";
          String[] selectionArgs = {arr[1]};
          return getDataColumn(App.getContext().getContentResolver(), contentUri, selection,
              selectionArgs);
        }
      }

    } else if (isContentUri(uri)) {
      // For this authority the last path segment itself is returned as the path.
      if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
        return uri.getLastPathSegment();
      }

      String path = uri.getPath();

      if (path != null) {
        // This is a plain prefix match, and only the first matching prefix is applied: "/root/x"
        // becomes "/x" and "/external/x" becomes the external storage directory plus "/x". The
        // rewritten path is used only if it exists; otherwise the Uri's _data column is queried.
        String[][] replacements = {
            {"/root", "/"},
            {"/external", Environment.getExternalStorageDirectory().getAbsolutePath()},
        };

        for (String[] replacement : replacements) {
          if (path.startsWith(replacement[0])) {
            path = new File(replacement[1], path.substring(replacement[0].length())).getAbsolutePath();
            break;
          }
        }

        if (new File(path).exists()) {
          return path;
        }
      }

      return getDataColumn(App.getContext().getContentResolver(), uri, null, null);

    } else if (isFileUri(uri)) {
      return uri.getPath();
    }

    return null;
  }

  /**
   * Null-safe, so a null Uri is simply not a content Uri; isFileUri below behaves the same way.
   */
  public static boolean isContentUri(@Nullable Uri uri) {
    return uri != null && "content".equals(uri.getScheme());
  }

  public static boolean isFileUri(@Nullable Uri uri) {
    return uri != null && "file".equals(uri.getScheme());
  }
}
