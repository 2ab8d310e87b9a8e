package android.app.wallpaper;

/**
 * Host fill-in: Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its
 * signatures, which SDK 35's android-all lacks, so WallpaperManager could not load at all.
 * Nothing uses it on SDK 35.
 */
public final class WallpaperDescription {
}
