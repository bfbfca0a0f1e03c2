/*
 * Connects to Play Billing as soon as it is built, tells the listener once setup finishes and, on
 * success, starts a purchase query at once. SKU details and owned purchases are each read in two
 * chained asynchronous steps, in-app first and then subscriptions, collected into one shared map
 * or list and handed on only after the second step answers. Purchases from a query or a completed
 * purchase flow pass through acknowledgeIfNeeded before the listener sees them. setupResult and
 * billingClient are the only state shared between these paths, and destroy ends the connection for
 * good.
 */
package net.zalsarix.app.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.R;
import net.zalsarix.app.util.Log;

/**
 * Wraps the Play Billing client for one activity. Setup always ends in
 * onBillingClientSetupFinished; while the store is not connected, SKU reads answer an empty map
 * and purchase queries answer the setup's response code with no purchases.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * Its methods are called back from the billing client's callbacks, except
     * onQueryPurchasesFinished, which queryPurchases calls directly when the client is not ready.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished(BillingManager billingManager);
        void onQueryPurchasesFinished(Purchase.PurchasesResult response);
        void onConsumeFinished(String token, BillingResult result);
        /**
         * purchasesList can be null, since onPurchasesUpdated passes a null list through
         * unchanged.
         */
        void onPurchasesUpdated(BillingManager billingManager, List<Purchase> purchasesList);
    }

    /**
     * Called exactly once per readAvailableSku call, even when both queries are skipped or fail.
     */
    public interface OnReadAvailableSku {
        void onReadAvailableSku(Map<String, SkuDetails> availableSku);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    /**
     * Null until setup answers; queryPurchases reads it to report why the client is not ready.
     */
    private BillingResult setupResult;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The manager is its own PurchasesUpdatedListener, so purchase-flow results come back to
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // startConnection answers asynchronously, so calls made right after the constructor find
        // the client not ready.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.v(TAG, "onBillingSetupFinished, code: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                // Stored before the listener is told, so a queryPurchases call made inside
                // onBillingClientSetupFinished after a failed setup reports that setup's code.
                setupResult = billingResult;
                BillingManager.this.listener.onBillingClientSetupFinished(BillingManager.this);
                // A failed setup starts no query; purchases are then only read when the caller
                // asks.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnection is tried here; later calls take the not-ready branches.
                Log.w(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Details of the in-app and subscription SKUs the store knows, by SKU. Unknown SKUs and
     * failed queries are left out, so an unavailable store gives an empty map.
     */
    public void readAvailableSku(final String[] skuInapp, final String[] skuSubs, final OnReadAvailableSku callback) {
        // One map for both SKU types; a SKU returned by both queries keeps the subscription entry,
        // which is put last.
        final Map<String, SkuDetails> availableSku = new HashMap<>();
        // The subscription query starts only inside the in-app step's continuation, so the
        // callback runs after both steps.
        querySkuDetails(BillingClient.SkuType.INAPP, skuInapp, availableSku, new Runnable() {
            @Override
            public void run() {
                querySkuDetails(BillingClient.SkuType.SUBS, skuSubs, availableSku, new Runnable() {
                    @Override
                    public void run() {
                        callback.onReadAvailableSku(availableSku);
                    }
                });
            }
        });
    }

    private void querySkuDetails(final String skuType, String[] skus, final Map<String, SkuDetails> availableSku, final Runnable then) {
        // A skipped step still runs its continuation, so the chain always reaches the callback;
        // with skuInapp null and two subscription SKUs, only the SUBS query is sent.
        if (!billingClient.isReady() || skus == null || skus.length == 0) {
            then.run();
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus)).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.v(TAG, "onSkuDetailsResponse, " + skuType + ", code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        availableSku.put(skuDetails.getSku(), skuDetails);
                    }
                }
                // Runs whether or not the query succeeded, so one failed type never blocks the
                // other.
                then.run();
            }
        });
    }

    /**
     * In-app purchases and subscriptions together, in one result. The code is OK only when both
     * queries succeeded.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            // The failed setup's code, or SERVICE_DISCONNECTED while connecting or after a drop;
            // never OK, so no purchase is taken as gone.
            BillingResult notReady = setupResult != null && setupResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    ? setupResult
                    : BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build();
            // No purchase list is passed, only the error code.
            listener.onQueryPurchasesFinished(new Purchase.PurchasesResult(notReady, null));
            return;
        }
        final List<Purchase> purchases = new ArrayList<>();
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult inappResult, List<Purchase> inappPurchases) {
                // A failed in-app query still goes on to the subscription query.
                if (inappPurchases != null) purchases.addAll(inappPurchases);
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subsPurchases) {
                        if (subsPurchases != null) purchases.addAll(subsPurchases);
                        // An in-app failure wins: in-app ITEM_UNAVAILABLE with subscriptions OK
                        // reports ITEM_UNAVAILABLE, yet the subscription purchases are still in
                        // the list.
                        BillingResult result = inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK ? inappResult : subsResult;
                        Log.v(TAG, "queryPurchases, code: " + result.getResponseCode() + ", purchases: " + purchases.size());
                        // Acknowledgement is only started here and answers later, so listed
                        // purchases may still read as not acknowledged.
                        acknowledgeIfNeeded(purchases);
                        listener.onQueryPurchasesFinished(new Purchase.PurchasesResult(result, purchases));
                    }
                });
            }
        });
    }

    /**
     * The result and token go straight to the listener; nothing checks whether the client is
     * ready.
     */
    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                listener.onConsumeFinished(token, billingResult);
            }
        });
    }

    /**
     * oldSkuPurchaseToken, when not null, is the subscription this purchase replaces.
     */
    public void initiatePurchaseFlow(SkuDetails skuDetails, String oldSkuPurchaseToken) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
        if (oldSkuPurchaseToken != null) {
            builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(oldSkuPurchaseToken).build());
        }
        // The returned code only says whether the flow could start; what the user bought arrives
        // later in onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
        Log.v(TAG, "initiatePurchaseFlow, " + skuDetails.getSku() + ", code: " + result.getResponseCode());
    }

    public void destroy() {
        Log.v(TAG, "destroy");
        // This manager never reconnects, so billing after destroy needs a new BillingManager.
        billingClient.endConnection();
    }

    /**
     * Only a successful purchase flow is handed on; a cancelled or failed one changes nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.v(TAG, "onPurchasesUpdated, code: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        // A null list skips acknowledgement but is still handed on as null.
        if (purchases != null) {
            acknowledgeIfNeeded(purchases);
        }
        listener.onPurchasesUpdated(this, purchases);
    }

    /**
     * Play refunds purchases not acknowledged within three days. Consumables are left out: consuming
     * them acknowledges them.
     */
    private void acknowledgeIfNeeded(List<Purchase> purchases) {
        // Read from resources on every call.
        List<String> consumable = Arrays.asList(activity.getResources().getStringArray(R.array.billing_sku_consumable));
        for (final Purchase purchase : purchases) {
            // Pending purchases are skipped; a purchase counts as consumable only when all its
            // SKUs are listed, so one holding SKUs a and b with only a listed is acknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()
                    || consumable.containsAll(purchase.getSkus())) {
                continue;
            }
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            // The result is only logged; a purchase whose acknowledgement failed stays
            // unacknowledged and is tried again on the next query or purchase update.
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.v(TAG, "onAcknowledgePurchaseResponse, " + purchase.getSkus() + ", code: " + billingResult.getResponseCode());
                }
            });
        }
    }
}
