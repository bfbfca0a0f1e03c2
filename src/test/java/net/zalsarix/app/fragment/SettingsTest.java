/*
 * Drives the app through AppHost under Robolectric to check the settings screen. One test changes
 * the auto-update preference and inspects the shadow AlarmManager, then confirms the
 * delete-downloads dialog and checks that the archive list, the publication row and the
 * publications directory are all empty. The other sets the two offline-download preferences and
 * reads the variant query parameter that App.buildUri produces under several simulated
 * connections. Each test creates its own AppHost and stops it in finally, so the host is released
 * even when an assertion fails.
 */
package net.zalsarix.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.AppHost;
import net.zalsarix.app.R;
import net.zalsarix.app.activity.ActMain;
import net.zalsarix.app.model.PublicationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The job: settings open, auto update schedules and cancels, deleting the downloads empties the edition list. */
    @Test
    public void settingsScheduleAutoUpdateAndDeleteDownloads() throws Exception {
        AppHost host = new AppHost();
        try {
            ActMain main = host.startMain();
            // Before anything is deleted the archive holds exactly one edition, so the later
            // emptiness check shows that the deletion removed it.
            assertEquals(1, archiveList(host).size());
            host.nina("nina://view?view=settings");
            assertTrue(host.openScreen() instanceof FrgScreenSettings);

            // The shadow exposes the alarms the app scheduled, so their trigger times can be read
            // without waiting for them.
            ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
            String[] entries = main.getResources().getStringArray(R.array.pref_auto_update_entries);
            // host.pref sets the preference and returns it; the test expects the summary to switch
            // to the entry at index 1 of pref_auto_update_entries for the value "15".
            assertEquals(entries[1], host.pref("auto_update", "15").getSummary());
            assertEquals(1, alarms.getScheduledAlarms().size());
            // The trigger time is in elapsed-realtime milliseconds, so subtracting the current
            // elapsed time gives the remaining delay; for "15" it must satisfy 840000 < due <=
            // 900000 ms, which allows for time passing between scheduling and this check.
            long due = alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
            assertTrue(due > 14 * 60 * 1000L && due <= 15 * 60 * 1000L);
            // Switching to "no" must show entry 0 and cancel the alarm, leaving none scheduled.
            assertEquals(entries[0], host.pref("auto_update", "no").getSummary());
            assertTrue(alarms.getScheduledAlarms().isEmpty());

            // With a null value the action preference is triggered, which opens the confirmation
            // dialog whose title is checked next.
            host.pref("action_delete_downloaded", null);
            assertEquals(main.getString(R.string.are_you_sure),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // The backend out of reach, so the app can't fetch the current edition again at once.
            host.server.stop();
            // Confirming runs the deletion; afterwards the archive list, the database row of
            // publication 102 and the publications directory must all be empty.
            host.dialog("positive");
            assertTrue(archiveList(host).isEmpty());
            assertNull(PublicationModel.dbGetPublication(102L));
            // list() returns the entries of the publications directory under the app's files dir;
            // a length of zero means every downloaded file was removed.
            assertEquals(0, new File(main.getFilesDir(), PublicationModel.PUBLICATIONS_DIR_NAME).list().length);
        } finally {
            host.stop();
        }
    }

    /** The variant App.buildUri sends: articles and galleries, each by its offline-download setting and the connection. */
    @Test
    public void variantFollowsOfflineDownloadSettingsAndConnection() throws Exception {
        AppHost host = new AppHost();
        try {
            host.startMain();
            host.nina("nina://view?view=settings");
            // Articles download only over Wi-Fi, and galleries over Wi-Fi or a fast mobile
            // connection.
            host.pref("offline_download_article", "wifi");
            host.pref("offline_download_gallery", "wifi/3g+");
            // The variant carries an article flag a and a gallery flag g as 1 or 0: Wi-Fi
            // satisfies both settings, LTE only the gallery's "wifi/3g+", EDGE neither, and no
            // connection sets neither flag.
            assertEquals("a1g1", variant(ConnectivityManager.TYPE_WIFI, 0));
            assertEquals("a0g1", variant(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
            assertEquals("a0g0", variant(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
            assertEquals("a0g0", variant(-1, 0));

            host.pref("offline_download_article", "wifi/3g+");
            host.pref("offline_download_gallery", "no");
            // UMTS is expected to count as 3g+ and so enables articles, while a gallery set to
            // "no" stays off even over Wi-Fi.
            assertEquals("a1g0", variant(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
            assertEquals("a1g0", variant(ConnectivityManager.TYPE_WIFI, 0));

            host.pref("offline_download_article", "no");
            host.pref("offline_download_gallery", "wifi");
            // An article setting of "no" keeps articles off even over Wi-Fi.
            assertEquals("a0g1", variant(ConnectivityManager.TYPE_WIFI, 0));
        } finally {
            host.stop();
        }
    }

    /** The variant with the given active connection (type -1: none). */
    @SuppressWarnings("deprecation")
    private static String variant(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so the app sees no connection; otherwise a
        // connected NetworkInfo of the given type and subtype is installed. These NetworkInfo
        // calls are deprecated, which is why the method suppresses deprecation warnings.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
        // The variant is read from the query string of the URI built for the "start" request, so
        // the connection state is evaluated when buildUri runs.
        return Uri.parse(App.buildUri("start", null)).getQueryParameter("variant");
    }

    /**
     * Turns the callback-based getArchiveList into a list; host.settle runs the pending work so
     * the callback has fired before the list is returned, otherwise the list could still be empty.
     */
    private static List<Map<String, Object>> archiveList(AppHost host) {
        final List<Map<String, Object>> list = new ArrayList<>();
        PublicationModel.getArchiveList(new PublicationModel.OnArchiveList() {
            @Override
            public void onArchiveListReceived(List<Map<String, Object>> archive) {
                list.addAll(archive);
            }
        });
        host.settle();
        return list;
    }
}
