package fm.cleao.utils.glide;

import android.content.Context;

import fm.cleao.storage.BoxFile;

import java.io.InputStream;

/**
 * Fetches an {@link InputStream} using the Box API: Box files are read whole.
 */
public class BoxDriveDataFetcher extends CloudDataFetcher<BoxFile> {

    /**
     * There is no getThumbnail override, so every target size reads the whole file.
     */
    public BoxDriveDataFetcher(Context context, BoxFile file, int width, int height) {
        super(context, file, width, height);
    }
}
