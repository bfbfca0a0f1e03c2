/*
 * Keeps the app's in-app purchase state in step with the billing library and tells the rest of the
 * app when it changes. getBillingManager returns a BillingManager whose listener does all the
 * work: it loads the product details, saves active subscriptions to settings, extends a timed
 * access deadline when a consumable is consumed, and records non-consumable purchases in memory.
 * The static fields are the shared state between that listener and the public getters, so getters
 * return null or empty until the listener has run. Changes are announced as package-scoped
 * broadcasts that match getBroadcastIntentFilter, and as NinaRequest alert broadcasts.
 */
package net.zalsarix.app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.billing.BillingManager;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.HTime;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {

    /**
     * Each of these three actions is sent with the intent's package set to this app, so only this
     * app's own receivers get them.
     */
    public static final String ACTION_NON_CONSUMABLE_PURCHASE_UPDATED = "ACTION_NON_CONSUMABLE_PURCHASE_UPDATED";
    public static final String ACTION_SUBSCRIPTIONS_CHANGED = "BILLING_ACTION_SUBSCRIPTIONS_CHANGED";
    public static final String ACTION_CONSUMED = "BILLING_ACTION_CONSUMED";

    private static final String TAG = "Billing";
    /**
     * Filled by the readAvailableSku callback and keyed by sku. It is null until that callback
     * runs, and stays null if the callback delivers null.
     */
    private static Map<String, SkuDetails> billingAvailableSku;
    /**
     * Set to true before readAvailableSku is asked, so a reader can see true while
     * billingAvailableSku is still unset if that read has not called back yet.
     */
    private static boolean billingSetupFinished = false;

    /**
     * Holds a JSON array of the original purchase JSON of each active subscription, or "" when
     * there are none. Change is detected by comparing this exact string.
     */
    private static final String PREF_KEY_SHOP_SUBSCRIPTIONS = "auth_shop_subscriptions";
    /**
     * Holds the epoch-millisecond deadline of timed access, and is only ever moved forward by
     * consumed purchases.
     */
    private static final String PREF_KEY_SHOP_TIME_ACCESS = "auth_shop_time_access";
    /**
     * An entry is added before consumeAsync is called, so onConsumeFinished can find the purchase
     * by its token.
     */
    private static Map<String, Purchase> purchasesToConsume; // purchase token as a key
    /**
     * Lives in memory only and is not saved to settings, so it is empty again after a process
     * restart until purchases are reported.
     */
    private static Map<String, Purchase> purchasedNonConsumable; // sku as a key

    /**
     * Each call builds a new BillingManager, but all of them write the same static state.
     */
    public static BillingManager getBillingManager(Activity activity) {

        Log.v(TAG, "getBillingManager");

        return new BillingManager(activity, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(BillingManager billingManager) {

                Log.v(TAG, "onBillingClientSetupFinished");

                billingSetupFinished = true;
                // Details are requested for the in-app and subscription lists. Consumable skus are
                // looked up only if they also appear in one of those lists.
                billingManager.readAvailableSku(getListSkuInapp(), getListSkuSubs(), new BillingManager.OnReadAvailableSku() {
                    @Override
                    public void onReadAvailableSku(Map<String, SkuDetails> availableSku) {

                        Log.v(TAG, "onReadAvailableSku: " + (availableSku == null ? "null" : availableSku.size()));

                        billingAvailableSku = availableSku;
                    }
                });
            }

            @Override
            public void onQueryPurchasesFinished(Purchase.PurchasesResult response) {

                // 0 is the billing library's OK code. Any other code returns before
                // updateSubscriptionsIfNeeded, so the saved subscriptions are left as they are.
                if (response == null || response.getResponseCode() != 0) {
                    return;
                }

                List<Map<String, Object>> subscriptionsPurchases = new ArrayList<>();
                List<Purchase> purchasesList = response.getPurchasesList();

                if (purchasesList != null) {
                    for (Purchase purchase : purchasesList) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        // Only the first sku of a purchase is checked. On this query path,
                        // consumables and non-consumables are neither consumed nor recorded.
                        if (Arrays.asList(getListSkuSubs()).contains(purchase.getSkus().get(0))) {
                            Log.v(TAG, "onQueryPurchasesFinished, subscription active, premium should be enabled!");
                            try {
                                //noinspection unchecked
                                subscriptionsPurchases.add((Map<String, Object>) HJSON.fromJson(new JSONObject(purchase.getOriginalJson())));
                            } catch (Exception e) {
                                Log.e(TAG, "onQueryPurchasesFinished, add to list, json parse exception: " + e);
                            }
                        }
                    }
                }

                // This call is made even with an empty list, so a saved subscription string that
                // is not empty is cleared to "".
                updateSubscriptionsIfNeeded(subscriptionsPurchases);
            }

            @Override
            public void onConsumeFinished(String token, BillingResult result) {

                Log.v(TAG, "onConsumeFinished, Purchase token: " + token + ", result: " + result);

                // A failed consume returns here and leaves the token in purchasesToConsume.
                if (result.getResponseCode() != 0) {
                    Log.e(TAG, "onConsumeFinished, Error while consuming: " + result);
                    return;
                }

                Log.v(TAG, "onConsumeFinished, Consumption successful. Provisioning.");

                if (purchasesToConsume == null) {
                    Log.e(TAG, "onConsumeFinished, purchasesToConsume are null");
                    return;
                }

                // Only tokens that onPurchasesUpdated put into the map in this process are
                // provisioned.
                if (!purchasesToConsume.containsKey(token)) {
                    Log.e(TAG, "onConsumeFinished, purchasesToConsume does NOT contain this token");
                    return;
                }

                Purchase purchase = purchasesToConsume.get(token);
                if (purchase == null) {
                    Log.e(TAG, "onConsumeFinished, purchase is null");
                    return;
                }

                // The broadcast is sent before the hours are checked, so receivers get
                // ACTION_CONSUMED even for an sku with no configured hours.
                sendBroadcastConsumed(purchase);

                int hours = getTimeAccessHoursForSku(purchase.getSkus().get(0));
                if (hours > 0) {
                    long now = System.currentTimeMillis();
                    // When nothing is saved, the default of now makes the extension start from the
                    // current time.
                    long currentTimeAccess = HSettings.getLong(PREF_KEY_SHOP_TIME_ACCESS, now);
                    // Example: if now is T, the saved deadline is T+2h and the purchase gives 24
                    // hours, the new deadline is T+26h. A saved deadline of T-5h would give T+24h.
                    long newTimeAccess = currentTimeAccess >= now ? currentTimeAccess : now; // if ended, start from now
                    // hours*60*60 is an int, and multiplying by 1000L makes the result a long. For
                    // 24 hours this gives 86,400,000 ms.
                    long millisToAddFromNow = hours * 60 * 60 * 1000L;

                    newTimeAccess += millisToAddFromNow;
                    Log.v(TAG, "onPurchasesUpdated, set new time access to: " + HTime.ms2YmdHisText(newTimeAccess));

                    HSettings.putLong(PREF_KEY_SHOP_TIME_ACCESS, newTimeAccess);

                    // send update account broadcast
                    Account.sendAccountUpdatedBroadcast();

                    // The deadline is formatted as a medium date-time in the app's locale, for the
                    // alert text.
                    String untilDate = HTime.ucFirstLetters(HTime.ms2mediumDateTime(newTimeAccess, App.getLocale()));

                    // Open screens and menus are hidden first so that the alert sent next is
                    // visible.
                    new NinaRequest(TAG).setAction("hide-any-screen-and-menus").sendBroadcast();

                    NinaRequest nr = new NinaRequest(TAG);
                    nr.setAction("alert");
                    nr.addParam("title", App.getAppContext().getString(R.string.your_access_has_been_extended_to));
                    nr.addParam("text", untilDate);
                    nr.sendBroadcast();

                    // The token is removed only on this branch. When no hours are found, the entry
                    // stays in the map.
                    purchasesToConsume.remove(token);
                } else {
                    Log.e(TAG, "onConsumeFinished, hours can not be set (missing in strings config?)");
                }
            }

            @Override
            public void onPurchasesUpdated(BillingManager billingManager, List<Purchase> purchasesList) {

                Log.v(TAG, "onPurchasesUpdated, purchasesList: " + (purchasesList == null ? "null" : purchasesList.size()));

                List<Map<String, Object>> subscriptionsPurchases = new ArrayList<>();
                boolean nonConsumableUpdated = false;

                if (purchasesList != null) {
                    for (Purchase purchase : purchasesList) {

                        Log.v(TAG, "onPurchasesUpdated: " + purchase);

                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            Log.w(TAG, "onPurchasesUpdated, purchase not completed, state: " + purchase.getPurchaseState());
                            continue;
                        }


                        // CONSUMABLE
                        if (Arrays.asList(getListSkuConsumable()).contains(purchase.getSkus().get(0))) {
                            // The order of checks sets the category: the consumable list is
                            // checked first, then the subscription list, and any other sku,
                            // including one not configured anywhere, is treated as non-consumable.
                            if (purchasesToConsume == null) {
                                purchasesToConsume = new HashMap<>();
                            }

                            purchasesToConsume.put(purchase.getPurchaseToken(), purchase);
                            // Consumption runs asynchronously, and the result comes back through
                            // onConsumeFinished.
                            billingManager.consumeAsync(purchase.getPurchaseToken());


                            // SUBSCRIPTION
                        } else if (Arrays.asList(getListSkuSubs()).contains(purchase.getSkus().get(0))) {

                            Log.v(TAG, "onPurchasesUpdated, subscription active, premium should be enabled!");

                            try {
                                //noinspection unchecked
                                subscriptionsPurchases.add((Map<String, Object>) HJSON.fromJson(new JSONObject(purchase.getOriginalJson())));
                            } catch (Exception e) {
                                Log.e(TAG, "onPurchasesUpdated, add to list, json parse exception: " + e);
                            }

                            // NON-CONSUMABLE (in app)
                        } else {
                            if (purchasedNonConsumable == null) {
                                purchasedNonConsumable = new HashMap<>();
                            }
                            // Entries are keyed by sku, so a later purchase of the same sku
                            // replaces the earlier one.
                            purchasedNonConsumable.put(purchase.getSkus().get(0), purchase);
                            nonConsumableUpdated = true;
                        }
                    }
                }

                // SUBSCRIPTIONS
                String oldSubscriptionsRaw = HSettings.getString(PREF_KEY_SHOP_SUBSCRIPTIONS, "");
                // The string stays "" when there are no subscriptions, which is the same encoding
                // updateSubscriptionsIfNeeded saves.
                String newSubscriptionsRaw = "";
                if (subscriptionsPurchases.size() > 0) {
                    try {
                        // If serialization fails, the string stays "", which counts as having no
                        // subscriptions and can clear the saved value.
                        newSubscriptionsRaw = HJSON.toJSON(subscriptionsPurchases).toString();
                    } catch (Exception e) {
                        Log.e(TAG, "onPurchasesUpdated, create string, json parse exception: " + e);
                    }
                }
                if (!oldSubscriptionsRaw.equals(newSubscriptionsRaw)) {
                    // Unlike the query path, a change seen here also sends an account update and,
                    // if subscriptions are present, an alert.
                    HSettings.putString(PREF_KEY_SHOP_SUBSCRIPTIONS, newSubscriptionsRaw);
                    sendBroadcastSubscriptionsChanged(subscriptionsPurchases);
                    Account.sendAccountUpdatedBroadcast();

                    // No alert is shown when subscriptions have just been cleared.
                    if (subscriptionsPurchases.size() > 0) {
                        NinaRequest nr = new NinaRequest(TAG);
                        nr.setAction("alert");
                        nr.addParam("text", App.getAppContext().getString(R.string.subscription_data_has_been_updated));
                        nr.sendBroadcast();
                    }
                }

                // IN APP (NON CONSUMABLE)
                if (nonConsumableUpdated) {
                    // Sent once per update, however many non-consumables arrived.
                    sendBroadcastNonConsumableUpdated();
                }
            }
        });

    }

    /**
     * Used by the query path. It saves and broadcasts only on change, but sends no account update
     * and no alert.
     */
    private static void updateSubscriptionsIfNeeded(List<Map<String, Object>> subscriptionsPurchases) {

        // if was logged and is now unlogged then pref should be reset

        String oldSubscriptionsRaw = HSettings.getString(PREF_KEY_SHOP_SUBSCRIPTIONS, "");
        String newSubscriptionsRaw = "";
        if (subscriptionsPurchases.size() > 0) {
            try {
                newSubscriptionsRaw = HJSON.toJSON(subscriptionsPurchases).toString();
            } catch (Exception e) {
                Log.e(TAG, "updateSubscriptionsIfNeeded, create string, json parse exception: " + e);
            }
        }
        if (!oldSubscriptionsRaw.equals(newSubscriptionsRaw)) {
            Log.v(TAG, "updateSubscriptionsIfNeeded, subscriptions CHANGED");
            HSettings.putString(PREF_KEY_SHOP_SUBSCRIPTIONS, newSubscriptionsRaw);
            sendBroadcastSubscriptionsChanged(subscriptionsPurchases);
        } else {
            Log.v(TAG, "updateSubscriptionsIfNeeded, subscriptions not changed");
        }
    }

    /**
     * Returns the parsed saved subscriptions. It is null when the saved value is "" (no
     * subscriptions) or when parsing fails. The "[]" default is used only when the key has never
     * been written.
     */
    public static List<Map<String, Object>> getShopSubscriptionAccess() {

        List<Map<String, Object>> data = null;
        try {
            String raw = HSettings.getString(PREF_KEY_SHOP_SUBSCRIPTIONS, "[]");
            if (raw != null && !"".equals(raw) && !"null".equals(raw)) {
                //noinspection unchecked
                data = (List<Map<String, Object>>) HJSON.fromJson(new JSONArray(raw));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getShopSubscriptionAccess, read exception: " + e);
        }

        return data;
    }

    /**
     * Returns the live map itself, not a copy. It is null until onPurchasesUpdated has seen a
     * non-consumable in this process.
     */
    public static Map<String, Purchase> getPurchasedNonConsumable() {
        return purchasedNonConsumable;
    }

    public interface OnBillingAvailableSku {

        void onBillingAvailableSku(Map<String, SkuDetails> availableSku);
    }

    /**
     * The callback may receive null if the details never loaded. A null callback is ignored.
     */
    public static void getAvailableSku(OnBillingAvailableSku callback) {

        if (callback == null) {
            return;
        }

        if (billingSetupFinished) {
            // On this path the callback runs synchronously on the caller's thread.
            callback.onBillingAvailableSku(billingAvailableSku);
        } else {
            // Try after delay few times
            Log.w(TAG, "getAvailableSku, billing not ready, will try again few times...");

            // A one-element array lets the anonymous TimerTask change the counter.
            final int[] try_cnt = {0};
            // The Timer runs its task on its own background thread, once a second after a
            // one-second delay.
            final Timer repeatTimer = new Timer(); //task, delay, period
            repeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // repeated task
                    try_cnt[0]++;
                    Log.w(TAG, "getAvailableSku, billing still not ready..., retry: " + try_cnt[0]);
                    // The task stops on the first tick after setup finishes, or on the 16th tick
                    // (about 16 s). Either way it delivers whatever billingAvailableSku holds
                    // then, possibly null.
                    if (billingSetupFinished || try_cnt[0] > 15) {
                        repeatTimer.cancel();
                        // publish event
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBillingAvailableSku(billingAvailableSku);
                            }
                        });
                    }
                }
            }, 1000, 1000);

        }


    }

    /**
     * Starts a purchase only if details for the sku have been loaded.
     */
    public static void launchPurchaseFlow(BillingManager billingManager, String sku) {
        SkuDetails availableSku = getSku(sku);
        if (availableSku != null) {
            billingManager.initiatePurchaseFlow(availableSku, null);
        } else {
            Log.e(TAG, "launchPurchaseFlow, sku not found: " + sku);
            // No purchase flow starts on this branch, so the waiting indicator is hidden here.
            new NinaRequest(TAG).setAction("waiting-hide").sendBroadcast();
        }
    }

    /**
     * Returns 0 when no timed access was ever bought. Callers compare it with the current time.
     */
    public static long getShopTimeAccess() {
        return HSettings.getLong(PREF_KEY_SHOP_TIME_ACCESS, 0);
    }

    /**
     * Each of these getters reads the string-array resource again on every call.
     */
    public static String[] getListSkuInapp() {
        return App.getAppContext().getResources().getStringArray(R.array.billing_sku_inapp);
    }

    private static String[] getListSkuConsumable() {
        return App.getAppContext().getResources().getStringArray(R.array.billing_sku_consumable);
    }

    public static String[] getListSkuSubs() {
        return App.getAppContext().getResources().getStringArray(R.array.billing_sku_subs);
    }

    /**
     * billing_sku_inapp and billing_sku_inapp_time_hours are parallel arrays: the hours for an sku
     * sit at the same index as the sku.
     */
    public static int getTimeAccessHoursForSku(String sku) {

        if (sku == null || "".equals(sku)) {
            return 0;
        }

        String[] skuList = App.getAppContext().getResources().getStringArray(R.array.billing_sku_inapp);
        String[] skuTimeHours = App.getAppContext().getResources().getStringArray(R.array.billing_sku_inapp_time_hours);

        if (skuList.length < 1 || skuTimeHours.length < 1) {
            return 0;
        }
        // If the arrays differ in length, every sku gets 0 hours.
        if (skuTimeHours.length != skuList.length) {
            return 0;
        }

        // Example: with skus [a, b, c] and hours [24, 168, 720], sku b stops at index 1 and gives
        // 168. An unknown sku runs the index to 3, which returns 0.
        int idx = 0;
        for (String itemSku : skuList) {
            if (sku.equals(itemSku)) {
                break;
            }
            idx++;
        }

        // sku not configured
        if (idx >= skuTimeHours.length) {
            return 0;
        }

        // A non-numeric entry in the hours array makes parseInt throw NumberFormatException.
        return Integer.parseInt(skuTimeHours[idx]);

    }

    /**
     * Returns null when sku is null, when the details are not loaded, or when the sku is missing
     * from them.
     */
    public static SkuDetails getSku(String sku) {
        if (sku != null && billingAvailableSku != null) {
            if (!billingAvailableSku.containsKey(sku)) {
                return null;
            }
            return billingAvailableSku.get(sku);
        } else {
            return null;
        }
    }

    public static void openSubscriptionsManager(Context ctx) {
        try {
            // Opens the store's subscription management page for this package in a view intent.
            // Any exception, such as having no activity that can handle it, is only logged.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + App.getAppContext().getPackageName())));
        } catch (Exception e) {
            Log.e(TAG, "openSubscriptionsManager, exception: " + e);
        }
    }

    public static void sendBroadcastConsumed(Purchase purchase) {
        Log.v(TAG, "sendBroadcastConsumed: " + purchase);

        Intent intent = new Intent(ACTION_CONSUMED);
        intent.setPackage(App.getAppContext().getPackageName());
        // Receivers get the first sku and the raw purchase JSON as extras.
        intent.putExtra("sku", purchase.getSkus().get(0));
        intent.putExtra("json", purchase.getOriginalJson());
        App.getAppContext().sendBroadcast(intent);

    }

    /**
     * The list is only logged. The intent carries no extras, so receivers must read
     * getShopSubscriptionAccess.
     */
    public static void sendBroadcastSubscriptionsChanged(List<Map<String, Object>> subscriptionsPurchases) {
        Log.v(TAG, "sendBroadcastSubscriptionsChanged: " + subscriptionsPurchases);

        Intent intent = new Intent(ACTION_SUBSCRIPTIONS_CHANGED);
        intent.setPackage(App.getAppContext().getPackageName());
        App.getAppContext().sendBroadcast(intent);
    }

    public static void sendBroadcastNonConsumableUpdated() {
        Log.v(TAG, "sendBroadcastNonConsumableUpdated");

        Intent intent = new Intent(ACTION_NON_CONSUMABLE_PURCHASE_UPDATED);
        intent.setPackage(App.getAppContext().getPackageName());
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Matches the three actions that this class broadcasts.
     */
    public static IntentFilter getBroadcastIntentFilter() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CONSUMED);
        intentFilter.addAction(ACTION_SUBSCRIPTIONS_CHANGED);
        intentFilter.addAction(ACTION_NON_CONSUMABLE_PURCHASE_UPDATED);

        return intentFilter;
    }

}
