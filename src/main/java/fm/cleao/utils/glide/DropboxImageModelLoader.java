/*
 * Connects Glide to DropboxFile models. Factory.build makes the loader with Glide's Context, and
 * for each request getResourceFetcher builds a DropboxDataFetcher from the file and target size,
 * which chooses thumbnail or full download. Beyond the Context the loader has no state, so
 * teardown frees nothing.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fm.cleao.storage.DropboxFile;

import java.io.InputStream;

/**
 * Fetches an {@link java.io.InputStream} using the Dropbox API.
 */
public class DropboxImageModelLoader implements StreamModelLoader<DropboxFile> {

    private final Context context;

    public DropboxImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(DropboxFile model, int width, int height) {
        // A new fetcher each time, since its thumbnail size depends on this request's width.
        return new DropboxDataFetcher(context, model, width, height);
    }

    /**
     * The default factory for {@link fm.cleao.utils.glide.DropboxImageModelLoader}.
     */
    public static class Factory implements ModelLoaderFactory<DropboxFile, InputStream> {

        @SuppressWarnings("SameReturnValue")
        @Override
        public ModelLoader<DropboxFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            // All fetchers from this loader share the Context passed in here.
            return new DropboxImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
