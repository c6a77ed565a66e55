package com.telrarex.vkapp.post;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telrarex.vkapp.R;

/**
 * Views of an ad row: a banner, or a native ad with an image or video.
 */
public class AdHolder {

    public static final int LAYOUT = R.layout.post_ad_item;

    View adLayout;
    View bannerLayout;
    AdView bannerView;
    UnifiedNativeAdView nativeAdView;
    TextView headline;
    TextView body;
    ImageView image;
    MediaView media;
    Button imageCallToAction;
    Button mediaCallToAction;
    UnifiedNativeAd nativeAd;
}
