/*
 * Reads device policy through WallpaperManager using the application instance, so it relies on
 * AndromoApplication.onCreate having run. The Application is created before any activity, so
 * activity field initializers can call it.
 */
package com.Prisanex.Bullsavia;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * Features that depend on what the device allows.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /**
     * True where this device does not support setting a wallpaper, or does not allow it to this
     * user. Devices before API 24 cannot say so, and count as allowing it.
     */
    public static boolean isWallpaperDisabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getApp());
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }
}
