/*
 * Sends every screen change through one shared interstitial helper. The start of the next activity
 * is passed to showAdThen as a callback, so that call decides when the screen opens.
 */
package com.Prisanex.Bullsavia;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen, giving the interstitial ad its turn first.
 */
public final class ActivityLauncher {
    /**
     * A single static instance, so all launches share its ad state.
     */
    private static final InterstitialHelperBase interstitial = new InterstitialHelper();

    private ActivityLauncher() {
    }

    public static void launch(final Activity activity, final Intent intent) {
        interstitial.showAdThen(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
