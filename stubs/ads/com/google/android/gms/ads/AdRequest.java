/*
 * Stand-in for the Google Mobile Ads SDK, which is not served: only the members the app calls.
 * Ads load after a post to the main looper; what they hold is set by the run (StandIn).
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
