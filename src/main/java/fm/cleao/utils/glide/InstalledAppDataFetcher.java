/*
 * Glide fetcher that turns an installed app's icon into an image stream. loadData asks the
 * PackageManager for the icon by package name, converts it to a Bitmap and then to a stream, which
 * cleanup closes. The cache key depends only on the package name, so it stays the same across app
 * updates.
 */
package fm.cleao.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import fm.cleao.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches the icon of an installed app as an {@link java.io.InputStream}.
 */
public class InstalledAppDataFetcher implements DataFetcher<InputStream> {

    private Context context;
    private ApplicationInfo app;
    private InputStream data;

    public InstalledAppDataFetcher(Context context, ApplicationInfo app) {
        this.context = context;
        this.app = app;
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getId() {
        // The key carries no version or size, so every request for one package shares a single
        // cache entry.
        return "" + app.packageName.hashCode();
    }

    @Override
    public final InputStream loadData(Priority priority) throws Exception {
        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + app);
        }
        // getApplicationIcon throws NameNotFoundException if the package is no longer installed;
        // loadData passes that to Glide as a failed load.
        data = Tools.bitmapToInputStream(Tools.getBitmap(context.getPackageManager().getApplicationIcon(app.packageName)));
        return data;
    }

    @Override
    public void cancel() {
        // Cancelling is not supported.
    }
}
