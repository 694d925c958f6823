// Stand-in for the ad network's placements; the network itself is not rebuilt here.
package com.Prisanex.Bullsavia.ads;

/**
 * Where on a screen an ad goes.
 */
public enum AdPlacement {
    CONTENT
}
