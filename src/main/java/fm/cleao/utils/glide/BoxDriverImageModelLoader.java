/*
 * Connects Glide to BoxFile models. Factory.build creates the loader with Glide's Context, and
 * getResourceFetcher then passes each file and its requested width and height to a
 * BoxDriveDataFetcher, which produces the stream. Apart from that Context the loader keeps no
 * state, so teardown frees nothing.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fm.cleao.storage.BoxFile;

import java.io.InputStream;

/**
 * Fetches an {@link java.io.InputStream} using the Box Drive API.
 */
public class BoxDriverImageModelLoader implements StreamModelLoader<BoxFile> {

    private final Context context;

    public BoxDriverImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(BoxFile model, int width, int height) {
        // A fresh fetcher per request, since each one holds its own file, size and stream.
        return new BoxDriveDataFetcher(context, model, width, height);
    }

    /**
     * The default factory for {@link fm.cleao.utils.glide.BoxDriverImageModelLoader}.
     */
    public static class Factory implements ModelLoaderFactory<BoxFile, InputStream> {

        @SuppressWarnings("SameReturnValue")
        @Override
        public ModelLoader<BoxFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            // The Context passed here is shared by all fetchers that this loader creates.
            return new BoxDriverImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
