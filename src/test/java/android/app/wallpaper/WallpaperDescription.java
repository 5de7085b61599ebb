package android.app.wallpaper;

/**
 * Test host only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 (SDK 36)
 * class in its method signatures, and the SDK 35 android-all lacks it, so WallpaperManager could
 * not even load under Robolectric. The empty class lets the shadow load; nothing uses it.
 */
public final class WallpaperDescription {
}
