/*
 * Keeps one lazily created NativeAd slot for the whole process. setNativeAd replaces any earlier
 * ad, and FacebookAdActivity reads the slot without clearing it.
 */
package com.fenlerel.monetization;

import com.facebook.ads.NativeAd;

// Holds the last loaded native ad until FacebookAdActivity shows it.
public class AdCache {
    private static AdCache instance;

    private NativeAd nativeAd;

    /**
     * The method is synchronized so two threads cannot each create an instance and lose an ad
     * stored in the other one.
     */
    public static synchronized AdCache getInstance() {
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
