/*
 * Asks the PackageManager for the manifest entry named by the context's own class. Only a context
 * that is itself a declared activity gets a non-zero theme.
 */
package com.Prisanex.Bullsavia;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the resources a screen runs with.
 */
public final class ContentIdProvider {
    private ContentIdProvider() {
    }

    /**
     * The theme resource the activity runs with: its own, else the application's; 0 when the
     * activity is not in the manifest.
     */
    public static int getThemeId(Context context) {
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, context.getClass()), 0)
                    .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
