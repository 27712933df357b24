/*
 * Glide fetcher for Dropbox files that downloads either a thumbnail made by the server or the
 * original file. The constructor maps the requested width to one of Dropbox's fixed ThumbnailSize
 * values. getId folds that size into the cache key, and loadData picks between a thumbnail and a
 * full download. The stream is kept so that cleanup can close it.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.dropbox.core.v2.files.ThumbnailSize;

import fm.cleao.storage.DropboxFile;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches an {@link InputStream} using the Dropbox API.
 */
public class DropboxDataFetcher implements DataFetcher<InputStream> {

    DropboxFile file;
    int width, height;
    private InputStream data;
    Context context;
    /**
     * Overwritten in every constructor branch; null only when width is 0 or less.
     */
    private ThumbnailSize thumbnailSize = ThumbnailSize.W1024H768;

    public DropboxDataFetcher(Context context, DropboxFile file, int width, int height) {
        this.context = context;
        this.file = file;

        this.width = width;
        this.height = height;

        if (width <= 0) {
            // With no positive width there is nothing to match, and loadData's width > 0 test
            // sends this case to the full download.
            thumbnailSize = null;

        } else if (width <= 64) {
            thumbnailSize = ThumbnailSize.W64H64;

        } else if (width <= 128) {
            thumbnailSize = ThumbnailSize.W128H128;

        } else if (width <= 480) {
            thumbnailSize = ThumbnailSize.W64H64;

        } else if (width <= 640) {
            thumbnailSize = ThumbnailSize.W640H480;

        } else {
            // Above 640 the largest size is used, for example width 800 gives W1024H768.
            thumbnailSize = ThumbnailSize.W1024H768;
        }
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
        // Because the size is part of the key, the same file requested at 64 and at 1024 is cached
        // as two entries; a null size appends "null".
        String id = file.getAbsolutePath() + file.length() + file.lastModified() + thumbnailSize;
        return "" + id.hashCode();
    }

    @Override
    public final InputStream loadData(Priority priority) throws Exception {
        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }
        // Any positive width gets a thumbnail, except a GIF wider than IFile.THUMB_SIZE, which is
        // downloaded whole.
        if (width > 0 && (!file.getMime().contains("image/gif") || width <= IFile.THUMB_SIZE)) {
            Tools.log("Dropbox thumbnail image targetWidth: " + width
                    + ", resized to: " + thumbnailSize.name());
            data = DropboxFile.getThumbnailImage(context, String.valueOf(file.getImageUri(0, 0)), thumbnailSize);
        } else {
            Tools.log("Dropbox image targetWidth: " + width);
            data = DropboxFile.getImage(context, String.valueOf(file.getImageUri(0, 0)));
        }

        return data;
    }

    @Override
    public void cancel() {
        // Cancelling is not supported.
    }
}
