package net.zalsarix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.zalsarix.app.AppHost;
import net.zalsarix.app.R;
import net.zalsarix.app.db.SourceBookmarks;
import net.zalsarix.app.db.common.DBDataItem;
import net.zalsarix.app.fragment.FrgScreenBookmark;
import net.zalsarix.app.fragment.FrgScreenBookmarks;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /** Starts the app, closes the start screen, logs in as a reader and opens an article. */
    private static void openArticle(AppHost host, String articleId) {
        host.startMain();
        host.back();
        host.nina("nina://view?view=login");
        host.nina("nina://ready");
        // The login is URL-encoded, with %40 standing for the @ of the address.
        host.nina("nina://login?login=reader%40example.org&pass=secret");
        // Back closes the login view before the article is opened.
        host.back();
        host.nina("nina://go?id=" + articleId);
        host.nina("nina://ready");
    }

    private static List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        // Rows are ordered by _id descending, so the most recently added bookmark comes first; a
        // null result is treated as an empty list.
        List<DBDataItem> rows = new SourceBookmarks().read(null, null, null, null, "_id DESC", null);
        for (DBDataItem row : rows == null ? new ArrayList<DBDataItem>() : rows) {
            ids.add((String) row.get("bookmark_id"));
        }
        return ids;
    }

    /** The ids of the "bookmarks" list last sent to the shown page. */
    private static List<String> listedIds(AppHost host) throws Exception {
        String js = shadowOf(host.shownWebView()).getLastEvaluatedJavascript();
        // The script has the form nina.update(<json>); so the prefix is cut off and the last two
        // characters, ")" and ";", are dropped, leaving the JSON object whose bookmarks array is
        // read.
        JSONArray list = new JSONObject(js.substring("nina.update(".length(), js.length() - 2)).getJSONArray("bookmarks");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static File bookmarkDir(String id) {
        // The directory is named after the full bookmark id, including its .json extension.
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bookmark"), id);
    }

    @Test
    public void addTwoListShowAndDeleteOne() throws Exception {
        AppHost host = new AppHost();
        try {
            openArticle(host, "102-a1.html");
            host.nina("nina://bookmark-add?id=102-bm-a1.json");
            host.nina("nina://go?id=102-a2.html");
            host.nina("nina://ready");
            host.nina("nina://bookmark-add?id=102-bm-a2.json");
            // Newest first, so a2 precedes a1.
            assertEquals(List.of("102-bm-a2.json", "102-bm-a1.json"), storedIds());
            // The copy holds both the article HTML and its image.
            assertTrue(new File(bookmarkDir("102-bm-a1.json"), "102-a1.html").isFile());
            assertTrue(new File(bookmarkDir("102-bm-a1.json"), "102-img1.png").isFile());

            host.nina("nina://view?view=bookmarks");
            host.nina("nina://ready");
            assertTrue(host.openScreen() instanceof FrgScreenBookmarks);
            assertEquals(List.of("102-bm-a2.json", "102-bm-a1.json"), listedIds(host));

            host.nina("nina://bookmark-show?id=102-bm-a2.json");
            assertTrue(host.openScreen() instanceof FrgScreenBookmark);
            assertEquals("file://" + new File(bookmarkDir("102-bm-a2.json"), "102-a2.html").getAbsolutePath(),
                    shadowOf(host.shownWebView()).getLastLoadedUrl());
            host.back();

            // an empty id deletes no bookmark's files
            host.nina("nina://bookmark-del?id=");
            assertTrue(new File(bookmarkDir("102-bm-a2.json"), "102-a2.html").isFile());

            // the open list follows the deletion
            host.nina("nina://bookmark-del?id=102-bm-a1.json");
            // listedIds reads the latest update script, so the open list must have been refreshed
            // after the deletion without being reloaded.
            assertEquals(List.of("102-bm-a2.json"), listedIds(host));
            assertEquals(List.of("102-bm-a2.json"), storedIds());
            assertFalse(bookmarkDir("102-bm-a1.json").exists());
        } finally {
            host.stop();
        }
    }

    /** Adds a bookmark that cannot be had: the error dialog shows and nothing is stored. */
    private static Dialog addFails(AppHost host, String id, Dialog before) {
        host.nina("nina://bookmark-add?id=" + id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // assertNotSame against the previous dialog proves a new dialog appeared for this attempt
        // rather than the earlier one being read again; the id serves as the assertion message so
        // a failure names its case.
        assertNotSame(id, before, dialog);
        assertTrue(id, dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_download_error_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        host.dialog("positive");
        // Both the database and the file system must hold nothing for the failed id.
        assertEquals(id, new ArrayList<String>(), storedIds());
        assertFalse(id, bookmarkDir(id).exists());
        return dialog;
    }

    @Test
    public void missingOrUnreadableMetaEndsInErrorDialog() throws Exception {
        AppHost host = new AppHost();
        try {
            openArticle(host, "102-a1.html");
            // neither on the device nor on the backend
            Dialog dialog = addFails(host, "102-bm-none.json", null);

            // unreadable on the device and on the backend
            byte[] broken = "{\"index\": \"102-a1.html\", \"children\": [".getBytes(StandardCharsets.UTF_8);
            // host.dataDir holds what the server serves for edition 102, and files/publication/102
            // holds the downloaded copy; overwriting both with truncated JSON leaves no readable
            // meta anywhere.
            Files.write(new File(host.dataDir, "editions/102/102-bm-a1.json").toPath(), broken);
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "publication/102/102-bm-a1.json").toPath(), broken);
            dialog = addFails(host, "102-bm-a1.json", dialog);

            // readable online, but one of its files is missing
            Files.write(new File(host.dataDir, "editions/102/102-bm-x.json").toPath(),
                    "{\"index\": \"102-a1.html\", \"children\": [\"102-a1.html\", \"102-none.png\"]}".getBytes(StandardCharsets.UTF_8));
            // The meta names 102-none.png, which no source has, so the copy is incomplete and the
            // add fails.
            addFails(host, "102-bm-x.json", dialog);

            // a saved bookmark whose new copy fails keeps its row and its files
            host.nina("nina://bookmark-add?id=102-bm-a2.json");
            // After a2 was saved, its on-device meta is replaced with one naming a missing file,
            // so the second add fails.
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "publication/102/102-bm-a2.json").toPath(),
                    "{\"index\": \"102-a2.html\", \"children\": [\"102-a2.html\", \"102-none.png\"]}".getBytes(StandardCharsets.UTF_8));
            host.nina("nina://bookmark-add?id=102-bm-a2.json");
            // Dismisses the error dialog of that failing second add.
            host.dialog("positive");
            assertEquals(List.of("102-bm-a2.json"), storedIds());
            // 102-img2.png came from the first save; finding it shows that the failed copy did not
            // clear the existing directory.
            assertTrue(new File(bookmarkDir("102-bm-a2.json"), "102-img2.png").isFile());
        } finally {
            host.stop();
        }
    }
}
