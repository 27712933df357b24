/*
 * Connects Glide to AmazonFile models. Glide obtains the loader through Factory.build, then for
 * each request calls getResourceFetcher, which hands the file and the target size to an
 * AmazonDataFetcher that does the download. The loader holds only a Context, so teardown has
 * nothing to free.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fm.cleao.storage.AmazonFile;

import java.io.InputStream;

/**
 * Fetches an {@link java.io.InputStream} using the Amazon Drive API.
 */
public class AmazonImageModelLoader implements StreamModelLoader<AmazonFile> {

    private final Context context;

    public AmazonImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(AmazonFile model, int width, int height) {
        // A new fetcher for each request, because each one keeps its own stream to close in
        // cleanup.
        return new AmazonDataFetcher(context, model, width, height);
    }

    /**
     * The default factory for {@link fm.cleao.utils.glide.AmazonImageModelLoader}.
     */
    public static class Factory implements ModelLoaderFactory<AmazonFile, InputStream> {

        @SuppressWarnings("SameReturnValue")
        @Override
        public ModelLoader<AmazonFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Every fetcher this loader creates later reuses the Context supplied here.
            return new AmazonImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
