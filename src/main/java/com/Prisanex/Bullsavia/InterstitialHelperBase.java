package com.Prisanex.Bullsavia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base class for interstitial advertising helpers.
 */
public abstract class InterstitialHelperBase
{
    boolean adsEnabled = true;

    static boolean awaitingAudio;
    static Context appContext;
    static android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Receiver that records the paused audio item while one is awaited.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent && "".equals(intent.getAction())) {
                String audioState = intent.getStringExtra("");
                AudioPlayer.PlaybackState state = AudioPlayer.PlaybackState.valueOf(audioState);
                switch (state) {
                    // Only a pause while awaitingAudio is set is recorded. The flag is then
                    // cleared, so later pauses keep the first item.
                    case Paused:
                        if (awaitingAudio) {
                            currentAudio = intent.getParcelableExtra("");
                            awaitingAudio = false;
                        }
                        break;
                }
            }
        }
    }
    static AudioServiceReceiver audioReceiver;
    static AudioItem currentAudio;

    /**
     * Holds at most one action, which runs once and is then cleared.
     */
    private Runnable pendingAction;
    /**
     * Clearing after the run makes repeated calls from the ad callbacks no-ops.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public String getDefaultPlacement() {
        return "developer_forgot_about_this_one";
    }

    protected abstract boolean showAd(Activity activity);

    public final boolean showAdThen(Runnable action) {
        // Replaces any earlier action that has not run yet.
        pendingAction = action;
        // When no ad is in progress, the next one is asked for; the action waits for the outcome
        // below, so it never runs before the ad.
        if (getAdState() == AdState.IDLE) {
            AdLoader.preloadNext();
        }
        // If shown but not yet SHOWING, the action waits for onAdClosed or onAdFailed. If not
        // shown at all, it runs at once.
        boolean showed = tryShowAd();
        if (showed) {
            // run the pending action right away only in this state; otherwise it waits for the ad callbacks
            if (getAdState() == AdState.SHOWING) {
                runPendingAction();
                AdLoader.preloadNext();
            }
        } else {
            runPendingAction();
            AdLoader.preloadNext();
        }
        return showed;
    }

    protected abstract boolean isAdReady();

    protected abstract int getAdState();

    protected abstract boolean isAdLoading();

    protected abstract boolean tryShowAd();

    protected abstract void loadAd();

    /**
     * Runs the waiting action only in CLOSED or FAILED state. A preload of the next ad is
     * requested either way.
     */
    protected final void onAdClosed() {
        if (getAdState() == AdState.CLOSED || getAdState() == AdState.FAILED) {
            runPendingAction();
        }
        AdLoader.preloadNext();
    }
    /**
     * The action runs here only once the state is FAILED.
     */
    protected final void onAdFailed() {
        if (getAdState() == AdState.FAILED) {
            runPendingAction();
        }
        AdLoader.preloadNext();
    }
}
