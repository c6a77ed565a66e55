/*
 * Sells ad-free subscriptions in two ways: by watching a rewarded AdMob video, or by buying one of
 * four Google Play in-app SKUs through the bound IInAppBillingService. On create it resolves the
 * profile, shows the current subscription, binds the billing service and wires the pay button.
 * Once the service is bound, a BillingQueryTask asks for SKU prices, and applySkuDetails enables
 * the matching radio options. A purchase tap stores the SKU and payload in pendingSku and
 * pendingPayload, and startPurchaseFlow launches the Play buy intent. onActivityResult checks the
 * returned purchase against those pending values, grants it through recordSubscription and
 * consumes the token, while rewarded videos grant time from RewardAdListener.onRewarded.
 */
package com.telrarex.vkapp;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.telrarex.vkapp.activity.BaseProfileActivity;
import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.billing.BillingQueryTask;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.AdPolicy;
import com.telrarex.vkapp.util.ProfileStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订阅支付界面，提供激励视频和内购订阅选项。
 */
public class PaymentActivity extends BaseProfileActivity {




  /**
   * Tapping either the title text or the back image only finishes the activity.
   */
  private TextView titleText;
  private ImageView backImage;

  private TextView yourSubsLabel;
  private Button payButton;

  private RadioButton shortTimeRadio;
  private RadioButton oneWeekRadio;
  private RadioButton oneMonthRadio;
  private RadioButton threeMonthsRadio;
  private RadioButton sixMonthsRadio;

  /**
   * SKU and developer payload of the purchase in flight. onActivityResult grants a purchase only
   * when both equal the returned productId and developerPayload, and resetPendingPurchase gives
   * them placeholder values so neither is null when compared.
   */
  private String pendingSku;
  private String pendingPayload;

  /**
   * 从 Admob 获取的激励视频。
   */
  private RewardedVideoAd rewardedAd;
  /**
   * True from loadRewardedAd until the listener reports loaded or failed, so repeated pay taps
   * during a load do not start a second load.
   */
  private boolean rewardAdLoading;

  /**
   * 内购接口，提供内购功能。
   */
  private IInAppBillingService billingService;

  /**
   * 应用的 ID。
   */
  private String appId;

  /**
   * 登录用户信息的存储。
   */
  private ProfileStore profileStore;

  /**
   * 订阅信息的存储。
   */
  private AdPolicy subscriptionStore;

