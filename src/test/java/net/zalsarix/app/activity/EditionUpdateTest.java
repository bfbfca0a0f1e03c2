/*
 * Continues from a started edition to cover manual refresh, the timed auto update, the offline
 * state, refresh of a shown archive edition and the download service's error notifications. It
 * uses the static helpers of EditionTest and the same AppHost, whose data directory holds the
 * files the local server serves, so the tests change those files to steer the backend. The
 * download helper builds a minimal PublicationModel and starts the download service in the
 * foreground for it, then settles.
 */
package net.zalsarix.app.activity;

import static net.zalsarix.app.activity.EditionTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.zalsarix.app.AppHost;
import net.zalsarix.app.R;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.service.SrvPublicationDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The edition after its first start: refresh, auto update, offline, manual mode, failed downloads. */
@RunWith(RobolectricTestRunner.class)
public class EditionUpdateTest {

    @Test
    public void refreshAutoUpdateOfflineAndManualMode() throws Exception {
        AppHost host = new AppHost();
        try {
            ActMain main = host.startMain();
            host.nina("nina://ready");
            host.nina("nina://close");
            host.click("llRefresh");
            // With the manifest unchanged, refresh reports the current edition as up to date.
            assertEquals(text(R.string.edition_up_to_date, "2. März 2024"), ShadowToast.getTextOfLatestToast());

            File manifest = new File(host.dataDir, "editions/102/manifest.json");
            // Raising the quoted revision from 1021 to 1022 makes the backend offer a newer
            // revision.
            Files.writeString(manifest.toPath(), Files.readString(manifest.toPath()).replace("\"1021\"", "\"1022\""));
            // After 61 minutes of host time the auto update has run, stored revision 1022 and
            // reloaded the first page from the local file.
            host.waitFor(Duration.ofMinutes(61));
            assertEquals("auto update", Long.valueOf(1022), PublicationModel.dbGetLatest().getRevisionId());
            assertEquals("file://" + new File(PublicationModel.getPublicationDir(102L), "102-p1.html"),
                    urlInPager(main, main.getPagerMain(), 0));

            // Offline, the offline icon shows, the refresh button hides, and a refresh click shows
            // no toast.
            host.network(false);
            assertEquals(View.VISIBLE, main.findViewById(R.id.icOffline).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.btnRefresh).getVisibility());
            int toasts = ShadowToast.shownToastCount();
            host.click("llRefresh");
            assertEquals(toasts, ShadowToast.shownToastCount());
            host.network(true);
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnRefresh).getVisibility());

            // Downloading and showing archive edition 101 makes it the shown edition, so refresh
            // now reports on 101 rather than 102.
            login(host);
            host.nina("nina://view?view=archive");
            host.nina("nina://ready");
            host.nina("nina://publication-download?id=101");
            host.nina("nina://publication-show?id=101");
            host.click("llRefresh");
            assertEquals(text(R.string.edition_up_to_date, "1. März 2024"), ShadowToast.getTextOfLatestToast());
        } finally {
            host.stop();
        }
    }

    @Test
    public void failedDownloadsEndInRepeatNotification() throws Exception {
        AppHost host = new AppHost();
        try {
            ActMain main = host.startMain();
            // With editions/101 moved aside, the server cannot supply 101, so its download ends in
            // a server error notification with a repeat action.
            File edition = new File(host.dataDir, "editions/101"), away = new File(host.dataDir, "away");
            assertTrue(edition.renameTo(away));
            download(host, 101, "download?publication_id=101&revision_id=1011");
            Notification serverError = notification(101);
            assertEquals(text(R.string.notification_download_error_title), title(serverError));
            assertEquals(text(R.string.error_server), shadowOf(serverError).getContentText());
            assertEquals(text(R.string.repeat), serverError.actions[0].title);

            // An HTML page served as the download is no zip, so unzipping fails and the
            // notification text starts with the unzip error message.
            download(host, 103, "e/20240302/102-p1.html");
            Notification brokenZip = notification(103);
            String unzipError = shadowOf(brokenZip).getContentText().toString();
            assertTrue(unzipError, unzipError.startsWith(text(R.string.notification_unzip_error_msg)));
            assertEquals(text(R.string.repeat), brokenZip.actions[0].title);
            // Neither failed download leaves a database row.
            assertNull(PublicationModel.dbGetPublication(101L));
            assertNull(PublicationModel.dbGetPublication(103L));

            // a zip that names a file in a folder but not the folder itself
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(host.dataDir, "editions/102/104.zip")))) {
                // No entry names the img folder, so the file img/104-img1.png found below shows
                // unzipping creates parent folders.
                for (String name : new String[] {"104-p1.html", "img/104-img1.png"}) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(name.getBytes(StandardCharsets.UTF_8));
                }
            }
            download(host, 104, "e/20240302/104.zip");
            assertEquals(1, PublicationModel.dbGetPublication(104L).get("downloaded"));
            assertTrue(new File(PublicationModel.getPublicationDir(104L), "img/104-img1.png").isFile());
            // The main pager still holds three pages: downloading publication 104 does not change
            // the shown edition.
            assertEquals(3, main.getPagerMain().getAdapter().getCount());

            // With the folder back, firing the repeat action of the first notification downloads
            // 101 again and its notification turns to finished.
            assertTrue(away.renameTo(edition));
            serverError.actions[0].actionIntent.send();
            host.settle();
            assertEquals(1, PublicationModel.dbGetPublication(101L).get("downloaded"));
            assertEquals(text(R.string.notification_download_finished), title(notification(101)));
        } finally {
            host.stop();
        }
    }

    private static void download(AppHost host, long id, String path) {
        PublicationModel model = new PublicationModel(id);
        // The revision is derived from the id, for example 101 gives 1011, the revision the server
        // path for 101 names.
        model.set("revision_id", id * 10 + 1);
        model.set("ymd", 20240301);
        model.set("latest", 0);
        model.set("download_url", host.server.getBaseUrl() + path);
        // The service intent comes from the model; settle waits for the download to end.
        ContextCompat.startForegroundService(app(), SrvPublicationDownload.getServiceIntent(model));
        host.settle();
    }
}
