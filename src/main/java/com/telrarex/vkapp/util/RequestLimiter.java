package com.telrarex.vkapp.util;

import android.content.Context;

import common.app.core.util.PrefsStore;

/**
 * One rate limit for manual and automatic server requests, the auto-update setting and the daily
 * database clean-up.
 */
public class RequestLimiter {

    static final long REQUEST_INTERVAL_MS = 30 * 1000L;
    static final long SYNC_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    private final PrefsStore prefs;

    public RequestLimiter(Context context) {
        prefs = new PrefsStore(context);
    }

    /**
     * True, and the time recorded, when the last allowed request is at least the interval ago.
     */
    public boolean isRequestAllowed() {
        return passed("last_request_time", REQUEST_INTERVAL_MS);
    }

    public boolean shouldSync() {
        return passed("last_sync_time", SYNC_INTERVAL_MS);
    }

    public boolean isAutoUpdateEnabled() {
        return !"0".equals(prefs.get("auto_update"));
    }

    public void setAutoUpdateEnabled(boolean enabled) {
        prefs.put("auto_update", enabled ? "1" : "0");
    }

    private boolean passed(String key, long interval) {
        long now = System.currentTimeMillis();
        String last = prefs.get(key);
        if (!last.isEmpty() && now < Long.parseLong(last) + interval) {
            return false;
        }
        prefs.put(key, String.valueOf(now));
        return true;
    }
}
