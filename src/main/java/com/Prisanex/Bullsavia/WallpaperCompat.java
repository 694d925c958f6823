/*
 * Tells which wallpaper route is available by asking the package manager whether any activity
 * resolves an intent. ATTACH_DATA for images means the chooser route, and SET_WALLPAPER means the
 * system picker; both checks share one private query.
 */
package com.Prisanex.Bullsavia;

import android.app.Activity;
import android.content.Intent;

/**
 * Which way of setting a wallpaper this device offers: an app that takes a photo through the
 * "set as" chooser, or the system wallpaper picker as the fallback.
 */
public final class WallpaperCompat {
    private WallpaperCompat() {
    }

    /**
     * True when an app takes ATTACH_DATA for images.
     */
    public static boolean prefersChooser() {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /**
     * True when the system wallpaper picker resolves.
     */
    public static boolean hasFallback() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    /**
     * Starts the picker without checking that it resolves; startActivity throws
     * ActivityNotFoundException when nothing does, so hasFallback belongs before this call.
     */
    public static void startFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    /**
     * Queries with flags 0, so any matching activity counts; an empty list means nothing can
     * handle the intent.
     */
    private static boolean resolves(Intent intent) {
        return !AndromoApplication.getApp().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
