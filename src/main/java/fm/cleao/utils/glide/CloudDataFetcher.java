package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import fm.cleao.storage.IFile;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches a cloud file's image: the storage's thumbnail for small targets where it has one,
 * otherwise the whole file.
 */
abstract class CloudDataFetcher<T extends IFile> implements DataFetcher<InputStream> {

    final Context context;
    final T file;
    final int width, height;
    private InputStream data;

    CloudDataFetcher(Context context, T file, int width, int height) {
        this.context = context;
        this.file = file;
        this.width = width;
        this.height = height;
    }

    /** The storage's thumbnail of the file, or null when it has none. */
    InputStream getThumbnail() {
        return null;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }
        // Only the width is checked. A width of 0 or less, or one above THUMB_SIZE, always reads
        // the whole file.
        if (width > 0 && width <= IFile.THUMB_SIZE) {
            data = getThumbnail();
        }
        // This fallback also covers storages whose thumbnail lookup returned null.
        if (data == null) {
            data = file.getInputStream(context);
        }
        if (data == null) {
            throw new IOException("Cannot read " + file.getAbsolutePath());
        }
        return data;
    }

    @Override
    public void cleanup() {
        // data is still null if loadData threw before assigning it. closeQuietly accepts null.
        IOUtils.closeQuietly(data);
    }

    @Override
    public String getId() {
        // Thumbnails and whole images of one file are cached apart.
        boolean thumbnail = width > 0 && width <= IFile.THUMB_SIZE;
        // Length and modification time are part of the id, so a changed file gets a new cache
        // entry instead of the old image.
        String id = file.getAbsolutePath() + file.length() + file.lastModified() + thumbnail;
        return "" + id.hashCode();
    }

    @Override
    public void cancel() {
        // Cancelling is not supported.
    }
}
