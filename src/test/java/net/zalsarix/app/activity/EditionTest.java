package net.zalsarix.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import net.zalsarix.app.*;
import net.zalsarix.app.db.SourcePublication;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.service.SrvPublicationDownload;
import net.zalsarix.app.task.TaskPublicationRequest;
import net.zalsarix.app.util.HJSON;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditionTest {

    @Test
    public void startDownloadsCurrentEditionAndOpensArticleById() throws Exception {
        AppHost host = new AppHost();
        try {
            // A one-element array lets the anonymous ServiceConnection hand the bound instance
            // out, because a local captured by an inner class must be effectively final.
            SrvPublicationDownload[] service = new SrvPublicationDownload[1];
            // Binding before startMain gives a handle on the download service that the first start
            // of the edition uses, so its foreground notification can be read afterwards.
            app().bindService(new Intent(app(), SrvPublicationDownload.class), new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service[0] = ((SrvPublicationDownload.LocalBinder) binder).getServiceInstance();
                }
                public void onServiceDisconnected(ComponentName name) { }
            }, Context.BIND_AUTO_CREATE);
            ActMain main = host.startMain();
            // The foreground notification id equals the publication id of the current edition, the
            // same 102 passed to getPublicationDir below.
            assertEquals("foreground", 102, shadowOf(service[0]).getLastForegroundNotificationId());
            assertEquals(text(R.string.notification_download_finished), title(notification(102)));
            // The stored latest revision 1021 comes from the served manifest of edition 102;
            // EditionUpdateTest replaces that quoted value with 1022 to get an auto update.
            assertEquals(Long.valueOf(1021), PublicationModel.dbGetLatest().getRevisionId());
            File article = new File(PublicationModel.getPublicationDir(102L), "102-a3.html");
            // Three pages, the same count the model test below gets from the manifest structure.
            assertEquals(3, main.getPagerMain().getAdapter().getCount());

            // The screen shown on start is answered with ready and closed before the login
            // sequence runs.
            host.nina("nina://ready");
            host.nina("nina://close");
            login(host);
            // The structure test finds 102-a3.html as article index 2 on page index 1, so the main
            // pager moves to 1 and the sub pager opens at 2 with the local file.
            host.nina("nina://go?id=102-a3.html");
            assertEquals(1, main.getPagerMain().getCurrentItem());
            assertTrue(main.getPagerSub().isPagerShown());
            assertEquals(2, main.getPagerSub().getCurrentItem());
            assertEquals("file://" + article, urlInPager(main, main.getPagerSub(), 2));
            // back, and the article again while the pager still slides out: it stays in sight
            main.onBackPressed();
            host.nina("nina://go?id=102-a3.html");
            assertTrue(main.getPagerSub().isPagerShown());
            assertEquals(View.VISIBLE, main.getPagerSub().getVisibility());

            Thread.sleep(700); // a user's pause: the app drops a repeated "go" within 600 ms
            ((ViewGroup) main.findViewById(R.id.naviMainLayout)).getChildAt(1).performClick();
            // Settle so the click's pager and title changes have run before they are checked.
            host.settle();
            assertFalse(main.getPagerSub().isPagerShown());
            assertEquals(2, main.getPagerMain().getCurrentItem());
            assertEquals("Sport", ((TextView) main.findViewById(R.id.tvSection)).getText().toString());
        } finally {
            // Stopping in finally shuts the host down even when an assertion fails.
            host.stop();
        }
    }

    @Test
    public void publicationRequestChecksStatusAndManifest() throws Exception {
        AppHost host = new AppHost();
        try {
            // A user block with tester '1' reports tester true before the status callback.
            assertEquals(List.of("tester true", "uptodate"), request(host, "{status:'uptodate',user:{tester:'1'}}"));
            // Without a status only the failure fires; the tester callback is not reached even
            // though the user block is present.
            assertEquals(List.of("failed"), request(host, "{user:{tester:'1'}}"));
            // Needsupdate answer whose manifest holds only publication ids, filled in by
            // String.format below.
            String ids = "{status:'needsupdate',manifest:{publication:{publication_id:%s,revision_id:%s,ymd:%s}}}";
            // Every case must yield only failed: an error status, needsupdate with no manifest, no
            // served file at all, a manifest without publication data, ids given as strings with
            // publication id 0, and numeric ids with no struct.
            for (String json : new String[] {"{status:'error'}", "{status:'needsupdate'}", null,
                    "{status:'needsupdate',manifest:{struct:[]}}", String.format(ids, "'0'", "'1'", "'20240301'"),
                    String.format(ids, "101", "1011", "20240301")}) {
                // The JSON is the assertion message, so a failing case names itself.
                assertEquals(json, List.of("failed"), request(host, json));
            }

            // A real publication URI from App.buildUri with archived true, instead of a served
            // file.
            Map<String, Object> vars = new HashMap<>();
            vars.put("publication_id", 101);
            // The fields are publication id, revision, ymd, uri, archived and latest; archived 1
            // follows the true flag passed in, latest is 0.
            assertEquals(List.of("tester false", "needsupdate 101 1011 20240301 e/20240301 1 0"),
                    request(host, App.buildUri("publication", vars), true));
            // Reading 101 back from the database shows the model handed to the callback was stored
            // with archived 1.
            assertEquals("the service got the model", 1, PublicationModel.dbGetPublication(101L).get("archived"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void publicationModelStructureUrlChoiceAndRow() throws Exception {
        AppHost host = new AppHost();
        try {
            File stored = new File(host.dataDir, "editions/102/manifest.json");
            JSONObject json = new JSONObject(Files.readString(stored.toPath()));
            PublicationModel m = new PublicationModel(102L);
            // Key and value pairs set by the loop below, which steps by two, so the array must
            // keep an even length.
            Object[] values = {"revision_id", 1021L, "ymd", 20240302, "uri", "e/20240302", "downloaded", 0,
                    "inserted", 1L, "updated", 2L, "checked", 3L, "variant", "a0g0", "img", "102-cover.png",
                    "download_url", "http://x/download", "archived", 0, "latest", 0};
            for (int i = 0; i < values.length; i += 2) m.set((String) values[i], values[i + 1]);
            // HJSON turns the struct array into plain lists and maps, from which setStructure
            // builds pages, articles and sections.
            m.setStructure((List) HJSON.fromJson(json.getJSONArray("struct")));
            assertEquals(List.of(3, 4, 2),
                    List.of(m.getPages().size(), m.getArticles().size(), m.getSections().size()));
            // Key lists passed to vals; each expected string gives the values in this order.
            String[] page = {"pageIndex", "sectionIndex", "sectionTitle", "level"};
            String[] article = {"articleIndex", "pageIndex", "pageTitle", "sectionTitle", "level"};
            // 102-p3.html is page index 2 in section index 1, titled Sport.
            assertEquals("[2, 1, Sport, page]", vals(m.findItemInStructureById("102-p3.html"), page));
            assertEquals("[2, 1, Town, Front, article]", vals(m.findItemInStructureById("102-a3.html"), article));
            assertEquals("[3, 2, Sport, Sport, article]", vals(m.findItemInStructureById("102-a4.html"), article));
            // The section map returns null for children, while title and first page id are filled.
            assertEquals("[Sport, 102-p3.html, null]", vals(m.getSection(1), "title", "firstPageId", "children"));

            // Online URLs are the server base plus the edition uri and a slash.
            String online = host.server.getBaseUrl() + "e/20240302/";
            File dir = PublicationModel.getPublicationDir(102L);
            // Only 102-p1.html exists locally, so the three cases below differ in the downloaded
            // flag and the file.
            assertTrue(dir.mkdirs() && new File(dir, "102-p1.html").createNewFile());
            // With downloaded 0 the online URL wins even though the file exists.
            assertEquals("not downloaded", online + "102-p1.html", m.getUrlForId("102-p1.html"));
            m.set("downloaded", 1);
            assertEquals("file://" + new File(dir, "102-p1.html"), m.getUrlForId("102-p1.html"));
            // Downloaded but without the file, the online URL is used again.
            assertEquals("file missing", online + "102-p2.html", m.getUrlForId("102-p2.html"));

            // The manifest is written into the publication directory so a model read from the
            // database can rebuild its structure.
            Files.writeString(new File(dir, "manifest.json").toPath(), json.toString());
            new SourcePublication().insert(m);
            PublicationModel read = PublicationModel.dbGetPublication(102L);
            assertEquals(m.getData(), read.getData());
            assertEquals("structure from the stored manifest", 3, read.getPages().size());
            // dbCorrectLatest returns 1021, the revision it flags as latest, as the next line
            // confirms.
            assertEquals(1021L, PublicationModel.dbCorrectLatest());
            assertEquals(1, PublicationModel.dbGetLatest().get("latest"));

            // a raw query keeps a timestamp whole
            read = PublicationModel.dbGetLatest();
            // 1709337600000 is beyond the int range, so the query must return it as a Long for the
            // Map.of comparison to match.
            read.setCheckedTime(1709337600000L);
            new SourcePublication().update(read);
            assertEquals(List.of(Map.of("checked", 1709337600000L)),
                    new SourcePublication().query("SELECT checked FROM publication WHERE _id=" + read.getId()));

            // the cleanup drops an outdated revision but keeps the latest one of the same edition
            PublicationModel old = new PublicationModel(102L);
            // An older revision 1020 of the same publication, downloaded and not flagged latest.
            Object[] oldValues = {"revision_id", 1020L, "ymd", 20240302, "downloaded", 1, "archived", 0, "latest", 0};
            for (int i = 0; i < oldValues.length; i += 2) old.set((String) oldValues[i], oldValues[i + 1]);
            new SourcePublication().insert(old);
            PublicationModel.cleanOutdatedLatestPublications();
            assertEquals(Long.valueOf(1021), PublicationModel.dbGetLatest().getRevisionId());
            // The shared edition directory survives, since its manifest is still a file after the
            // cleanup.
            assertTrue(new File(dir, "manifest.json").isFile());
        } finally {
            host.stop();
        }
    }

    /**
     * The Robolectric application, used as context by every helper here.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(int id, Object... args) {
        return app().getString(id, args);
    }

    /**
     * Login view, ready, then the credentials link; article and archive steps run after this
     * sequence.
     */
    static void login(AppHost host) {
        host.nina("nina://view?view=login");
        host.nina("nina://ready");
        host.nina("nina://login?login=reader%40example.org&pass=secret");
    }

    /**
     * Values of the keys in the given order as a list string; a missing key shows as null.
     */
    private static String vals(Map<String, Object> row, String... keys) {
        List<Object> out = new ArrayList<>();
        for (String key : keys) out.add(row.get(key));
        return out.toString();
    }

    /** Serves the JSON as a file of edition 102 and asks TaskPublicationRequest about it. */
    private static List<String> request(AppHost host, String json) throws Exception {
        // The nanoTime suffix gives each answer its own file name, so successive calls never share
        // one.
        String name = "answer" + System.nanoTime();
        // With null nothing is written, and the request goes to a file that does not exist.
        if (json != null) {
            Files.writeString(new File(host.dataDir, "editions/102/" + name).toPath(), new JSONObject(json).toString());
        }
        return request(host, host.server.getBaseUrl() + "e/20240302/" + name, false);
    }

    /**
     * Records callback names in firing order; settle lets the request finish before the list is
     * returned.
     */
    private static List<String> request(AppHost host, String url, boolean archived) {
        List<String> calls = new ArrayList<>();
        TaskPublicationRequest.request(url, archived, false, new TaskPublicationRequest.OnRequestResult() {
            public void onRequestFailed() { calls.add("failed"); }
            public void onRequestTester(boolean tester) { calls.add("tester " + tester); }
            public void onRequestResultUpToDate(Map<String, Object> data) { calls.add("uptodate"); }
            public void onRequestResultNeedsUpdate(PublicationModel m) {
                calls.add("needsupdate " + m.getPublicationId() + " " + m.getRevisionId() + " " + m.get("ymd") + " "
                        + m.get("uri") + " " + m.get("archived") + " " + m.get("latest"));
            }
        });
        host.settle();
        return calls;
    }

    /**
     * Looks the posted notification up in the shadow notification manager by id.
     */
    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String title(Notification notification) {
        // A missing notification reads as none, so an assertion shows a readable mismatch.
        return notification == null ? "none" : String.valueOf(shadowOf(notification).getContentTitle());
    }

    /**
     * Returns the last URL loaded by the WebView of the fragment sitting directly in the given
     * pager with the matching num argument, or null when none is found.
     */
    static String urlInPager(ActMain main, View pager, int num) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            // The parent check keeps out fragments of the other pager, since fragments in both
            // pagers carry a num argument.
            if (view != null && view.getParent() == pager && fragment.getArguments().getInt("num") == num) {
                return shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl();
            }
        }
        return null;
    }
}
