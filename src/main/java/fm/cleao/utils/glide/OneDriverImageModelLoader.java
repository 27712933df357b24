/*
 * Glide stream loader for OneDriveFile models: Factory.build returns a new loader holding Glide's
 * context, and each getResourceFetcher call returns a new CloudDataFetcher whose thumbnail comes
 * from OneDriveFile.getThumbnailImage by the file's absolute path, so small targets can use the
 * storage's thumbnail.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fm.cleao.storage.OneDriveFile;

import java.io.InputStream;

/**
 * Fetches an {@link java.io.InputStream} using the OneDrive API.
 */
public class OneDriverImageModelLoader implements StreamModelLoader<OneDriveFile> {

    private final Context context;

    public OneDriverImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(OneDriveFile model, int width, int height) {
        // A fresh fetcher per request keeps each stream in its own fetcher; inside it, context and
        // file resolve to the fetcher's inherited fields, which carry this loader's context and
        // the model.
        return new CloudDataFetcher<OneDriveFile>(context, model, width, height) {
            @Override
            InputStream getThumbnail() {
                return OneDriveFile.getThumbnailImage(context, file.getAbsolutePath());
            }
        };
    }

    /**
     * The default factory for {@link fm.cleao.utils.glide.OneDriverImageModelLoader}.
     */
    public static class Factory implements ModelLoaderFactory<OneDriveFile, InputStream> {

        @Override
        public ModelLoader<OneDriveFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new OneDriverImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
