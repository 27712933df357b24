package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fm.cleao.storage.ContentFile;

import java.io.InputStream;

/**
 * Fetches an {@link java.io.InputStream} using ExtSD-Card.
 */
public class ContentImageModelLoader implements StreamModelLoader<ContentFile> {

    /**
     * Kept from build time and handed to every fetcher this loader creates.
     */
    private final Context context;

    public ContentImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ContentFile model, int width, int height) {
        // Uses a new fetcher for each request so the stream it opens is closed only by that
        // request's cleanup.
        return new ContentDataFetcher(context, model, width, height);
    }

    /**
     * The default factory for {@link fm.cleao.utils.glide.ContentImageModelLoader}.
     */
    public static class Factory implements ModelLoaderFactory<ContentFile, InputStream> {

        /**
         * Registered in CleanGlideModule for ContentFile models used for the external SD card and
         * OTG.
         */
        @SuppressWarnings("SameReturnValue")
        @Override
        public ModelLoader<ContentFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new ContentImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
