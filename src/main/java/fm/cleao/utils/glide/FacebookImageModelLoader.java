/*
 * Glide loader for Facebook files that works by URL. BaseGlideUrlLoader asks getUrl for an address
 * per request and performs the HTTP download itself. Requests up to IFile.THUMB_SIZE wide use the
 * file's thumbnail URL, and wider ones the URL from getImageUri for that size.
 */
package fm.cleao.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import fm.cleao.storage.FacebookFile;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;

import java.io.InputStream;

/**
 * Fetches an {@link java.io.InputStream} using the Facebook API.
 */
public class FacebookImageModelLoader extends BaseGlideUrlLoader<FacebookFile> {

    /**
     * The default factory for {@link fm.cleao.utils.glide.FacebookImageModelLoader}.
     */
    public static class Factory implements ModelLoaderFactory<FacebookFile, InputStream> {

        @SuppressWarnings("SameReturnValue")
        @Override
        public ModelLoader<FacebookFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            // The Context is passed to BaseGlideUrlLoader, which uses it to obtain Glide's URL
            // loader.
            return new FacebookImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }

    public FacebookImageModelLoader(Context context) {
        super(context);
    }

    @Override
    protected String getUrl(FacebookFile model, int width, int height) {
        String imageUri = model.getImageUri(width, height);
        // At or below the thumbnail width the small URL replaces the sized one, so small previews
        // download less.
        if (width <= IFile.THUMB_SIZE) {
            imageUri = model.getThumbnailUri();
        }
        Tools.log("Glide Facebook Url: " + imageUri);
        return imageUri;
    }
}
