/*
 * Connects Glide to ApplicationInfo models, so an installed app can be loaded like an image.
 * Factory.build creates the loader with Glide's Context, and getResourceFetcher wraps each app in
 * an InstalledAppDataFetcher that produces its icon. The loader keeps only the Context, so
 * teardown has nothing to free.
 */
package fm.cleao.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

/**
 * Loads icons of installed apps as {@link java.io.InputStream}.
 */
public class InstalledAppImageModelLoader implements StreamModelLoader<ApplicationInfo> {

    private final Context context;

    public InstalledAppImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ApplicationInfo model, int width, int height) {
        // width and height are not passed on: icons come at their own size and Glide scales them
        // afterwards.
        return new InstalledAppDataFetcher(context, model);
    }

    /**
     * The default factory for {@link fm.cleao.utils.glide.InstalledAppImageModelLoader}.
     */
    public static class Factory implements ModelLoaderFactory<ApplicationInfo, InputStream> {

        @SuppressWarnings("SameReturnValue")
        @Override
        public ModelLoader<ApplicationInfo, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Every fetcher created by this loader uses the Context handed in here.
            return new InstalledAppImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }
}
