/*
 * Sets the device wallpaper from an image file whose path comes in the intent extra, and reports
 * the outcome through the EventBus events declared below. The file must exist, must not be a
 * directory and must pass Tools.isImage, or EventError is posted. On KitKat and later, when a
 * media URI is found, the system crop-and-set intent is posted in an EventIntent for a subscriber
 * to launch. Otherwise the image is decoded with Glide and applied at once, and EventFinished is
 * posted.
 */
package fm.cleao.services;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;

public class SetWallpaperService extends AbstractSimpleIntentService implements IIntentService {


    public SetWallpaperService() {
        super("SetWallpaper");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String sdfile = intent.getStringExtra("fm.cleao.services.EXTRA_FILE");
            IFile file = IFile.getFile(sdfile);
            if (file == null || (file != null && (file.isDirectory() || !file.exists() || !Tools.isImage(file)))) {
                EventBus.getDefault().post(new EventError());
                return;
            }
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                Uri picURI = Tools.getMediaUri(file, this);
                // If getMediaUri returns null, the direct bitmap path is used even on KitKat and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && picURI != null) {
                    Intent cropAndSetIntent = wallpaperManager.getCropAndSetWallpaperIntent(picURI);
                    EventBus.getDefault().post(new EventIntent(cropAndSetIntent));
                } else {
                    // get() blocks until Glide has decoded the image, which is allowed here
                    // because onHandleIntent runs on a worker thread.
                    Bitmap bitmap = Glide.with(this)
                            .load(file)
                            .asBitmap()
                            .into(-1, -1)
                            .get();
                    wallpaperManager.setBitmap(bitmap);
                    EventBus.getDefault().post(new EventFinished());
                }
            } catch (Exception e) {
                EventBus.getDefault().post(new EventError());
                e.printStackTrace();
            }
        }
    }

    public class EventError {


    }

    public class EventFinished {


    }

    public class EventIntent {
        public Intent intent;

        public EventIntent(Intent intent) {
            this.intent = intent;
        }
    }
}
