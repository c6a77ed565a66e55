package com.telrarex.vkapp.model;

/**
 * A feed row showing an ad: a native ad, or a banner when native ads are off.
 */
public class ListAd extends ListItem {

    private final boolean nativeAd;

    public ListAd(boolean nativeAd) {
        this.nativeAd = nativeAd;
    }

    public boolean isNativeAd() {
        return nativeAd;
    }
}
