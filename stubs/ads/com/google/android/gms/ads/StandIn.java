/*
 * Stand-in for the Google Mobile Ads SDK, which is not served: only the members the app calls.
 * Ads load after a post to the main looper; what they hold is set by the run (StandIn).
 */
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardItem;

/**
 * What the ad network would serve, as a run sets it: no native ad and no reward until then.
 */
public final class StandIn {

    static UnifiedNativeAd nativeAd;
    static RewardItem reward;
    static boolean failRewardedLoad;
    static int interstitialsShown;

    private StandIn() {
    }

    public static void setNativeAd(String headline, String body, String callToAction, Drawable image, boolean video) {
        nativeAd = new UnifiedNativeAd(headline, body, callToAction, image, video);
    }

    public static void setReward(final String type, final int amount) {
        reward = new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    public static void setFailRewardedLoad(boolean fail) {
        failRewardedLoad = fail;
    }

    public static int getInterstitialsShown() {
        return interstitialsShown;
    }

    public static void reset() {
        nativeAd = null;
        reward = null;
        failRewardedLoad = false;
        interstitialsShown = 0;
    }

    /** Ad callbacks never run inside the call that caused them. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static RewardItem getReward() {
        return reward;
    }

    public static boolean isFailRewardedLoad() {
        return failRewardedLoad;
    }
}
