package fm.cleao.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import fm.cleao.CleanApp;
import fm.cleao.storage.IFile;

/**
 * The app's own image viewer: the picture, whole and centred, under its name. Local and cloud
 * files alike load through Glide's loaders for the file's kind.
 */
public class ScreenshotsActivity extends AbstractRadiantFragmentActivity {

    public static final String EXTRA_PATH = "fm.cleao.activities.ScreenshotsActivity.EXTRA_PATH";

    /**
     * Opens the image in the viewer. A cloud file is kept in the app's file cache, as an opened
     * cloud folder is, for the viewer to find it by its path.
     */
    public static void showImage(IFile file, Activity activity) {
        // A local file can be made again from its path alone. A cloud file needs its cached
        // object.
        if (!file.isLocal()) {
            ((CleanApp) activity.getApplicationContext()).getFileCache().put(file.getAbsolutePath(), file);
        }
        activity.startActivity(new Intent(activity, ScreenshotsActivity.class)
                .putExtra(EXTRA_PATH, file.getAbsolutePath()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        // The cache is tried first, so a cloud file keeps its object. Any other path is made into
        // a file from the path.
        IFile file = ((CleanApp) getApplicationContext()).getFileCache().get(path);
        if (file == null) {
            file = IFile.getFile(path);
        }
        setTitle(file.getName());
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);
        // Glide loads the IFile itself through the loader registered for its kind.
        Glide.with(this).load(file).fitCenter().into(image);
    }
}
