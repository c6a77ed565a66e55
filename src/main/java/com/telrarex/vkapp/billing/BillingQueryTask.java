package com.telrarex.vkapp.billing;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.telrarex.vkapp.PaymentActivity;

/**
 * Calls the billing service off the main thread for subscriptions: "GET_SKU" asks for the sku
 * details of a bundle, "BUY_SKU" for a buy intent of one sku and payload. The result goes to the
 * payment screen.
 */
public class BillingQueryTask extends AsyncTask<Bundle, Void, Bundle> {

    private static final int API_VERSION = 3;
    /** The result code of a call that failed on this side: the service's "error". */
    private static final int RESULT_ERROR = 6;

    private final PaymentActivity activity;
    private final IInAppBillingService service;
    private final String packageName;
    private final String action;
    private final String sku;
    private final String payload;
    private ProgressDialog progressDialog;

    public BillingQueryTask(PaymentActivity activity, IInAppBillingService service, String packageName, String action) {
        this(activity, service, packageName, action, null, null);
    }

    public BillingQueryTask(PaymentActivity activity, IInAppBillingService service, String packageName, String action,
                            String sku, String payload) {
        this.activity = activity;
        this.service = service;
        this.packageName = packageName;
        this.action = action;
        this.sku = sku;
        this.payload = payload;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    protected Bundle doInBackground(Bundle... skus) {
        try {
            Bundle result = "GET_SKU".equals(action)
                    ? service.getSkuDetails(API_VERSION, packageName, "subs", skus[0])
                    : service.getBuyIntent(API_VERSION, packageName, sku, "subs", payload);
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            // Not bound, or the service failed: answered as an error below.
        }
        Bundle error = new Bundle();
        error.putInt("RESPONSE_CODE", RESULT_ERROR);
        return error;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if ("GET_SKU".equals(action)) {
            activity.applySkuDetails(result);
        } else {
            activity.startPurchaseFlow(result);
        }
    }
}
