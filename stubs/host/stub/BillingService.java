/*
 * Stand-in for the Play Store's in-app billing service, which can't be had here. It answers sku
 * details from the prices it holds and answers unpaid: a buy-intent request is refused unless a
 * test's own call has set it to sell. It never grants anything; the app checks the purchase.
 */
package stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    private final List<String> consumedTokens = new ArrayList<>();
    private boolean selling;
    private JsonObject lastPurchase;

    public BillingService(Context context) {
        this.context = context;
        prices.put("subscription_one_week", "0.99 USD");
        prices.put("subscription_one_month", "2.99 USD");
        prices.put("subscription_three_months", "7.99 USD");
        prices.put("subscription_six_months", "14.99 USD");
    }

    /** A test's own call: from now on, buy intents are given. */
    public void setSelling(boolean selling) {
        this.selling = selling;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                JsonObject item = new JsonObject();
                item.addProperty("productId", sku);
                item.addProperty("type", type);
                item.addProperty("price", prices.get(sku));
                details.add(item.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!selling) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        if (!prices.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        lastPurchase = new JsonObject();
        lastPurchase.addProperty("orderId", "GPA." + UUID.randomUUID());
        lastPurchase.addProperty("packageName", packageName);
        lastPurchase.addProperty("productId", sku);
        lastPurchase.addProperty("purchaseTime", System.currentTimeMillis());
        lastPurchase.addProperty("developerPayload", developerPayload);
        lastPurchase.addProperty("purchaseToken", UUID.randomUUID().toString());
        Intent buy = new Intent("com.android.vending.billing.PURCHASE");
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * What the store hands back for the last buy intent once the user has paid (request 4523);
     * a test may change a field of the purchase data before delivering it.
     */
    public JsonObject getLastPurchase() {
        return lastPurchase;
    }

    public Intent purchaseResult(JsonObject purchase) {
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", "signature");
        return data;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        consumedTokens.add(purchaseToken);
        return RESULT_OK;
    }

    public List<String> getConsumedTokens() {
        return consumedTokens;
    }
}
