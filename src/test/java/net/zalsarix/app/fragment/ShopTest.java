/*
 * Exercises the shop and billing flow while the billing client is unavailable. After logging out,
 * purchases are fed straight into BillingManager through onPurchasesUpdated, and the store's
 * answers are simulated by calling the listener that Billing registered, which the listener helper
 * reaches by reflection. Access is then read through Account.hasAccess, and the Billing getters
 * show the stored subscription and time access. Each test runs on its own AppHost, stopped in
 * finally, and calls host.settle so that queued main-thread work such as dialogs has run before
 * the assertions.
 */
package net.zalsarix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import net.zalsarix.app.AppHost;
import net.zalsarix.app.R;
import net.zalsarix.app.account.Account;
import net.zalsarix.app.account.Billing;
import net.zalsarix.app.activity.ActMain;
import net.zalsarix.app.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * One hour in milliseconds; the day product is checked as 24 of these and the week product as
     * 168.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /** The job: the shop opens, the store being unavailable answers unpaid, and a purchase ends without a crash. */
    @Test
    public void shopShowsThatPurchasesAreNotAvailable() throws Exception {
        AppHost host = new AppHost();
        try {
            ActMain main = host.startMain();
            // Logging out first means any access seen later comes from shop purchases and not from
            // an account.
            Account.logout();
            host.nina("nina://view?view=shop");
            host.nina("nina://ready");
            assertTrue(host.openScreen() instanceof FrgScreenShop);
            assertEquals("file:///android_asset/view/shop.html", shadowOf(host.shownWebView()).getLastLoadedUrl());
            // With the store unavailable, the page is sent an empty products list.
            assertEquals("nina.update({\"products\":[]});", shadowOf(host.shownWebView()).getLastEvaluatedJavascript());
            // The same condition shows an information dialog, which is then dismissed with its
            // positive button.
            assertEquals(main.getString(R.string.shop_purchases_not_available), dialogMessage());
            host.dialog("positive");

            // The purchase can't start: the waiting frame shown for it goes again.
            host.nina("nina://premium-buy?id=net.zalsarix.app.month");
            assertTrue(host.openScreen() instanceof FrgScreenShop);
            // frameWaiting being GONE again shows that the waiting frame was hidden after the
            // purchase failed to start.
            assertEquals(View.GONE, main.findViewById(R.id.frameWaiting).getVisibility());
            assertFalse(hasAccess());
        } finally {
            host.stop();
        }
    }

    /** A subscription grants access; a failed store query keeps it, a query that no longer lists it ends it. */
    @Test
    public void subscriptionGrantsAccessUntilTheStoreNoLongerListsIt() throws Exception {
        AppHost host = new AppHost();
        try {
            ActMain main = host.startMain();
            Account.logout();
            BillingManager manager = Billing.getBillingManager(main);
            // A successful update carrying a month subscription is expected to grant access and to
            // show the data-updated dialog.
            manager.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("net.zalsarix.app.month", "t1", 0)));
            host.settle();
            assertTrue(hasAccess());
            assertEquals(main.getString(R.string.subscription_data_has_been_updated), dialogMessage());

            // queryPurchases against the unavailable store fails, and the existing subscription
            // must survive that failure.
            manager.queryPurchases();
            host.settle();
            assertTrue(hasAccess());

            // A successful query that returns an empty list means the store no longer has the
            // subscription, so access must end.
            listener(manager).onQueryPurchasesFinished(new Purchase.PurchasesResult(result(BillingResponseCode.OK), Collections.<Purchase>emptyList()));
            assertFalse(hasAccess());
        } finally {
            host.stop();
        }
    }

    /** A consumable extends time access by its hours once the store has consumed it, once per purchase. */
    @Test
    public void consumableExtendsTimeAccessWhenConsumed() throws Exception {
        AppHost host = new AppHost();
        try {
            ActMain main = host.startMain();
            Account.logout();
            BillingManager manager = Billing.getBillingManager(main);
            BillingManager.BillingUpdatesListener listener = listener(manager);
            // The store is unavailable here, so its consumption fails and nothing is granted.
            manager.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("net.zalsarix.app.day", "d1", 0)));
            host.settle();
            assertFalse(hasAccess());

            // before is taken ahead of the consumption, so the new expiry must lie between before
            // + 24 h and now + 24 h, bracketing the moment the extension was computed.
            long before = System.currentTimeMillis();
            listener.onConsumeFinished("d1", result(BillingResponseCode.OK));
            host.settle();
            long day = Billing.getShopTimeAccess();
            assertTrue(day >= before + 24 * HOUR && day <= System.currentTimeMillis() + 24 * HOUR);
            assertTrue(hasAccess());
            assertEquals(main.getString(R.string.your_access_has_been_extended_to), dialogTitle());

            // A second consumption of the same token d1 must leave the expiry unchanged, so each
            // purchase token is credited only once.
            listener.onConsumeFinished("d1", result(BillingResponseCode.OK));
            assertEquals(day, Billing.getShopTimeAccess());

            // A further pass adds its hours onto the running time access.
            manager.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("net.zalsarix.app.week", "w1", 0)));
            listener.onConsumeFinished("w1", result(BillingResponseCode.OK));
            // Because the week builds on the previous expiry and not on the current time, the
            // expected value is exact: day plus 168 hours, with no tolerance window.
            assertEquals(day + 168 * HOUR, Billing.getShopTimeAccess());
        } finally {
            host.stop();
        }
    }

    /** Unknown, pending, cancelled purchases or a failed consumption change nothing. */
    @Test
    public void unknownPendingOrCancelledPurchasesChangeNothing() throws Exception {
        AppHost host = new AppHost();
        try {
            ActMain main = host.startMain();
            Account.logout();
            BillingManager manager = Billing.getBillingManager(main);
            // Three purchases arrive in one update: an unknown product id and two in state 4; none
            // of them may grant anything.
            manager.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(
                    purchase("net.zalsarix.app.unknown", "u1", 0),
                    purchase("net.zalsarix.app.year", "p1", 4),
                    purchase("net.zalsarix.app.week", "p2", 4)));
            // A USER_CANCELED result must be ignored even though it carries a known month product.
            manager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), Collections.singletonList(purchase("net.zalsarix.app.month", "c1", 0)));
            // Consuming p2 concerns a purchase that is still pending, and it must not add time.
            listener(manager).onConsumeFinished("p2", result(BillingResponseCode.OK));
            // An ERROR result from a consumption grants nothing.
            listener(manager).onConsumeFinished("u1", result(BillingResponseCode.ERROR));
            // A query that lists only the pending year purchase must not create subscription
            // access.
            listener(manager).onQueryPurchasesFinished(new Purchase.PurchasesResult(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase("net.zalsarix.app.year", "p1", 4))));
            host.settle();
            assertFalse(hasAccess());
            assertEquals(0, Billing.getShopTimeAccess());
            // The subscription access may be either null or empty; both count as none.
            assertTrue(Billing.getShopSubscriptionAccess() == null || Billing.getShopSubscriptionAccess().isEmpty());
        } finally {
            host.stop();
        }
    }

    /** A purchase as the store's JSON gives it; purchaseState 4 is pending. */
    private static Purchase purchase(String sku, String token, int state) throws Exception {
        // Builds the JSON that Purchase parses; the token is used both as the order id suffix and
        // as the purchaseToken, so the purchases in a test are told apart by their tokens.
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"net.zalsarix.app\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":false}", "signature");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The listener Billing gives BillingManager, as the store's answers reach it. */
    private static BillingManager.BillingUpdatesListener listener(BillingManager manager) throws Exception {
        // The listener field is private, so it is read through reflection with setAccessible;
        // renaming that field in BillingManager would break every test that uses this helper.
        Field field = BillingManager.class.getDeclaredField("listener");
        field.setAccessible(true);
        return (BillingManager.BillingUpdatesListener) field.get(manager);
    }

    private static boolean hasAccess() {
        // A one-element array lets the anonymous callback write the answer; it stays false unless
        // onAccess runs before hasAccess returns, so an answer delivered later reads as no access.
        final boolean[] access = new boolean[1];
        Account.hasAccess(false, new Account.OnAccessResult() {
            public void onAccess() {
                access[0] = true;
            }

            public void onNoAccess() {
            }
        });
        return access[0];
    }

    private static String dialogMessage() {
        // Takes the latest dialog Robolectric recorded and fails unless it is still showing, so an
        // earlier, dismissed dialog cannot satisfy the check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from the AppCompat alert title view, whereas dialogMessage reads
        // android.R.id.message.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
