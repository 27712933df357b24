package android.app.wallpaper;

/**
 * Test-only stand-in for the API 36 class that Robolectric's ShadowWallpaperManager names in its
 * methods: the served android-all for SDK 35 lacks it, and without it WallpaperManager can't load
 * under Robolectric. Nothing in the app uses it.
 */
public final class WallpaperDescription {
}
