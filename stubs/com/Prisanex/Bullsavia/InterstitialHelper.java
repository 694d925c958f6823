// Stand-in for the ad network's interstitial; the network itself is not rebuilt here.
package com.Prisanex.Bullsavia;

import android.app.Activity;

/**
 * An interstitial that never has an ad, so each pending action runs at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAdReady() {
        return false;
    }

    @Override
    protected int getAdState() {
        return AdState.IDLE;
    }

    @Override
    protected boolean isAdLoading() {
        return false;
    }

    @Override
    protected boolean tryShowAd() {
        return false;
    }

    @Override
    protected void loadAd() {
    }
}
