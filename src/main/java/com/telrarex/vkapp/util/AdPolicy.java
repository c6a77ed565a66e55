package com.telrarex.vkapp.util;

import android.content.Context;

import common.app.core.util.PrefsStore;

import java.util.Calendar;
import java.util.UUID;

/**
 * The ad-free subscription and review mode: no ads while a subscription runs or the server has
 * put the app in review.
 */
public class AdPolicy {

    public static final String SKU_ONE_WEEK = "subscription_one_week";
    public static final String SKU_ONE_MONTH = "subscription_one_month";
    public static final String SKU_THREE_MONTHS = "subscription_three_months";
    public static final String SKU_SIX_MONTHS = "subscription_six_months";
    /** The in-app product consumed when the store says it is already owned. */
    public static final String PURCHASE_SKU = "ad_free";
    /** Sku and order id recorded for minutes earned by a rewarded video. */
    public static final String REWARDED_SKU = "rewarded_video";
    /** The reward type of the rewarded video; its amount is minutes. */
    public static final String REWARD_TYPE = "minutes";

    private final PrefsStore prefs;

    public AdPolicy(Context context) {
        prefs = new PrefsStore(context);
    }

    /**
     * type is a Calendar field (DAY_OF_YEAR, MONTH, MINUTE) and duration its amount; the
     * subscription ends that long after the later of now and the current end.
     */
    public void addSubscription(int type, int duration, String orderId, String sku) {
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(Math.max(System.currentTimeMillis(), getSubscriptionEnd()));
        end.add(type, duration);
        prefs.put("subscription_end", String.valueOf(end.getTimeInMillis()));
        prefs.put("subscription_order_id", orderId);
        prefs.put("subscription_sku", sku);
    }

    /**
     * Keeps an end the server sent only when it is later than the local one.
     */
    public void applyServerEnd(long serverEnd) {
        if (serverEnd > getSubscriptionEnd()) {
            prefs.put("subscription_end", String.valueOf(serverEnd));
        }
    }

    /**
     * Epoch milliseconds, 0 when there never was a subscription.
     */
    public long getSubscriptionEnd() {
        String end = prefs.get("subscription_end");
        return end.isEmpty() ? 0 : Long.parseLong(end);
    }

    public String getSubscriptionSku() {
        return prefs.get("subscription_sku");
    }

    public boolean hasSubscription() {
        return getSubscriptionEnd() > System.currentTimeMillis();
    }

    public void enableReviewMode() {
        prefs.put("review_mode", "1");
    }

    public boolean isAdFree() {
        return hasSubscription() || "1".equals(prefs.get("review_mode"));
    }

    /**
     * A payload unique to one purchase, checked against the store's reply.
     */
    public static String createPayload(String packageName, String sku) {
        return packageName + ":" + sku + ":" + UUID.randomUUID();
    }
}
