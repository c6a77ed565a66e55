/*
 * Tests AdPolicy's subscription rules and RequestLimiter's spacing of requests. Subscription ends
 * and the last request time live in the preferences under "subscription_end" and
 * "last_request_time", which the tests also write directly to set up past states.
 */
package com.telrarex.vkapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import common.app.core.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AdPolicyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void subscriptionsAddUpFromTheLaterOfNowAndTheCurrentEnd() {
        AdPolicy policy = new AdPolicy(context);
        assertFalse(policy.isAdFree());
        long before = System.currentTimeMillis();
        // With no current end, one week counts from now, so the end lands 604,800,000 ms after
        // before, within 5000 ms.
        policy.addSubscription(Calendar.DAY_OF_YEAR, 7, "GPA.1", AdPolicy.SKU_ONE_WEEK);
        long week = policy.getSubscriptionEnd() - before;
        assertTrue(week >= 7 * 86400000L && week < 7 * 86400000L + 5000);
        // The 30 minutes extend the existing end rather than now: total = 604,800,000 + 1,800,000
        // = 606,600,000 ms. The stored sku becomes the one last added.
        policy.addSubscription(Calendar.MINUTE, 30, AdPolicy.REWARDED_SKU, AdPolicy.REWARDED_SKU);
        long total = policy.getSubscriptionEnd() - before;
        assertTrue(total >= 7 * 86400000L + 30 * 60000L && total < 7 * 86400000L + 30 * 60000L + 5000);
        assertEquals(AdPolicy.REWARDED_SKU, policy.getSubscriptionSku());
        assertTrue(policy.isAdFree());

        // An earlier end from the server is not kept.
        policy.applyServerEnd(before);
        assertEquals(before + total, policy.getSubscriptionEnd(), 5000);
    }

    @Test
    public void anEndedSubscriptionIsNoLongerAdFreeButReviewModeIs() {
        // An end one second in the past.
        new PrefsStore(context).put("subscription_end", String.valueOf(System.currentTimeMillis() - 1000));
        AdPolicy policy = new AdPolicy(context);
        assertFalse(policy.hasSubscription());
        assertFalse(policy.isAdFree());
        // Review mode makes the app ad-free even without a running subscription.
        policy.enableReviewMode();
        assertTrue(policy.isAdFree());
    }

    @Test
    public void requestsAreLimitedToOneAnInterval() {
        RequestLimiter limiter = new RequestLimiter(context);
        assertTrue(limiter.isRequestAllowed());
        // An immediate second request is refused.
        assertFalse(limiter.isRequestAllowed());
        // A last request exactly one interval ago is allowed again, so the boundary counts as
        // elapsed.
        new PrefsStore(context).put("last_request_time",
                String.valueOf(System.currentTimeMillis() - RequestLimiter.REQUEST_INTERVAL_MS));
        assertTrue(limiter.isRequestAllowed());
    }
}
