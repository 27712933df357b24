package fm.cleao.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import fm.cleao.R;

public class Constants {

    /** Analytics event logged when the audio upsell dialog opens. */
    public static final String AUDIO_POPUP = "Audio Player Popup";

    /** Size in pixels of the album art drawn when a track has none. */
    private static final int ALBUM_ART_SIZE = 256;

    private Constants() {
    }

    /**
     * The music icon drawn on a square bitmap, for the player notification of a track without
     * art.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_music);
        // ARGB_8888 keeps the icon's transparent parts transparent. The icon is stretched to fill
        // the whole 256 by 256 square.
        Bitmap bitmap = Bitmap.createBitmap(ALBUM_ART_SIZE, ALBUM_ART_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, ALBUM_ART_SIZE, ALBUM_ART_SIZE);
        drawable.draw(canvas);
        return bitmap;
    }
}
