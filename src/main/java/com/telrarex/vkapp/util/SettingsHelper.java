package com.telrarex.vkapp.util;

import android.content.Context;

import common.app.core.util.PrefsStore;

/**
 * App-wide settings that are not the user's: the kind of list ads.
 */
public class SettingsHelper {

    /**
     * True for native list ads (the default), false for banners.
     */
    public static boolean isNativeAdsEnabled(Context context) {
        return !"0".equals(new PrefsStore(context).get("native_ads"));
    }
}
