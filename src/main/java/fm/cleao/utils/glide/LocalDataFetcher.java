/*
 * Glide fetcher for files on local storage that turns each file into an image stream according to
 * its type. Videos become a frame thumbnail, APK packages yield their app icon, and anything else
 * is read directly. The result is kept in data so that cleanup can close it, and getId keys the
 * cache on path, size and modification time.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import fm.cleao.storage.LocalFile;
import fm.cleao.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches an {@link InputStream} from the local file system.
 */
public class LocalDataFetcher implements DataFetcher<InputStream> {

    LocalFile file;
    private InputStream data;
    Context context;

    public LocalDataFetcher(Context context, LocalFile file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getId() {
        // Changing a file's content usually changes its length or time and thus the key; for
        // example "/sdcard/a.png" with 512 and 7 gives "/sdcard/a.png5127" before hashing.
        String id = file.getAbsolutePath() + file.length() + file.lastModified();
        return "" + id.hashCode();
    }

    @Override
    public final InputStream loadData(Priority priority) throws Exception {
        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }

        String mime = file.getMime();
        // Matched by substring, so any MIME type containing "video" counts; a null MIME falls
        // through to the direct read.
        if (mime != null && mime.contains("video")) {
            data = Tools.bitmapToInputStream(Tools.getVideoThumbnail(context.getContentResolver(),
                    file.getAbsolutePath()));

        } else if (mime != null && mime.contains("vnd.android.package-archive")) {
            // An APK is shown as the icon of the app it contains rather than its raw bytes.
            data = Tools.bitmapToInputStream(Tools.getApkIcon(context, file.getAbsolutePath()));

        } else {
            // Images are streamed unchanged; Glide decodes them and scales them to the target.
            data = file.getInputStream(context);
        }


        return data;
    }

    @Override
    public void cancel() {
        // Cancelling is not supported.
    }
}