  /**
   * 创建那个连接到 Google 内购的服务可以用的连接对象。
   */
  private ServiceConnection billingConnection = new ServiceConnection() {

    /**
     * 获得了支持内购服务的接口，就使用这个接口查询有价格的子标。
     * @param name 服务的名字。
     * @param service 服务本身。
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Kept in a field because startPurchaseFlow, onActivityResult and onDestroy use it later; it
      // stays null until this callback runs.
      billingService = IInAppBillingService.Stub.asInterface(service);

      // The GET_SKU query runs on the ITEM_ID_LIST bundle from buildSkuBundle; the progress dialog
      // is shown first and then handed to the task.
      BillingQueryTask task = new BillingQueryTask( PaymentActivity.this, billingService, getPackageName(), "GET_SKU");
      ProgressDialog dialog = new ProgressDialog(PaymentActivity.this);
      dialog.setTitle(R.string.payment_load_available_subs);
      dialog.show();
      task.setProgressDialog(dialog);
      task.execute(buildSkuBundle());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Null here also makes onDestroy skip unbindService.
      billingService = null;
    }
  };


  /**
   * Stores the subscription, then refreshes the profile and re-runs updateSubscriptionStatus so
   * the label and options show the new end date at once.
   */
  private void recordSubscription(int type, int duration, String orderId, String sku)
  {
    subscriptionStore.addSubscription(type, duration, orderId, sku);
    refreshProfile(appId, profileStore.getProfile());
    updateSubscriptionStatus();
  }


  /**
   * 成功购买时，增加对应的订阅类型和有效时间。
   * @param sku 订阅类别。
   * @param orderId 订单 ID。
   */
  private void grantSubscriptionSku(String sku, String orderId)
  {
    // Maps each paid SKU to a type and duration for addSubscription: the week SKU passes 6 and 7,
    // and the month SKUs pass 2 with 1, 3 or 6. An unknown SKU grants nothing.
    if (AdPolicy.SKU_ONE_WEEK.equals(sku)) {
      recordSubscription(6, 7, orderId, sku);
    } else if (AdPolicy.SKU_ONE_MONTH.equals(sku)) {
      recordSubscription(2, 1, orderId, sku);
    } else if (AdPolicy.SKU_THREE_MONTHS.equals(sku)) {
      recordSubscription(2, 3, orderId, sku);
    } else if (AdPolicy.SKU_SIX_MONTHS.equals(sku)) {
      recordSubscription(2, 6, orderId, sku);
    }
  }


  /**
   * 为默认的按钮设置处理的监听器。
   */
  private void setupClickListeners()
  {
    titleText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PaymentActivity.this.finish();
      }
    });

    backImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PaymentActivity.this.finish();
      }
    });

    payButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The rewarded option is checked first and returns early, so a paid option is considered
        // only when the short-time radio is disabled or unchecked.
        String sku = null;
        if (shortTimeRadio.isEnabled() && shortTimeRadio.isChecked()) {

          // If no ad is ready, the tap starts a load unless one is already running;
          // onRewardedVideoAdLoaded then shows the ad without a second tap.
          if (rewardedAd.isLoaded()) {
            rewardedAd.show();
          } else {
            showNotice(getString(R.string.payment_rewarded_ad_loading));
            if (!rewardAdLoading)
            {
              loadRewardedAd();
            }

          }

          return;
        }

        // Each option counts only when enabled, so a checked option whose price has not arrived
        // from applySkuDetails leaves sku null and the tap does nothing.
        if (oneWeekRadio.isEnabled() && oneWeekRadio.isChecked()) {
          sku = AdPolicy.SKU_ONE_WEEK;
        } else if (oneMonthRadio.isEnabled() && oneMonthRadio.isChecked()) {
          sku = AdPolicy.SKU_ONE_MONTH;
        } else if (threeMonthsRadio.isEnabled() && threeMonthsRadio.isChecked()) {
          sku = AdPolicy.SKU_THREE_MONTHS;
        } else if (sixMonthsRadio.isEnabled() && sixMonthsRadio.isChecked()) {
          sku = AdPolicy.SKU_SIX_MONTHS;
        }

        if (sku != null) {
          // The payload is created on each tap and kept with the SKU in the pending fields, so
          // onActivityResult can match the returned purchase to this request.
          String payload = AdPolicy.createPayload(getPackageName(), sku);
          BillingQueryTask task =
              new BillingQueryTask(PaymentActivity.this, billingService, getPackageName(), "BUY_SKU", sku, payload);

          pendingSku = sku;
          pendingPayload = payload;

          ProgressDialog dialog = new ProgressDialog(PaymentActivity.this);
          dialog.setTitle(R.string.payment_buy_subscription);
          dialog.show();

          task.setProgressDialog(dialog);
          task.execute();
        }
      }
    });
  }


  /**
   * 构建一个查询内购子类列表的 Bundle。
   * @return Bundle 对象。
   */
  private Bundle buildSkuBundle()
  {
    // Lists the same four SKUs that grantSubscriptionSku and applySkuDetails recognise, under the
    // ITEM_ID_LIST key used by the SKU details query.
    ArrayList<String> skuList = new ArrayList<>();
    skuList.add(AdPolicy.SKU_ONE_WEEK);
    skuList.add(AdPolicy.SKU_ONE_MONTH);
    skuList.add(AdPolicy.SKU_THREE_MONTHS);
    skuList.add(AdPolicy.SKU_SIX_MONTHS);
    Bundle querySkus = new Bundle();
    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
    return querySkus;
  }


  /**
   * 恢复没有确定成功的购买动作状态。
   */
  private void resetPendingPurchase()
  {
    // Placeholder strings are used instead of null so the equals checks in onActivityResult can
    // run; a returned purchase matches only if its productId and payload equal the values stored
    // by a later pay tap.
    pendingSku = "just_nothing";
    pendingPayload = "just_nothing";
  }


  private void bindBillingService()
  {
    // Binds explicitly to the Play Store package with BIND_AUTO_CREATE; billingService arrives
    // later, asynchronously, in onServiceConnected.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
  }


  /**
   * 检查是否有指定的账户，如果没有，则引导选择账户。
   */
  private void checkAccount()
  {
    Profile profile = profileStore.getProfile();
    // With no stored profile the user is sent to choose an account. The result comes back to
    // onActivityResult under request code 20180311, which either sets up the profile or closes
    // this screen.
    if (profile == null) {
      Intent activityIntent = new Intent(getApplicationContext(), SelectAccountActivity.class);
      startActivityForResult(activityIntent, 20180311);
    } else {
      setupProfile(appId, profile);
      refreshProfile(appId, profile);
    }
  }


  private void loadRewardedAd()
  {
    // The flag is set right after the load request; RewardAdListener clears it in
    // onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
    rewardedAd.loadAd(getString(R.string.admob_rewarded_key), new AdRequest.Builder().build());
    rewardAdLoading = true;
    MobileAds.initialize(this);
    MobileAds.setAppVolume(0.3f);
  }


  private void showPaymentError()
  {
    showAlert(getString(R.string.payment_error));
  }


  /**
   * 根据远程调用的结果，启动真正的购买流程。
   * @param result 查询 Google 支付，得到购买具体信息的操作结果。
   */
  public void startPurchaseFlow(Bundle result)
  {
    // A missing RESPONSE_CODE reads as -10 and falls to the error branch. Code 0 with a BUY_INTENT
    // starts the Play purchase UI, whose result returns to onActivityResult under request code
    // 4523.
    int responseCode = result.getInt("RESPONSE_CODE", -10);
    PendingIntent pendingIntent = result.getParcelable("BUY_INTENT");
    if (responseCode == 0 && pendingIntent != null) {
      try {
        startIntentSenderForResult(pendingIntent.getIntentSender(), 4523, new Intent(), 0, 0, 0);
      } catch (IntentSender.SendIntentException e) {
        showPaymentError();
        e.printStackTrace();
      }
    } else if (responseCode == 7) {
      // 已拥有该商品，先消耗掉
      try {
        // Consumes a token built as "inapp:" plus the package name plus ":" plus PURCHASE_SKU. A
        // RemoteException is only logged, and the user sees no alert in this case.
        billingService.consumePurchase(3, getPackageName(), "inapp:" + getPackageName() + ":" + AdPolicy.PURCHASE_SKU);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else {
      showPaymentError();
    }
  }


  /**
   * 根据订阅信息，调整支付选项和订阅状态。
   */
  @Override
  public void updateSubscriptionStatus()
  {
    // When the active subscription came from the rewarded video, the short-time option is disabled
    // and the one-month option is checked instead, so the pay button leads to a paid SKU.
    if (subscriptionStore.hasSubscription()) {
      if (AdPolicy.REWARDED_SKU.equals(subscriptionStore.getSubscriptionSku())) {
        shortTimeRadio.setEnabled(false);
        shortTimeRadio.setChecked(false);
        oneMonthRadio.setChecked(true);
      }

      yourSubsLabel.setVisibility(View.VISIBLE);
      // The label is shown only while a subscription exists, with its formatted end date filled
      // into the string resource.
      yourSubsLabel.setText(getString(R.string.payment_your_subs_label, lib.app.core.util.DateFormatter.format(subscriptionStore.getSubscriptionEnd())));
    } else {
      yourSubsLabel.setVisibility(View.GONE);
    }

  }


  public void applySkuDetails(Bundle result)
  {
    // Only a zero response code is handled; after a failed query every paid option keeps its text
    // and enabled state unchanged.
    if (result.getInt("RESPONSE_CODE") == 0)
    {
      ArrayList<String> skuDetailsList = result.getStringArrayList("DETAILS_LIST");
      if (skuDetailsList == null) return;
      // Each entry is a JSON string. A malformed entry is logged and skipped while the rest are
      // still applied, and SKUs outside the four known ones are ignored.
      for (String details: skuDetailsList) {
        try
        {
          JSONObject jsonObject = new JSONObject(details);
          String sku = jsonObject.getString("productId");
          String price = jsonObject.getString("price");

          if (AdPolicy.SKU_ONE_WEEK.equals(sku)) {
            oneWeekRadio.setText(getString(R.string.payment_sub_one_week_label, price));
            oneWeekRadio.setEnabled(true);
          } else if (AdPolicy.SKU_ONE_MONTH.equals(sku)) {
            oneMonthRadio.setText(getString(R.string.payment_sub_one_month_label, price));
            oneMonthRadio.setEnabled(true);
          } else if (AdPolicy.SKU_THREE_MONTHS.equals(sku)) {
            threeMonthsRadio.setText(getString(R.string.payment_sub_three_months_label, price));
            threeMonthsRadio.setEnabled(true);
          } else if (AdPolicy.SKU_SIX_MONTHS.equals(sku)) {
            sixMonthsRadio.setText(getString(R.string.payment_sub_six_months_label, price));
            sixMonthsRadio.setEnabled(true);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }
    }
  }


  /**
   * 获取选择账号的返回信息，或者 Google 支付的返回信息，按情况分类处理。
   * @param requestCode 请求码。
   * @param resultCode 返回码。
   * @param data 返回信息。
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case 4523:
        // A missing RESPONSE_CODE extra counts as 0, so in that case resultCode alone decides.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

        if (resultCode == RESULT_OK && responseCode == 0) {
          String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
          String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
          // Without purchase data or a signature the method returns silently, with no alert and no
          // consume.
          if (purchaseData == null || dataSignature == null) {
            return;
          }

          try
          {
            JSONObject jObject = new JSONObject(purchaseData);
            String orderId = jObject.getString("orderId");
            String sku = jObject.getString("productId");
            String packageName = jObject.getString("packageName");
            String payload = jObject.getString("developerPayload");
            String token = jObject.getString("purchaseToken");
            try
            {
              // The purchase is granted only if it belongs to this package, its orderId starts
              // with "GPA.", and its SKU and payload equal the pending values from the last pay
              // tap. Any other combination shows the payment error.
              if ((getPackageName().equals(packageName))
                  && (orderId.startsWith("GPA."))
                  && (pendingSku.equals(sku))
                  && (pendingPayload.equals(payload)))
              {
                grantSubscriptionSku(sku, orderId);
                // Resetting right after granting means a second result carrying the same SKU and
                // payload no longer matches.
                resetPendingPurchase();
                showAlert(getString(R.string.payment_thank_you));
              } else {
                showPaymentError();
              }
            }
            catch (Exception e) {
              showPaymentError();
              e.printStackTrace();
            } finally {
              // Runs whether the purchase was granted, rejected or threw, so every purchase whose
              // fields all parsed has its token consumed and the SKU can be bought again.
              try {
                billingService.consumePurchase(3,  getPackageName(), token);
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }
          }
          catch (JSONException e)
          {
            // A missing key in purchaseData lands here before the token is read, so nothing is
            // consumed.
            e.printStackTrace();
            showPaymentError();
          }
        } else {
          showPaymentError();
        }
        break;
      case 20180311:
        // The account picker must return RESULT_OK with accountSelected set to true; otherwise the
        // payment screen finishes.
        if (resultCode == RESULT_OK && data.getBooleanExtra("accountSelected", false)) {
          setupProfile(appId, profileStore.getProfile());
        } else {
          finish();
        }
        break;
    }
  }


  /**
   * 获取到激励视频回调的类。
   */
  private class RewardAdListener implements RewardedVideoAdListener
  {
    @Override
    public void onRewarded(RewardItem rewardItem)
    {
      // Grants only for the expected reward type and a positive amount. The amount becomes the
      // duration and type 12 is passed, with REWARDED_SKU used as both the order ID and the SKU,
      // which updateSubscriptionStatus later checks.
      if (AdPolicy.REWARD_TYPE.equals(rewardItem.getType()) && rewardItem.getAmount() > 0)
      {
        recordSubscription(12, rewardItem.getAmount(), AdPolicy.REWARDED_SKU, AdPolicy.REWARDED_SKU);
      }
    }

    @Override
    public void onRewardedVideoAdClosed()
    {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i)
    {
      // Clearing the flag lets the next pay tap retry the load.
      rewardAdLoading = false;
      showNotice(getString(R.string.payment_rewarded_ad_loading_fail));
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {

    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
      rewardAdLoading = false;
      // Shows the ad as soon as it loads, completing a pay tap made while no ad was ready.
      rewardedAd.show();
    }

    @Override
    public void onRewardedVideoAdOpened()
    {

    }

    @Override
    public void onRewardedVideoCompleted()
    {

    }

    @Override
    public void onRewardedVideoStarted()
    {

    }
  }


  /**
   * Android Activity 生命周期控制方法。创建。
   * @param savedInstanceState 保存的状态。
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.payment);

    appId = getIntent().getStringExtra("app_id");
    profileStore = new ProfileStore(getApplicationContext());
    subscriptionStore = new AdPolicy(getApplicationContext());
    titleText = findViewById(R.id.payment_title);
    backImage = findViewById(R.id.navigation_back);

    yourSubsLabel = findViewById(R.id.payment_your_subs_label);
    shortTimeRadio = findViewById(R.id.payment_option_short_time);
    // The rewarded option starts enabled and checked; updateSubscriptionStatus may turn it off
    // right after checkAccount.
    shortTimeRadio.setEnabled(true);
    shortTimeRadio.setChecked(true);

    // The ad is obtained here but not loaded; the first load happens on a pay tap with the
    // short-time option selected.
    rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
    rewardedAd.setRewardedVideoAdListener(new RewardAdListener());

    oneWeekRadio = findViewById(R.id.payment_option_one_week);
    oneMonthRadio = findViewById(R.id.payment_option_one_month);
    threeMonthsRadio = findViewById(R.id.payment_option_three_months);
    sixMonthsRadio = findViewById(R.id.payment_option_six_months);

    checkAccount();

    updateSubscriptionStatus();

    // payButton must be found before setupClickListeners, which attaches the listener to it.
    payButton = findViewById(R.id.payment_pay_btn);

    bindBillingService();
    setupClickListeners();
    // Runs last so that pendingSku and pendingPayload are non-null before any purchase result
    // arrives.
    resetPendingPurchase();

  }


  /**
   * Android Activity 生命周期控制方法。销毁。
   */
  @Override
  public void onDestroy()
  {
    rewardedAd.destroy(this);
    super.onDestroy();
    // Unbinds only while billingService is set, which is between onServiceConnected and
    // onServiceDisconnected.
    if (billingService != null) {
      unbindService(billingConnection);
    }
  }


  /**
   * Android Activity 生命周期控制方法。暂停。
   */
  @Override
  public void onPause() {
    // Forwards the activity pause to the rewarded video instance, as onResume does for resume.
    rewardedAd.pause(this);
    super.onPause();
  }


  /**
   * Android Activity 生命周期控制方法。继续。
   */
  @Override
  public void onResume() {
    rewardedAd.resume(this);
    super.onResume();
  }

}
