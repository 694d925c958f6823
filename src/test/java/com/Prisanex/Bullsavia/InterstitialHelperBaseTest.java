/*
 * Drives InterstitialHelperBase through a subclass whose ad state and readiness the test sets by
 * hand, then counts how often the action passed to showAdThen runs. The first two tests trace when
 * the action runs at once, when it is held, and which later callback releases it, never more than
 * once per call. The third sends Paused broadcasts to the static audio receiver and checks the
 * static awaitingAudio and currentAudio fields. It sets those fields itself because they outlive
 * each test.
 */
package com.Prisanex.Bullsavia;

import static com.Prisanex.Bullsavia.Galleries.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * When an action waiting on an interstitial ad runs, and which paused audio item is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * An interstitial whose state and showing the test sets.
     */
    static final class Interstitial extends InterstitialHelperBase {
        /**
         * state answers getAdState. shows answers showAd, isAdReady and tryShowAd alike, so one
         * flag means the ad can show and does.
         */
        int state = AdState.IDLE;
        boolean shows;

        @Override protected boolean showAd(Activity activity) { return shows; }
        @Override protected boolean isAdReady() { return shows; }
        @Override protected int getAdState() { return state; }
        @Override protected boolean isAdLoading() { return false; }
        @Override protected boolean tryShowAd() { return shows; }
        @Override protected void loadAd() { }
    }

    private int runs;
    /**
     * A shared counter; each test's checks are running totals across all the helpers it builds.
     */
    private final Runnable action = () -> runs++;

    @Test
    public void theActionRunsAtOnceWhenNoAdHoldsItAndOnlyOnce() {
        Interstitial idle = new Interstitial();
        // IDLE with no ad to show runs the action at once. The later close callback does not run
        // it again, so runs is 1.
        idle.showAdThen(action);
        idle.state = AdState.CLOSED;
        idle.onAdClosed();
        assertEquals(1, runs);

        Interstitial showing = new Interstitial();
        showing.state = AdState.SHOWING;
        showing.shows = true;
        // An ad already in SHOWING state does not hold the action, so it runs at once, making 2.
        showing.showAdThen(action);
        assertEquals(2, runs);

        Interstitial notShown = new Interstitial();
        notShown.state = AdState.CLOSED;
        // CLOSED with nothing to show runs at once, making 3.
        notShown.showAdThen(action);
        assertEquals(3, runs);
    }

    @Test
    public void anActionHeldByAnAdRunsWhenItClosesOrFails() {
        Interstitial ad = new Interstitial();
        ad.state = AdState.CLOSED;
        ad.shows = true;
        // CLOSED with an ad that shows holds the action.
        ad.showAdThen(action);
        // A failure callback while the state is still CLOSED does not release it. The first close
        // does, and the second close finds nothing left, so runs stays 1.
        ad.onAdFailed();
        assertEquals(0, runs);
        ad.onAdClosed();
        ad.onAdClosed();
        assertEquals(1, runs);

        ad.state = AdState.FAILED;
        // With state FAILED and an ad that shows, the action is held until onAdFailed releases it
        // (2). The next held action is released by onAdClosed (3).
        ad.showAdThen(action);
        assertEquals(1, runs);
        ad.onAdFailed();
        assertEquals(2, runs);
        ad.showAdThen(action);
        ad.onAdClosed();
        assertEquals(3, runs);

        Interstitial idle = new Interstitial();
        idle.shows = true;
        // IDLE with an ad that shows also holds the action, until the state is CLOSED and the
        // close callback arrives, giving 4.
        idle.showAdThen(action);
        assertEquals(3, runs);
        idle.state = AdState.CLOSED;
        idle.onAdClosed();
        assertEquals(4, runs);
    }

    /**
     * The receiver's action and extra keys are hidden as empty strings, so one broadcast cannot
     * carry both a state and an item: the item read back from a pause is null here, and the test
     * puts the kept item in place itself.
     */
    @Test
    public void onlyTheFirstPauseWhileOneIsAwaitedIsKept() {
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        // One Paused broadcast, reused for all three deliveries.
        Intent paused = new Intent("").putExtra("", AudioPlayer.PlaybackState.Paused.name());
        AudioItem kept = new AudioItem();

        // Both static fields are set explicitly first. With no pause awaited, the kept item stays
        // in place.
        InterstitialHelperBase.awaitingAudio = false;
        InterstitialHelperBase.currentAudio = kept;
        receiver.onReceive(app(), paused);
        assertSame(kept, InterstitialHelperBase.currentAudio);

        InterstitialHelperBase.awaitingAudio = true;
        receiver.onReceive(app(), paused);
        // While a pause is awaited, the first one replaces currentAudio with what the broadcast
        // carries and clears awaitingAudio.
        assertNotSame(kept, InterstitialHelperBase.currentAudio);
        assertFalse(InterstitialHelperBase.awaitingAudio);
        // After the item is put back, a further pause, with awaitingAudio now false, leaves it in
        // place.
        InterstitialHelperBase.currentAudio = kept;
        receiver.onReceive(app(), paused);
        assertSame(kept, InterstitialHelperBase.currentAudio);
    }
}
