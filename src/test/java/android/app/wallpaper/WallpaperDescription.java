// Stand-in for an Android 16 class: Robolectric 4.18.1's WallpaperManager shadow names it, and the
// Android 15 (SDK 35) runtime the tests run on lacks it. Test class path only; not app code.
package android.app.wallpaper;

/**
 * Left empty, because the tests only need the class to resolve when the shadow loads.
 */
public final class WallpaperDescription {
}
