// Stand-in for the ad network's banner loader; the network itself is not rebuilt here.
package com.Prisanex.Bullsavia;

import android.app.Activity;
import android.widget.LinearLayout;

import com.Prisanex.Bullsavia.ads.AdPlacement;

/**
 * Loads no ad: the banner container stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdPlacement placement) {
    }

    public static void preloadNext() {
    }
}
