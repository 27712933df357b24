/*
 * Plugs AmazonFile.getThumbnailImage into CloudDataFetcher, which asks for it only for targets up
 * to IFile.THUMB_SIZE wide and reads the whole file when it returns null.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import fm.cleao.storage.AmazonFile;

import java.io.InputStream;

/**
 * Fetches an {@link InputStream} using the Amazon Drive API.
 */
public class AmazonDataFetcher extends CloudDataFetcher<AmazonFile> {

    public AmazonDataFetcher(Context context, AmazonFile file, int width, int height) {
        super(context, file, width, height);
    }

    @Override
    InputStream getThumbnail() {
        return AmazonFile.getThumbnailImage(context, file.getAbsolutePath());
    }
}
