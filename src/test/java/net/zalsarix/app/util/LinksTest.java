package net.zalsarix.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalsarix.app.AppHost;
import net.zalsarix.app.R;
import net.zalsarix.app.activity.ActMain;
import net.zalsarix.app.fragment.FrgScreenBookmarks;
import net.zalsarix.app.fragment.FrgScreenSearch;
import net.zalsarix.app.fragment.FrgScreenSettings;
import net.zalsarix.app.view.AppWebView;
import net.zalsarix.app.view.FrameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private static AppHost startHost() throws Exception {
        AppHost host = new AppHost();
        host.startMain();
        host.back(); // the start-access screen
        return host;
    }

    private static String lastLoaded(AppHost host) {
        return shadowOf(host.shownWebView()).getLastLoadedUrl();
    }

    /**
     * Only the URL and the main-frame flag vary; the rest describe a plain GET with no headers,
     * gesture or redirect.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void searchWithAccessResultLinkOpensArticle() throws Exception {
        AppHost host = startHost();
        try {
            host.nina("nina://view?view=login");
            host.nina("nina://login?login=reader%40example.org&pass=secret");
            // Closes every open view, so the search screen opens on its own.
            host.nina("nina://view-close-all?leaveStartAccess=0");
            host.nina("nina://view?view=search");
            assertTrue(host.openScreen() instanceof FrgScreenSearch);
            AppWebView view = host.shownWebView();
            String searchUrl = host.server.getBaseUrl() + "search";
            // The search screen loads the backend's search page from the local server.
            assertEquals(searchUrl, lastLoaded(host));

            // the form is sent: the page's own link loads inside the view, as WebView does
            String resultsUrl = searchUrl + "?q=market";
            // Returning false leaves the page's own http link to the WebView, which the test then
            // loads itself.
            assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, resultsUrl));
            view.loadUrl(resultsUrl);
            String html;
            try (InputStream in = new URL(lastLoaded(host)).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher link = Pattern.compile("href=\"(nina://[^\"]+)\"").matcher(html);
            assertTrue(html, link.find());

            host.nina(link.group(1));
            ActMain main = (ActMain) host.top();
            // Following the link opens the article pager over the main screen while the search
            // screen stays open above it.
            assertTrue(main.getPagerSub().isPagerShown());
            assertEquals(2, main.getPagerSub().getCurrentItem()); // 102-a3.html
            assertTrue(host.openScreen() instanceof FrgScreenSearch);
            host.back();
            // Back closes the search screen, after which no screen remains and the main page shows
            // the chosen article.
            assertNull(host.openScreen());
            assertTrue(lastLoaded(host), lastLoaded(host).endsWith("/102-a3.html"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void ninaUrlParsing() {
        NinaRequest request = new NinaRequest("test");
        // Parameters are percent-decoded: %40 becomes @ and %20 a space.
        assertTrue(request.parse("nina://login?login=reader%40example.org&pass=a%20b"));
        assertEquals("login", request.getAction());
        assertEquals("reader@example.org", request.getParam("login"));
        assertEquals("a b", request.getParam("pass"));

        // "id[]" keys are collected into a list under "id"; a repeated plain key keeps all its
        // values for getParams, while getParam returns the first.
        assertTrue(request.parse("nina://publication-del?id[]=101&id[]=102&x=1&x=2&flag"));
        assertEquals("publication-del", request.getAction());
        assertEquals(Arrays.asList("101", "102"), request.getParams("id"));
        assertEquals("1", request.getParam("x"));
        assertEquals(Arrays.asList("1", "2"), request.getParams("x"));
        // A key without "=" yields null from getParam and false as a boolean.
        assertNull(request.getParam("flag"));
        assertTrue(request.getParamAsBoolean("x") && !request.getParamAsBoolean("flag"));
        // "x" with the value "1" reads as true and as Integer 1; missing keys give null both as an
        // integer and as a long.
        assertEquals(Integer.valueOf(1), request.getParamAsInteger("x"));
        assertNull(request.getParamAsInteger("missing"));
        assertNull(request.getParamAsLong("missing"));

        // a new parse leaves no params of the earlier one
        assertTrue(request.parse("nina://ready"));
        assertEquals("ready", request.getAction());
        assertNull(request.getParam("x"));
        assertNull(request.getParams("id"));

        // null and a URL without an action both fail to parse.
        assertFalse(request.parse(null));
        assertFalse(request.parse("nina://"));
    }

    /**
     * Counts the recorded broadcasts whose "request" extra is a NinaRequest with the given action.
     */
    private static int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            NinaRequest request = intent.getParcelableExtra("request");
            if (request != null && action.equals(request.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void repeatsWithin600msAreDroppedExceptExcludedActions() throws Exception {
        // The second "share" within 600 ms is dropped, while "toast", a different action, still
        // goes through.
        new NinaRequest("test").setAction("share").sendBroadcast();
        new NinaRequest("test").setAction("share").sendBroadcast();
        new NinaRequest("test").setAction("toast").sendBroadcast();
        assertEquals(1, broadcasts("share"));
        assertEquals(1, broadcasts("toast"));
        for (String excluded : new String[] {"view-close-all", "waiting-show", "waiting-hide",
                "publication-download-progress", "publication-download-completed"}) {
            new NinaRequest("test").setAction(excluded).sendBroadcast();
            new NinaRequest("test").setAction(excluded).sendBroadcast();
            assertEquals(excluded, 2, broadcasts(excluded));
        }
        // Waiting 650 ms passes the 600 ms window, so a third "share" is sent and the count
        // reaches 2.
        Thread.sleep(650);
        new NinaRequest("test").setAction("share").sendBroadcast();
        assertEquals(2, broadcasts("share"));
    }

    @Test
    public void parcelRoundTrip() {
        NinaRequest request = new NinaRequest("origin");
        // text=a%26b checks that an encoded & survives as part of the value and is not taken as a
        // separator.
        assertTrue(request.parse("nina://publication-del?id[]=101&id[]=102&text=a%26b"));
        // pageIndex is added as an int after parsing, so the parcel must carry non-string values
        // as well.
        request.addParam("pageIndex", 3);

        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // The read position is reset to 0; otherwise CREATOR would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        NinaRequest copy = NinaRequest.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The same request also goes through HParcelable's byte round trip, and both copies are
        // checked alike below.
        NinaRequest fromBytes = HParcelable.unmarshall(HParcelable.marshall(request), NinaRequest.CREATOR);

        for (NinaRequest read : new NinaRequest[] {copy, fromBytes}) {
            assertEquals("origin", read.getOrigin());
            assertEquals("publication-del", read.getAction());
            assertEquals(Arrays.asList("101", "102"), read.getParams("id"));
            assertEquals("a&b", read.getParam("text"));
            assertEquals(Integer.valueOf(3), read.getParamAsInteger("pageIndex"));
        }
        NinaRequest bare = HParcelable.unmarshall(HParcelable.marshall(new NinaRequest("o").setAction("auto-update")),
                NinaRequest.CREATOR);
        assertEquals("auto-update", bare.getAction());
        // A request built only with setAction has no parameter map, and that null must survive the
        // round trip.
        assertNull(bare.getParams());
    }

    @Test
    public void webClientKeepsInternalOpensExternalIgnoresLocalAndShows404() throws Exception {
        AppHost host = startHost();
        try {
            AppWebView page = host.shownWebView();
            WebViewClient client = shadowOf(page).getWebViewClient();
            host.describe();

            // Returning true means the app handles the nina link itself, here by showing the
            // toast.
            assertTrue(client.shouldOverrideUrlLoading(page, "nina://toast?text=Hallo"));
            host.settle();
            assertTrue(host.describe().contains("toast: Hallo"));

            // Each pair holds an external link and the text expected in the started activity's
            // Intent: an ACTION_VIEW with that data.
            List<String[]> external = Arrays.asList(new String[] {"https://example.org/a", "dat=https://example.org/"},
                    new String[] {"mailto:info@example.org", "dat=mailto:"});
            for (String[] link : external) {
                Thread.sleep(700); // "open" twice within 600 ms would be dropped
                assertTrue(link[0], client.shouldOverrideUrlLoading(page, link[0]));
                host.settle();
                String shown = host.describe();
                assertTrue(shown, shown.contains("started activity: Intent { act=android.intent.action.VIEW " + link[1]));
            }
            // The bundled 404 page is left to the WebView, and no activity is started for it.
            assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/view/404.html"));
            host.settle();
            assertFalse(host.describe().contains("started activity"));

            // a page that fails to load: WebView starts it, then reports the error
            host.nina("nina://go?url=/missing");
            AppWebView top = host.shownWebView();
            String url = host.server.getBaseUrl() + "missing";
            assertEquals(url, lastLoaded(host));
            WebResourceError error = new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            };
            // onPageStarted is called first, as WebView would, so the client knows which URL is
            // loading.
            client.onPageStarted(top, url, null);
            // An error for a request that is not the main frame leaves the loaded URL unchanged.
            client.onReceivedError(top, request(url + ".png", false), error); // a part, not the page
            assertEquals(url, lastLoaded(host));
            // The same error for the main frame replaces the page with the bundled 404 page.
            client.onReceivedError(top, request(url, true), error);
            assertEquals("file:///android_asset/view/404.html", lastLoaded(host));
            host.nina("nina://refresh"); // the 404 page's retry
            // refresh loads the failed URL again, not the 404 page.
            assertEquals(url, lastLoaded(host));
            host.nina("nina://close"); // the 404 page's back
            // close returns to the page beneath, the main page 102-p1.html.
            assertTrue(lastLoaded(host), lastLoaded(host).endsWith("/102-p1.html"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void pageAlertAndConfirmAnswerTheWaitingScript() throws Exception {
        AppHost host = startHost();
        try {
            AppWebView page = host.shownWebView();
            WebChromeClient chrome = shadowOf(page).getWebChromeClient();
            List<Boolean> answers = new ArrayList<>();
            // The JsResult callback records the boolean result; confirming the alert dialog must
            // deliver true.
            JsResult alert = new JsResult(result -> answers.add(result.getResult()));
            // Returning true tells the WebView that the app shows the alert itself.
            assertTrue(chrome.onJsAlert(page, "", "Gespeichert", alert));
            host.dialog("positive");
            assertEquals(Arrays.asList(true), answers);

            JsResult confirm = new JsResult(result -> { });
            assertTrue(chrome.onJsConfirm(page, "", "Löschen?", confirm));
            // Backing out of the confirm dialog must cancel the JsResult, so the page's script
            // gets a negative answer.
            ShadowDialog.getLatestDialog().onBackPressed(); // the user's back
            host.settle();
            assertTrue(shadowOf(confirm).wasCancelled());
        } finally {
            host.stop();
        }
    }

    @Test
    public void screensShownAgainRightAfterClosingStayShown() throws Exception {
        AppHost host = startHost();
        try {
            ActMain main = (ActMain) host.top();
            // the top frame opened again while it still slides out keeps its new page
            host.nina("nina://go?url=/a");
            main.onBackPressed();
            host.nina("nina://go?url=/b");
            assertEquals(View.VISIBLE, main.findViewById(R.id.frameTop).getVisibility());
            assertEquals(host.server.getBaseUrl() + "b", lastLoaded(host));
            host.back();

            // a screen raised over another, closed at once, opens again
            host.nina("nina://view?view=settings");
            host.back();
            host.nina("nina://view?view=bookmarks");
            host.nina("nina://view?view=settings");
            ((FrameScreen) main.findViewById(R.id.frameScreen)).immediatelyCloseFragmentByClass(FrgScreenSettings.class);
            assertTrue(host.openScreen() instanceof FrgScreenBookmarks);
            host.nina("nina://view?view=settings");
            // Settings opened again must be the open screen and must not be left hidden.
            assertTrue(host.openScreen() instanceof FrgScreenSettings);
            assertFalse(host.openScreen().isHidden());
        } finally {
            host.stop();
        }
    }
}
