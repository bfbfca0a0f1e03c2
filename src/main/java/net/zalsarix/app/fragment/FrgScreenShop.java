/*
 * Shows the in-app shop page as a size-capped overlay and fills it with products from Billing. On
 * ready it asks Account to broadcast an account update. Each 'account-updated' request rebuilds
 * the product list from the available SKUs and sends it to the page. Pausing schedules a
 * 'waiting-hide' broadcast two seconds later.
 */
package net.zalsarix.app.fragment;

import android.os.Handler;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.account.Account;
import net.zalsarix.app.account.Billing;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class FrgScreenShop extends FrgScreenTransparent {
    private final static String TAG = "FrgScreenShop";

    public FrgScreenShop() {
        this.title = App.getAppContext().getString(R.string.menu_user_shop);
        this.url = "file:///android_asset/view/shop.html";

        this.maxWidth = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.screen_shop_max_width);
        this.maxHeight = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.screen_shop_max_height);

        this.shouldBeRemovedOnClose = true;
    }

    /**
     * The delayed 'waiting-hide' runs even if the screen resumes within the 2000 ms. A Handler
     * built without a looper uses the calling thread's looper, which here is the main thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NinaRequest request = new NinaRequest(TAG);
                request.setAction("waiting-hide");
                request.sendBroadcast();
            }
        }, 2000);
    }

    /**
     * Products are loaded only by refreshView, which is reached from the 'account-updated' action
     * below.
     */
    @Override
    protected void ready() {
        super.ready();
        Account.sendAccountUpdatedBroadcast();
    }

    /**
     * The SKU lookup is asynchronous. The callback returns early if the activity is gone or
     * finishing, and nothing is sent in that case.
     */
    private void refreshView() {
        Log.v(TAG, "refreshView");

        Billing.getAvailableSku(new Billing.OnBillingAvailableSku() {
            @Override
            public void onBillingAvailableSku(Map<String, SkuDetails> availableSku) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                List<Map<String, String>> products = new ArrayList<>();
                // Products follow Billing's in-app id list, then its subscription list, and ids
                // with no entry in availableSku are skipped. Example: in-app [a, b], subs [s] and
                // available {b, s} give [b, s]. Prices are upper-cased.
                if (availableSku != null && availableSku.size() > 0) {
                    Map<String, String> product;
                    SkuDetails sku;

                    for (String id : Billing.getListSkuInapp()) {
                        sku = availableSku.get(id);
                        if (sku == null) {
                            continue;
                        }

                        product = new HashMap<>();
                        product.put("id", id);
                        product.put("name", sku.getTitle());
                        product.put("price", sku.getPrice().toUpperCase());
                        product.put("desc", sku.getDescription());
                        product.put("type", sku.getType());

                        products.add(product);
                    }

                    for (String id : Billing.getListSkuSubs()) {
                        sku = availableSku.get(id);
                        if (sku == null) {
                            continue;
                        }

                        product = new HashMap<>();
                        product.put("id", id);
                        product.put("name", sku.getTitle());
                        product.put("price", sku.getPrice().toUpperCase());
                        product.put("desc", sku.getDescription());
                        product.put("type", sku.getType());

                        products.add(product);
                    }

                } else {
                    // A null or empty SKU map raises an alert, and an empty product list is still
                    // sent below.
                    NinaRequest request = new NinaRequest(TAG);
                    request.setAction("alert");
                    request.addParam("text", App.getAppContext().getString(R.string.shop_purchases_not_available));
                    request.sendBroadcast();
                }

                contentDataPut("products", products);
                contentDataSend();
            }
        });
    }

    /**
     * Every action still reaches the parent handler after this switch.
     */
    @Override
    protected void executeNinaRequest(final NinaRequest ninaRequest) {
        switch (ninaRequest.getAction()) {
            case "account-updated":
                log("executeNinaRequest: " + ninaRequest);

                refreshView();
                break;
        }

        super.executeNinaRequest(ninaRequest);
    }
}
