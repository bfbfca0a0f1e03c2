/*
 * Covers the archive screen: listing, downloading, showing and deleting an older edition, plus the
 * access check and the report of a failed latest request. The app updates its web page by
 * evaluating nina.update scripts; RecordingWebView keeps every one, and sent parses them back into
 * JSON and picks the values under a key in order. openArchive clears that record right before
 * answering ready, so only updates for the freshly opened screen are read. login here repeats the
 * sequence of EditionTest.
 */
package net.zalsarix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.zalsarix.app.AppHost;
import net.zalsarix.app.account.Account;
import net.zalsarix.app.db.SourcePublication;
import net.zalsarix.app.db.common.DBDataItem;
import net.zalsarix.app.model.PublicationModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveTest.RecordingWebView.class)
public class ArchiveTest {

    /** Keeps every script the app hands a web view, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared across tests; openArchive and the download step clear it before each
         * read.
         */
        static final List<String> scripts = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the normal shadow behaviour besides the recording.
            super.evaluateJavascript(script, callback);
        }
    }

    /** The values under key of the nina.update calls recorded, oldest first. */
    private static List<Object> sent(String key) throws Exception {
        List<Object> values = new ArrayList<>();
        for (String js : RecordingWebView.scripts) {
            // Cuts the nina.update( prefix and two trailing characters, so every recorded script
            // must be that call with one JSON object or the parse fails.
            JSONObject data = new JSONObject(js.substring("nina.update(".length(), js.length() - 2));
            if (data.has(key)) {
                values.add(data.get(key));
            }
        }
        return values;
    }

    private static List<String> ids(Object list) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) list).length(); i++) {
            // Publication ids are read as strings, giving lists such as 102, 101.
            ids.add(((JSONArray) list).getJSONObject(i).getString("publication_id"));
        }
        return ids;
    }

    private static void start(AppHost host) {
        host.startMain();
        // Back past the screen shown on start.
        host.back();
    }

    private static void login(AppHost host) {
        host.nina("nina://view?view=login");
        host.nina("nina://ready");
        host.nina("nina://login?login=reader%40example.org&pass=secret");
    }

    private static void openArchive(AppHost host) {
        host.nina("nina://view?view=archive");
        // The archive screen is checked before the record is cleared, so only updates after ready
        // are collected.
        assertTrue(host.openScreen() instanceof FrgScreenArchive);
        RecordingWebView.scripts.clear();
        host.nina("nina://ready");
    }

    private static String pageUrl(AppHost host) {
        return shadowOf(host.shownWebView()).getLastLoadedUrl();
    }

    @Test
    public void downloadShowAndDeleteAnOlderEdition() throws Exception {
        AppHost host = new AppHost();
        try {
            start(host);
            login(host);
            openArchive(host);
            List<Object> latest = sent("latest");
            // The latest list is newest first: 102, then 101.
            assertEquals(List.of("102", "101"), ids(latest.get(latest.size() - 1)));

            RecordingWebView.scripts.clear();
            host.nina("nina://publication-download?id=101");
            List<String> states = new ArrayList<>();
            // Status updates can cover several editions; only the entries for 101 are kept.
            for (Object status : sent("status")) {
                if (((JSONObject) status).has("101")) {
                    states.add(((JSONObject) status).getJSONObject("101").getString("status"));
                }
            }
            // The sequence starts with wait, passes through downloading and ends with downloaded.
            assertEquals("wait", states.get(0));
            assertTrue(states.contains("downloading"));
            assertEquals("downloaded", states.get(states.size() - 1));
            DBDataItem row = new SourcePublication().readOneByColumn("publication_id", 101L);
            assertEquals(1, row.get("downloaded"));

            host.nina("nina://publication-show?id=101");
            // Showing closes the archive screen and loads the first page of 101 from its
            // publication directory.
            assertNull(host.openScreen());
            assertTrue(pageUrl(host), pageUrl(host).endsWith("/publication/101/101-p1.html"));

            openArchive(host);
            List<Object> archive = sent("archive");
            assertEquals(List.of("102", "101"), ids(archive.get(archive.size() - 1)));
            host.nina("nina://publication-del?id=101");
            // Deleting asks first; the positive button removes the row and the directory.
            host.dialog("positive");
            assertNull(new SourcePublication().readOneByColumn("publication_id", 101L));
            assertFalse(PublicationModel.getPublicationDir(101L).exists());
            // the shown edition is gone, so the current one comes back
            assertTrue(pageUrl(host), pageUrl(host).endsWith("102-p1.html"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void archiveNeedsAccessAndTellsWhenLatestFails() throws Exception {
        AppHost host = new AppHost();
        try {
            start(host);
            // Logged out, the archive link opens the preventer screen instead.
            Account.logout();
            host.nina("nina://view?view=archive");
            assertTrue(host.openScreen() instanceof FrgScreenPreventer);
            host.back();

            // the backend answers "latest" with an error
            Files.write(new File(host.dataDir, "editions/101/manifest.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
            login(host);
            openArchive(host);
            List<Object> archive = sent("archive");
            // The archive still lists 102, and latest is sent once, as null.
            assertEquals(List.of("102"), ids(archive.get(archive.size() - 1)));
            List<Object> latest = sent("latest");
            assertEquals(1, latest.size());
            assertEquals(JSONObject.NULL, latest.get(0));
        } finally {
            host.stop();
        }
    }
}
