/*
 * Glide fetcher that reads a document-provider file (ContentFile) either as a thumbnail or as its
 * full content. loadData decides: videos and requests no wider than IFile.THUMB_SIZE get a JPEG
 * thumbnail built through DocumentsContract, while anything else streams the file itself. The
 * stream is kept in data so that cleanup can close it after Glide has decoded it. getId forms the
 * cache key from path, length and modification time.
 */
package fm.cleao.utils.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import fm.cleao.storage.ContentFile;
import fm.cleao.storage.IFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches an {@link java.io.InputStream} using ExtSD-Card.
 */
public class ContentDataFetcher implements DataFetcher<InputStream> {

    ContentFile file;
    /**
     * Target size from Glide; width selects thumbnail or full file, and both values become the
     * thumbnail size asked of the provider.
     */
    int width, height;
    private InputStream data;
    Context context;

    public ContentDataFetcher(Context context, ContentFile file, int width, int height) {
        this.context = context;
        this.file = file;

        this.width = width;
        this.height = height;
    }

    /**
     * A null thumbnail bitmap makes compress throw; loadData passes that on to Glide.
     */
    @NonNull
    private InputStream getDocumentThumbnailInputStream(ContentResolver contentResolver) throws FileNotFoundException {
        // The Point is only a size hint; the provider may return a bitmap of another size.
        Bitmap bitmap = DocumentsContract.getDocumentThumbnail(contentResolver,
                file.getUri(), new Point(width, height), null);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The whole JPEG is buffered in memory, then copied by toByteArray into the array behind
        // the returned stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return new ByteArrayInputStream(byteArray);
    }

    @Override
    public void cleanup() {
        // Glide calls cleanup after decoding; data is the stream from the latest loadData.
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
        // Length and time change when content changes, so an edited file gets a new key; for
        // example "/a.jpg" with length 2048 and time 1000 gives "/a.jpg20481000", whose hashCode
        // becomes the id.
        String id = file.getAbsolutePath() + file.length() + file.lastModified();
        return "" + id.hashCode();
    }

    @Override
    public final InputStream loadData(Priority priority) throws Exception {
        // Checked before any work so that the error names the file.
        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }
        // A failure is handed to Glide, which reports the load as failed.
        try {
            String mime = file.getMime();
            ContentResolver contentResolver = context.getContentResolver();

            // A null MIME skips this branch and falls through to the width test.
            if (mime != null && mime.contains("video")) {
                data = getDocumentThumbnailInputStream(contentResolver);

            } else if (width <= IFile.THUMB_SIZE) {
                // Widths up to IFile.THUMB_SIZE take the thumbnail path for images too, so small
                // previews avoid reading whole files.
                data = getDocumentThumbnailInputStream(contentResolver);

            } else {
                 // Larger requests read the full content, which Glide then scales to the requested
                 // size.
                 data = file.getInputStream(context);
            }

        } catch (Exception e) {
            throw e;
        }

        return data;
    }

    @Override
    public void cancel() {
        // Cancelling is not supported.
    }
}
