/*
 * Stand-in for the Google Mobile Ads SDK, which is not served: only the members the app calls.
 * Ads load after a post to the main looper; what they hold is set by the run (StandIn).
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private final String headline;
    private final String body;
    private final String callToAction;
    private final Drawable image;
    private final boolean video;
    private boolean destroyed;

    public UnifiedNativeAd(String headline, String body, String callToAction, Drawable image, boolean video) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.image = image;
        this.video = video;
    }

    public UnifiedNativeAd copy() {
        return new UnifiedNativeAd(headline, body, callToAction, image, video);
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public List<NativeAd.Image> getImages() {
        List<NativeAd.Image> images = new ArrayList<>();
        if (image != null) {
            images.add(new NativeAd.Image() {
                @Override
                public Drawable getDrawable() {
                    return image;
                }
            });
        }
        return images;
    }

    public VideoController getVideoController() {
        return new VideoController(video);
    }

    public String getMediationAdapterClassName() {
        return null;
    }

    /** A run reads it: a destroyed ad can no longer be shown. */
    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
