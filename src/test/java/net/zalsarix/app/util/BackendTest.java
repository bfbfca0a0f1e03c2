/*
 * Checks how Backend.call reports its outcomes to the caller. The call helper runs it on a worker
 * thread, then pumps the main looper until the callback records a line of the form "response code
 * data" or "failure code data exception", with a suffix if the callback ran off the main thread.
 * The first test covers unreachable hosts, bad URLs, HTTP errors and bodies that are not a JSON
 * object; the second checks what the login page receives when such failures hit the auth request.
 * edition writes a file into the served data of edition 102 and returns its URL.
 */
package net.zalsarix.app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.AppHost;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Test
    public void failuresReachTheCallerWithCodeAndData() throws Exception {
        AppHost host = new AppHost();
        try {
            String base = host.server.getBaseUrl();
            // Nothing listens on the closed port, so the call fails with code 0, no data and a
            // ConnectException; an unparsable URL also fails with code 0, but with a plain
            // Exception.
            assertEquals("failure 0 null ConnectException", call(closedUrl() + "start", "GET", null));
            assertEquals("failure 0 null Exception", call("no url", "GET", null));
            // An HTTP error passes its status and body text as the data, with no exception.
            assertEquals("failure 404 not found -", call(base + "e/20240302/missing", "GET", null));
            Map<String, Object> form = new HashMap<>();
            form.put("action", "login");
            form.put("login", "reader@example.org");
            form.put("pass", "wrong");
            // The 401 body is JSON, so its data arrives parsed as a list of maps.
            assertEquals("failure 401 [{text=Wrong e-mail address or password.}] -", call(base + "auth", "POST", form));
            String page = edition(host, "page.html", "<p>maintenance</p>");
            // A 200 whose body is HTML or a JSON array still counts as a failure; only a JSON
            // object reaches onResponse, as the last case shows.
            assertEquals("failure 200 <p>maintenance</p> -", call(page, "GET", null));
            assertEquals("failure 200 [1, 2] -", call(edition(host, "list.json", "[1, 2]"), "GET", null));
            String ok = edition(host, "ok.json", "{\"status\": \"uptodate\"}");
            assertEquals("response 200 {status=uptodate}", call(ok, "GET", null));
        } finally {
            host.stop();
        }
    }

    @Test
    public void loginScreenShowsWhatTheBackendFailureCarries() throws Exception {
        AppHost host = new AppHost();
        try {
            host.startMain();
            host.nina("nina://ready");
            host.nina("nina://close");
            host.nina("nina://view?view=login");
            host.nina("nina://ready");
            String html = edition(host, "auth", "<p>maintenance</p>");
            // Pointing the base URL at the closed port makes the login request fail without any
            // response, which the page receives as an "internal" error.
            App.setBaseUrl(closedUrl());
            host.nina("nina://login?login=reader%40example.org&pass=secret");
            assertEquals("nina.update({\"error\":[{\"type\":\"internal\"}]});", lastData(host));

            // Cutting "auth" off the file URL gives a base URL whose auth request returns the HTML
            // file, so the page gets an "invalid" error carrying that HTML as its message, with
            // the slash escaped as the JSON encoder writes it.
            App.setBaseUrl(html.substring(0, html.length() - "auth".length()));
            host.nina("nina://login?login=reader%40example.org&pass=secret");
            assertEquals("nina.update({\"error\":[{\"type\":\"invalid\",\"message\":\"<p>maintenance<\\/p>\"}]});",
                    lastData(host));
        } finally {
            host.stop();
        }
    }

    /** A file of edition 102 on the stand-in, and its URL. */
    private static String edition(AppHost host, String name, String body) throws Exception {
        Files.writeString(new File(host.dataDir, "editions/102/" + name).toPath(), body);
        return host.server.getBaseUrl() + "e/20240302/" + name;
    }

    /** A loopback URL where nothing listens. */
    private static String closedUrl() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed when the try block ends,
        // so the returned URL has no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static String lastData(AppHost host) {
        return shadowOf(host.shownWebView()).getLastEvaluatedJavascript();
    }

    /** What the callback gets, asked from a worker thread as the app's loaders do. */
    private static String call(String url, String method, Map<String, Object> params) throws Exception {
        String[] seen = new String[1];
        Backend.BackendCallback callback = new Backend.BackendCallback() {
            public void onResponse(Call call, Response response, Map<String, Object> data, String body) {
                seen[0] = onMain("response " + response.code() + " " + data);
            }

            public void onFailure(Call call, int code, Object data, Exception e) {
                String error = e == null ? "-" : e.getClass().getSimpleName();
                seen[0] = onMain("failure " + code + " " + data + " " + error);
            }
        };
        // join only waits until the worker has issued the request; the callback may be posted to
        // the main looper, so it has to be pumped afterwards.
        Thread worker = new Thread(() -> Backend.call(url, method, params, callback));
        worker.start();
        worker.join();
        // Idles the main looper in 10 ms steps, with a short real sleep, for up to 1000 rounds
        // until seen is set; if no callback arrives, the method returns null.
        for (int i = 0; i < 1000 && seen[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return seen[0];
    }

    private static String onMain(String text) {
        // Tags any callback that ran on another thread, so the expected strings also assert
        // delivery on the main thread.
        return Looper.myLooper() == Looper.getMainLooper() ? text : text + " (not on the main thread)";
    }
}
