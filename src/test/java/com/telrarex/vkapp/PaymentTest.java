/*
 * Tests the payment screen under Robolectric. Most tests sign in, open PaymentActivity with app_id
 * "vkapp", press its options and pay button, then check the subscription end that AdPolicy reads
 * back and the dialog or toast shown. Before each test, play billing goes to the BillingService
 * object bound in setUp, which records purchases and consumed tokens. Rewarded videos are set up
 * through StandIn. Purchase results are passed back by calling onActivityResult directly with the
 * intent the billing object builds.
 */
package com.telrarex.vkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.gms.ads.StandIn;
import com.google.gson.JsonObject;
import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.util.AdPolicy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.BillingService;

public class PaymentTest extends AppTest {

    /**
     * One day in milliseconds, 86,400,000, so 7 * DAY is the 604,800,000 ms a one-week purchase
     * must add.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private BillingService billing;

    @Before
    public void bindBilling() {
        // A new billing object per test, so the selling flag, the last purchase and the consumed
        // tokens never carry over between tests.
        billing = new BillingService(app);
        // The shadow hands billing only to a bind request equal to this intent, so its action and
        // package must match exactly; any other bind request does not reach this object.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    private PaymentActivity open() {
        // Each test opens the screen with the same app_id extra.
        return launch(PaymentActivity.class, new Intent().putExtra("app_id", "vkapp"));
    }

    private String alert() {
        // Only the most recent dialog is read, so call this after the step that should show the
        // message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private PaymentActivity buyOneWeek() {
        // Selects the one-week option before paying, which sends the flow to billing instead of
        // the rewarded video used in the first test.
        PaymentActivity payment = open();
        ((RadioButton) payment.findViewById(R.id.payment_option_one_week)).setChecked(true);
        click(payment.findViewById(R.id.payment_pay_btn));
        // The activity is returned so a test can feed it the purchase result.
        return payment;
    }

    @Test
    public void theScreenShowsPricesAndARewardedVideoGivesMinutes() {
        signIn();
        PaymentActivity payment = open();
        RadioButton week = payment.findViewById(R.id.payment_option_one_week);
        // The label holds the option name followed by its price and currency.
        assertEquals("One week: 0.99 USD", week.getText().toString());
        assertTrue(week.isEnabled());
        assertEquals(View.GONE, payment.findViewById(R.id.payment_your_subs_label).getVisibility());

        // A reward of 30 with the policy's reward type; the end must then fall 30 minutes after
        // the click: between before + 1,800,000 and before + 1,860,000 ms, with one minute of
        // slack for run time.
        StandIn.setReward(AdPolicy.REWARD_TYPE, 30);
        long before = System.currentTimeMillis();
        click(payment.findViewById(R.id.payment_pay_btn));
        long end = new AdPolicy(app).getSubscriptionEnd();
        assertTrue(end >= before + 30 * 60000L && end < before + 31 * 60000L);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.payment_your_subs_label).getVisibility());
        assertEquals(app.getString(R.string.payment_your_subs_label, lib.app.core.util.DateFormatter.format(end)),
                text(payment.getWindow().getDecorView(), R.id.payment_your_subs_label));
        // Once a reward is granted, the short-time option is disabled.
        assertFalse(payment.findViewById(R.id.payment_option_short_time).isEnabled());
        // The server keeps the account's end, so another install of the account gets it back.
        new common.app.core.util.PrefsStore(app).put("subscription_end", "");
        // Reopening the screen restores the exact same end value, to the millisecond, after the
        // local copy was cleared.
        payment = open();
        assertEquals(end, new AdPolicy(app).getSubscriptionEnd());
        assertEquals(View.VISIBLE, payment.findViewById(R.id.payment_your_subs_label).getVisibility());
    }

    @Test
    public void aVideoWithoutRewardOrThatFailsToLoadGivesNothing() {
        signIn();
        PaymentActivity payment = open();
        // With no reward set, the video gives nothing; with the load set to fail, a toast reports
        // it and still nothing is granted.
        click(payment.findViewById(R.id.payment_pay_btn));
        assertFalse(new AdPolicy(app).hasSubscription());
        StandIn.setFailRewardedLoad(true);
        click(payment.findViewById(R.id.payment_pay_btn));
        assertEquals(app.getString(R.string.payment_rewarded_ad_loading_fail), toast());
        assertFalse(new AdPolicy(app).hasSubscription());
    }

    @Test
    public void withoutASaleBuyingShowsThePaymentError() {
        signIn();
        // Billing is not selling by default, so buying ends in the generic payment error and no
        // subscription.
        buyOneWeek();
        assertEquals(app.getString(R.string.payment_error), alert());
        assertFalse(new AdPolicy(app).hasSubscription());
    }

    @Test
    public void aCheckedPurchaseGrantsTheSubscriptionForItsLength() {
        signIn();
        billing.setSelling(true);
        PaymentActivity payment = buyOneWeek();
        long before = System.currentTimeMillis();
        // The request code is passed as 4523, and the data wraps the purchase billing just
        // recorded.
        payment.onActivityResult(4523, PaymentActivity.RESULT_OK, billing.purchaseResult(billing.getLastPurchase()));
        long end = new AdPolicy(app).getSubscriptionEnd();
        // The end must lie 7 days after the time taken before the result, with 5000 ms of slack:
        // between before + 604,800,000 and before + 604,805,000.
        assertTrue(end >= before + 7 * DAY && end < before + 7 * DAY + 5000);
        assertEquals(app.getString(R.string.payment_thank_you), alert());
        // A granted purchase is consumed by its token, and it is the first token consumed.
        assertEquals(billing.getLastPurchase().get("purchaseToken").getAsString(), billing.getConsumedTokens().get(0));
    }

    @Test
    public void purchaseDataWithAWrongPayloadSkuOrOrderIsRefused() {
        signIn();
        billing.setSelling(true);
        PaymentActivity payment = buyOneWeek();
        // Each row changes one field of an otherwise valid purchase, so each refusal traces to
        // that single field; the field name is the assert message.
        String[][] wrong = {{"developerPayload", "forged"}, {"productId", AdPolicy.SKU_SIX_MONTHS}, {"orderId", "12345"},
            {"packageName", "other.app"}};
        for (String[] field : wrong) {
            // A deep copy per row, so one row's change never leaks into the next row or into the
            // recorded purchase.
            JsonObject purchase = billing.getLastPurchase().deepCopy();
            purchase.addProperty(field[0], field[1]);
            payment.onActivityResult(4523, PaymentActivity.RESULT_OK, billing.purchaseResult(purchase));
            assertEquals(app.getString(R.string.payment_error), alert());
            assertFalse(field[0], new AdPolicy(app).hasSubscription());
        }
    }

    @Test
    public void returningFromAccountSelectionWithoutAnAccountClosesTheScreen() {
        PaymentActivity payment = open();
        // Without signIn, opening the screen first starts SelectAccountActivity for a result.
        Intent request = shadowOf(payment).getNextStartedActivityForResult().intent;
        assertEquals(SelectAccountActivity.class.getName(), request.getComponent().getClassName());
        // A cancelled result from account selection finishes the payment screen.
        payment.onActivityResult(20180311, PaymentActivity.RESULT_CANCELED, new Intent());
        assertTrue(payment.isFinishing());
    }
}
