package net.zalsarix.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalsarix.app.App;
import net.zalsarix.app.AppHost;
import net.zalsarix.app.activity.ActMain;
import net.zalsarix.app.fragment.FrgBase;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.NinaRequest;
import net.zalsarix.app.view.AppWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static AppHost start() throws Exception {
        AppHost host = new AppHost();
        host.startMain();
        return host;
    }

    /**
     * The simple class name of the open screen, or "-" when none is open.
     */
    private static String screen(AppHost host) {
        FrgBase screen = host.openScreen();
        return screen == null ? "-" : screen.getClass().getSimpleName();
    }

    private static String data(AppHost host) {
        // The script last evaluated in the shown web view, i.e. the nina.update(...) call that
        // carries the page's data.
        return shadowOf(host.shownWebView()).getLastEvaluatedJavascript();
    }

    private static void swipeTo(AppHost host, int page) {
        ((ActMain) host.top()).getPagerMain().setCurrentItem(page, false);
        host.settle();
    }

    private static int page(AppHost host) {
        return ((ActMain) host.top()).getPagerMain().getCurrentItem();
    }

    private static void login(AppHost host, String login, String pass) {
        // Opens the login page, reports it ready, then submits. The "@" is sent as %40 because it
        // is a query value; the password goes in unencoded, so callers pass URL-safe ones.
        host.nina("nina://view?view=login");
        host.nina("nina://ready");
        host.nina("nina://login?login=" + login.replace("@", "%40") + "&pass=" + pass);
    }

    /** Changes the stand-in's users.json, which it reads on each request. */
    private static void editUsers(AppHost host, String from, String to) throws Exception {
        File users = new File(host.dataDir, "users.json");
        String json = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
        // replaceFirst reads from as a regular expression and changes only its first match; the
        // strings passed here hold no regex metacharacters.
        Files.write(users.toPath(), json.replaceFirst(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** hasAccess's answer, and whether it came at once. */
    private static String access(AppHost host, boolean checkOnline) {
        List<String> answers = new ArrayList<>();
        Account.hasAccess(checkOnline, new Account.OnAccessResult() {
            @Override
            public void onAccess() {
                answers.add("access");
            }

            @Override
            public void onNoAccess() {
                answers.add("none");
            }
        });
        // Checked before settle: an answer already present came from inside hasAccess itself.
        String now = answers.isEmpty() ? "" : " at once";
        host.settle();
        // After settle exactly one answer must be there; none or two fail with the answers listed.
        assertEquals(answers.toString(), 1, answers.size());
        return answers.get(0) + now;
    }

    @Test
    public void loginWithAccessOpensTheGatedPageAndLogoutClosesIt() throws Exception {
        AppHost host = start();
        try {
            login(host, "reader@example.org", "secret");
            assertTrue(ShadowToast.showedToast("Sie sind angemeldet."));
            assertEquals("-", screen(host));
            swipeTo(host, 2);
            assertEquals("-", screen(host));
            // Index 2 is the third page, whose file name ends in -p3.
            assertTrue(host.shownWebView().getUrl(), host.shownWebView().getUrl().endsWith("/102-p3.html"));

            host.nina("nina://view?view=login");
            host.nina("nina://logout");
            assertTrue(ShadowToast.showedToast("Sie sind abgemeldet."));
            assertEquals("", Account.getLogin());
            // After logout the pager is back on the first page, and the gated page opens the
            // preventer.
            assertEquals(0, page(host));
            swipeTo(host, 2);
            assertEquals("FrgScreenPreventer", screen(host));
        } finally {
            host.stop();
        }
    }

    @Test
    public void withoutAccessEachGateOpensThePreventer() throws Exception {
        AppHost host = start();
        try {
            login(host, "free@example.org", "secret");
            assertTrue(ShadowToast.showedToast("Sie sind angemeldet."));
            swipeTo(host, 2);
            assertEquals("FrgScreenPreventer", screen(host));
            host.back();
            // Back from the preventer leaves no screen open and the first page shown.
            assertEquals("- 0", screen(host) + " " + page(host));
            // Each gate tried in turn must open the preventer, and back must close it again.
            for (String gate : new String[] {"view?view=archive", "view?view=search", "go?id=102-p3.html", "go?id=102-a1.html"}) {
                host.nina("nina://" + gate);
                assertEquals(gate, "FrgScreenPreventer", screen(host));
                host.back();
            }
            assertEquals("- 0", screen(host) + " " + page(host));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aFailedLoginShowsTheErrorOnTheLoginPage() throws Exception {
        AppHost host = start();
        try {
            login(host, "reader@example.org", "wrong");
            assertEquals("FrgScreenLogin", screen(host));
            // The backend's own message is passed into the login page's data unchanged.
            assertEquals("nina.update({\"error\":[{\"type\":\"message\",\"message\":\"Wrong e-mail address or password.\"}]});", data(host));
            assertEquals("", Account.getLogin());

            // Offline and with the server down, the page shows the no-connection message instead.
            host.network(false);
            host.server.stop();
            host.nina("nina://login?login=reader%40example.org&pass=secret");
            assertEquals("FrgScreenLogin", screen(host));
            assertEquals("nina.update({\"error\":[{\"type\":\"message\",\"message\":\"Keine Internetverbindung.\"}]});", data(host));
            assertEquals("", Account.getLogin());

            // the failure comes only after the user has left the login screen
            host.back();
            host.nina("nina://view?view=login");
            // A socket with backlog 1 that never accepts, so a request to it gets no answer and
            // stays pending.
            try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                App.setBaseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
                AppWebView webView = host.shownWebView();
                // Called directly rather than through nina and back, since their settle would wait
                // on the pending request.
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nina://login?login=reader%40example.org&pass=secret");
                host.top().onBackPressed();
                // One second of device time without settle lets the back press take effect while
                // the login still hangs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals("FrgScreenStartAccess", screen(host));
            }
            // Closing the socket at the end of the try ends the pending request; settle delivers
            // its failure, which must log no one in.
            host.settle();
            assertEquals("", Account.getLogin());
        } finally {
            host.stop();
        }
    }

    @Test
    public void theStartAccessScreenOpensWithoutAccessOrWhileHelpIsOn() throws Exception {
        AppHost host = start();
        try {
            assertEquals("FrgScreenStartAccess", screen(host));
            host.nina("nina://ready");
            // On a first start all three parts of the start-access page are on.
            assertEquals("nina.update({\"startaccess\":{\"tutorial_show\":1,\"startaccess_show\":1,\"welcome_show\":1}});", data(host));
            login(host, "reader@example.org", "secret");
        } finally {
            host.stop();
        }
        // A new host within the same test finds the app's stored settings kept, so the earlier
        // login carries over and no screen opens at start.
        host = new AppHost();
        try {
            host.startMain();
            assertEquals("-", screen(host));
            // Stored for the next host, which opens the start-access screen again with only the
            // tutorial part on.
            HSettings.putBoolean("show_help", true);
        } finally {
            host.stop();
        }
        host = new AppHost();
        try {
            host.startMain();
            assertEquals("FrgScreenStartAccess", screen(host));
            host.nina("nina://ready");
            assertEquals("nina.update({\"startaccess\":{\"tutorial_show\":1,\"startaccess_show\":0,\"welcome_show\":0}});", data(host));
        } finally {
            host.stop();
        }
    }

    @Test
    public void hasAccessAsksShopThenSubscriptionsThenCacheThenServer() throws Exception {
        AppHost host = start();
        try {
            login(host, "reader@example.org", "secret");
            assertEquals("[{\"access\":\"1\"}]", HSettings.getString("auth_access", ""));
            // An HTTP error of the online check would clear the cached access.
            editUsers(host, "\"password\": \"secret\"", "\"password\": \"changed\"");

            // An expired shop time grants nothing; an active subscription answers before the cache
            // and the server are asked.
            HSettings.putLong("auth_shop_time_access", 1L);
            // Response code 0 is the billing library's OK.
            BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
            // purchaseState 0 with acknowledged true marks the subscription as bought and
            // acknowledged.
            Purchase subscription = new Purchase("{\"productId\":\"net.zalsarix.app.month\",\"purchaseToken\":\"t1\","
                    + "\"purchaseState\":0,\"acknowledged\":true}", "signature");
            // Delivered as the billing client would report a purchase update, then settled.
            Billing.getBillingManager(host.top()).onPurchasesUpdated(ok, Collections.singletonList(subscription));
            host.settle();
            // The subscription answers inside the call even with the online check asked for, and
            // the cached access stays as it was.
            assertEquals("access at once", access(host, true));
            assertEquals("[{\"access\":\"1\"}]", HSettings.getString("auth_access", ""));

            // An empty purchase list removes the subscription, so the next answers come from cache
            // or server.
            Billing.getBillingManager(host.top()).onPurchasesUpdated(ok, Collections.emptyList());
            host.settle();
            assertEquals("access at once", access(host, false));
            // The server refuses the password now: the HTTP error clears the cache.
            assertEquals("none", access(host, true));
            // The cleared cache now answers no at once, without the server.
            assertEquals("none at once", access(host, false));

            editUsers(host, "\"password\": \"changed\"", "\"password\": \"secret\"");
            // With the password restored the server grants access again, after settle.
            assertEquals("access", access(host, true));
            // No answer at all keeps the cache.
            host.server.stop();
            // With the server stopped the request gets no answer, and the cached access stays.
            assertEquals("access", access(host, true));
            assertEquals("[{\"access\":\"1\"}]", HSettings.getString("auth_access", ""));
        } finally {
            host.stop();
        }
    }

    @Test
    public void thePasswordIsKeptEncryptedAndUsedByTheOnlineCheck() throws Exception {
        AppHost host = start();
        try {
            login(host, "reader@example.org", "secret");
            // The stored value must differ from the plain password, while getPass gives it back
            // decrypted.
            String stored = HSettings.getString("auth_pass", "");
            assertNotEquals("secret", stored);
            assertEquals("secret", Account.getPass());
            // A round trip with non-ASCII characters through the encrypted store.
            HSettings.putStringSecure("other", "pässwört ✓");
            assertEquals("pässwört ✓", HSettings.getStringSecure("other", null));

            // The check sends the kept password: the server's answer takes the access away.
            editUsers(host, "\"access\": true", "\"access\": false");
            // With access false in users.json, the server's answer to the check, sent with the
            // decrypted password, removes access.
            assertEquals("none", access(host, true));
        } finally {
            host.stop();
        }
    }
}
