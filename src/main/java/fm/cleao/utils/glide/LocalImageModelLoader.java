/*
 * Connects Glide to LocalFile models. Factory.build makes the loader with Glide's Context, and
 * getResourceFetcher wraps each file in a LocalDataFetcher that reads it or derives a bitmap from
 * it. The loader holds only the Context, so teardown releases nothing.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fm.cleao.storage.LocalFile;

import java.io.InputStream;

/**
 * Fetches an {@link java.io.InputStream} from the local file system.
 */
public class LocalImageModelLoader implements StreamModelLoader<LocalFile> {

    private final Context context;

    public LocalImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(LocalFile model, int width, int height) {
        // width and height are dropped; LocalDataFetcher reads whole files or derived bitmaps, and
        // Glide scales them afterwards.
        return new LocalDataFetcher(context, model);
    }

    /**
     * The default factory for {@link fm.cleao.utils.glide.LocalImageModelLoader}.
     */
    public static class Factory implements ModelLoaderFactory<LocalFile, InputStream> {

        @SuppressWarnings("SameReturnValue")
        @Override
        public ModelLoader<LocalFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            // The Context passed here is reused by every fetcher this loader creates.
            return new LocalImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
