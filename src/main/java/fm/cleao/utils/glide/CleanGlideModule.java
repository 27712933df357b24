/*
 * Sets Glide's global decoding and caching options and maps each kind of item the app shows to the
 * loader that fetches its bytes. applyOptions fixes the bitmap format and the disk cache size.
 * registerComponents pairs each model class with a factory that yields InputStreams, so Glide
 * chooses the loader by the class of the object passed to load. Storage-backed types such as
 * Dropbox, Drive or local files, as well as installed apps' ApplicationInfo, all go through this
 * table.
 */
package fm.cleao.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

import fm.cleao.storage.AmazonFile;
import fm.cleao.storage.BoxFile;
import fm.cleao.storage.ContentFile;
import fm.cleao.storage.DriveFile;
import fm.cleao.storage.DropboxFile;
import fm.cleao.storage.FacebookFile;
import fm.cleao.storage.LocalFile;
import fm.cleao.storage.OneDriveFile;

import java.io.InputStream;

/**
 * Configures custom {@link com.bumptech.glide.module.GlideModule} for Google Api Client & other custom API.
 */
public class CleanGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // decode images in full ARGB_8888 quality:
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

        // DiskCacheFactory (100 MB):
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 1024 * 1024 * 100));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

        // For Apps
        glide.register(ApplicationInfo.class, InputStream.class,
                new InstalledAppImageModelLoader.Factory());

        // For Dropbox
        glide.register(DropboxFile.class, InputStream.class,
                new DropboxImageModelLoader.Factory());

        // For Local System
        glide.register(LocalFile.class, InputStream.class,
                new LocalImageModelLoader.Factory());

        // For Google Drive
        glide.register(DriveFile.class, InputStream.class,
                new DriveImageModelLoader.Factory());

        // For Amazon Drive
        glide.register(AmazonFile.class, InputStream.class,
                new AmazonImageModelLoader.Factory());

        // For Box Drive
        glide.register(BoxFile.class, InputStream.class,
                new BoxDriverImageModelLoader.Factory());

        // For Microsoft OneDrive
        glide.register(OneDriveFile.class, InputStream.class,
                new OneDriverImageModelLoader.Factory());

        // For Facebook
        glide.register(FacebookFile.class, InputStream.class,
                new FacebookImageModelLoader.Factory());

        // For ExtSDCard / OTG
        glide.register(ContentFile.class, InputStream.class,
                new ContentImageModelLoader.Factory());
    }
}
