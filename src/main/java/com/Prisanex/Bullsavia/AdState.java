/*
 * Integer constants for the four states of an interstitial ad; callers compare them with ==.
 */
package com.Prisanex.Bullsavia;

/**
 * States of an interstitial ad, as InterstitialHelperBase.getAdState() reports them.
 */
public final class AdState {
    public static final int IDLE = 0;
    public static final int SHOWING = 1;
    public static final int CLOSED = 2;
    public static final int FAILED = 3;

    private AdState() {
    }
}
