/*
 * Stand-in for the Google Mobile Ads SDK, which is not served: only the members the app calls.
 * Ads load after a post to the main looper; what they hold is set by the run (StandIn).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner: shows a line of text once loaded.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                TextView banner = new TextView(getContext());
                banner.setText("Ad");
                addView(banner);
            }
        });
    }
}
