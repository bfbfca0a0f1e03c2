/*
 * Tests MobileAuthService on its own, without the app's screens. contextFor gives it a context
 * whose service URL points at the AppHost backend or at a small local HttpServer, Answer records
 * each callback, and the login and access helpers settle before reading the single answer
 * expected. The cases cover entitlements after login, refusal when no token is kept, token renewal
 * on expiry, and answers that are not a valid result document.
 */
package net.zalsarix.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.AppHost;
import net.zalsarix.app.R;
import net.zalsarix.app.util.HSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileAuthServiceTest {

    /** A context whose R.string.mobile_auth_service_url is the given URL, as a build for that server has it. */
    private static Context contextFor(String url) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        @SuppressWarnings("deprecation")
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.mobile_auth_service_url ? url : super.getString(id);
            }
        };
        // Everything except getResources goes to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** What a call answered: "ok", "ok [entitlements]" or "fail CODE DATA". */
    private static final class Answer implements AuthServiceInterface.OnLoginResult, AuthServiceInterface.OnAccessResult {
        /**
         * Every callback in order of arrival; a list answer is printed with its map entries.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess() {
            calls.add("ok");
        }

        @Override
        public void onSuccess(List<Map<String, Object>> list) {
            calls.add("ok " + list);
        }

        @Override
        public void onFailure(int code, Object data) {
            calls.add("fail " + code + " " + data);
        }

        String only() {
            // Exactly one callback is expected; none or two fail, listing them.
            assertEquals(calls.toString(), 1, calls.size());
            return calls.get(0);
        }
    }

    private static String login(AppHost host, MobileAuthService service, String login, String pass) {
        Answer answer = new Answer();
        service.login(login, pass, answer);
        // Settles so the request's answer reaches the callback before it is read.
        host.settle();
        return answer.only();
    }

    private static String access(AppHost host, MobileAuthService service, String login, String pass) {
        Answer answer = new Answer();
        service.getAccess(login, pass, answer);
        host.settle();
        return answer.only();
    }

    @Test
    public void loginThenGetAccessGivesTheUsersEntitlements() throws Exception {
        AppHost host = new AppHost();
        try {
            MobileAuthService service = new MobileAuthService(contextFor(host.server.getMobileAuthUrl()));
            assertEquals("ok", login(host, service, "reader@example.org", "secret"));
            String access = access(host, service, "reader@example.org", "secret");
            // The user's one entitlement, as its map prints.
            assertEquals("ok [{bezper=2099-12-31, value=zalsarix.digital, since=2024-01-01}]", access);

            service.logout();
            // After logout no token is left, so the call fails with -5.
            assertEquals("fail -5 No credentials", access(host, service, "reader@example.org", "secret"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndKeepsNoToken() throws Exception {
        AppHost host = new AppHost();
        try {
            MobileAuthService service = new MobileAuthService(contextFor(host.server.getMobileAuthUrl()));
            assertEquals("fail 401 InvalidCredentials", login(host, service, "reader@example.org", "wrong"));
            // The refused login kept no token, so access fails the same way.
            assertEquals("fail -5 No credentials", access(host, service, "reader@example.org", "wrong"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void anExpiredTokenIsRenewedOnceAndTheCallRetried() throws Exception {
        // Tokens live 3000 ms in this host.
        AppHost host = new AppHost(3000);
        try {
            MobileAuthService service = new MobileAuthService(contextFor(host.server.getMobileAuthUrl()));
            assertEquals("ok", login(host, service, "free@example.org", "secret"));
            String first = HSettings.getString("MobileAuthService_authToken", "");
            // A real sleep of 3100 ms outlasts the 3000 ms lifetime.
            Thread.sleep(3100);
            assertEquals("ok []", access(host, service, "free@example.org", "secret"));
            // The retry used a new token, stored in place of the first.
            assertNotEquals(first, HSettings.getString("MobileAuthService_authToken", ""));
            // the renewed token expires too: it is renewed again
            Thread.sleep(3100);
            assertEquals("ok []", access(host, service, "free@example.org", "secret"));
        } finally {
            host.stop();
        }
        // Every token expires at once: one renewal, one retry, then the 401 reaches the caller.
        host = new AppHost(0);
        try {
            MobileAuthService service = new MobileAuthService(contextFor(host.server.getMobileAuthUrl()));
            assertEquals("ok", login(host, service, "reader@example.org", "secret"));
            assertEquals("fail 401 TokenExpired", access(host, service, "reader@example.org", "secret"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void loginPostsThePasswordAndFailsOnAnswersThatAreNoResultXml() throws Exception {
        // A one-element array so the handler lambda sees bodies the test swaps in later; this
        // first one leaves authToken unclosed.
        String[] body = {"<result httpResponseCode=\"200\" errorCode=\"0\"><authToken>t1</result>"};
        // Method with URI, and the request body, as the handler last received them.
        String[] request = new String[2];
        // Port 0 takes a free loopback port; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            request[0] = ex.getRequestMethod() + " " + ex.getRequestURI();
            request[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // Status 200 with a fixed length for every body.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        AppHost host = new AppHost();
        try {
            MobileAuthService service = new MobileAuthService(contextFor("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            // A 200 whose body is no readable result gives failure code 200 with the raw body.
            assertEquals("fail 200 " + body[0], login(host, service, "reader@example.org", "secret"));
            // the password goes in the body, not in the URL
            assertTrue(request[0], request[0].startsWith("POST /SignInWithCredentials?") && !request[0].contains("secret"));
            assertTrue(request[1], request[1].contains("password=secret"));
            // Well-formed, but the root element is not result.
            body[0] = "<answer><authToken>t2</authToken></answer>";
            assertEquals("fail 200 " + body[0], login(host, service, "reader@example.org", "secret"));
            // A result element without the code attributes fails as well.
            body[0] = "<result><authToken>t3</authToken></result>";
            assertEquals("fail 200 " + body[0], login(host, service, "reader@example.org", "secret"));
            // None of the three logins kept a token.
            assertEquals("fail -5 No credentials", access(host, service, "reader@example.org", "secret"));
        } finally {
            host.stop();
            // A delay of 0 stops the server at once.
            server.stop(0);
        }
    }
}
