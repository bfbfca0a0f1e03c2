/*
 * Drives the archive web screen, which lists downloaded publications next to the latest ones from
 * the backend and gives each a download status. ready() starts both refreshes. The archive list
 * fills downloadedIds and latestPublicationId. The backend list fills latestIds and flags the
 * entry matching latestPublicationId. Each refresh then sends a status map built from downloaded
 * ids plus the download service's waiting queue. The service is bound in onStart and unbound in
 * onStop, and download and deletion requests push per-publication status changes and re-run the
 * refreshes.
 */
package net.zalsarix.app.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.service.SrvPublicationDownload;
import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.HTime;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

import okhttp3.Call;
import okhttp3.Response;

public class FrgScreenArchive extends FrgScreenWithTitle {

    private static final String TAG = "FrgScreenArchive";

    private SrvPublicationDownload service;
    /**
     * True from a successful bindService call until onStop unbinds or the service disconnects;
     * guards both the unbind and the queue query.
     */
    private boolean serviceBounded;
    public FrgScreenArchive() {
        title = App.getAppContext().getString(R.string.menu_user_archive);
        url = "file:///android_asset/view/archive.html";
        shouldBeRemovedOnClose = true;
    }
    /**
     * Both callbacks arrive asynchronously after bindService, so service can still be null while
     * serviceBounded is already true.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            log("onServiceDisconnected: " + className);
            serviceBounded = false;
            service = null;
        }
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            log("onServiceConnected: " + className);
            serviceBounded = true;
            SrvPublicationDownload.LocalBinder b = (SrvPublicationDownload.LocalBinder) binder;
            service = b.getServiceInstance();
        }
    };

    /*****************************************************************************
     *                               fields
     *****************************************************************************/

    private List<Long> downloadedIds; // current downloaded ids
    private List<String> latestIds; // current latest ids
    /**
     * When no archived publication is marked latest this stays null, and the latest-list refresh
     * then compares ids against the text "null".
     */
    private Long latestPublicationId; // downloaded publication marked as latest

    /*****************************************************************************
     *                             lifecycle
     *****************************************************************************/

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getContext(), SrvPublicationDownload.class);
            // The return value only says whether binding was started; the service instance arrives
            // later in onServiceConnected.
            serviceBounded = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        // Unbinding a connection that is not bound throws, hence the flag check.
        if (serviceBounded && getActivity() != null) {
            getActivity().unbindService(serviceConnection);
            serviceBounded = false;
        }
        super.onStop();
    }

    @Override
    protected void ready() {
        super.ready();
        // Both run asynchronously; the latest list reads latestPublicationId, so its latest flags
        // reflect whichever archive refresh finished before its response.
        refreshContentDataArchiveList();
        refreshContentDataLatestList();
    }

    @Override
    public void onWebNinaRequest(NinaRequest request) {
        switch (request.getAction()) {
            case "refresh":
                log("onWebNinaRequest: " + request);
                // refresh only possible after one second after last refresh
                long now = System.currentTimeMillis();
                // Example: a refresh at 5000 ms sets lastRefreshWas; one at 5800 ms gives 6000 >
                // 5800 and is dropped, while one at 6000 ms or later goes through.
                if (lastRefreshWas + 1000 > now) {
                    Log.w(TAG, "onWebNinaRequest, refresh TOO FAST, cancel");
                    // Returning here also skips the superclass handler for this request.
                    return;
                }
                lastRefreshWas = now;
                refreshContentDataLatestList();
                break;
            default:
                super.onWebNinaRequest(request);
        }
    }

    /** archive */
    protected void refreshContentDataArchiveList() {
        log("refreshContentDataArchiveList");
        PublicationModel.getArchiveList(new PublicationModel.OnArchiveList() {
            @Override
            public void onArchiveListReceived(List<Map<String, Object>> publications) {
                contentDataClear();
                contentDataPut("archive", publications != null ? publications : new ArrayList<Map<String, Object>>());
                contentDataSend();
                // Rebuilt on every response, so publications gone from the archive drop out of the
                // downloaded set.
                downloadedIds = new ArrayList<>();
                latestPublicationId = null;
                if (publications != null) {
                    for (Map<String, Object> publication : publications) {
                        Long pubId = (Long) publication.get("publication_id");
                        downloadedIds.add(pubId);
                        // is latest?
                        if (Objects.equals(publication.get("latest"), 1)) {
                            latestPublicationId = pubId;
                        }
                    }
                    // Status is sent only when the archive returned a list.
                    refreshContentDataStatusDownloadedAndWait();
                }
            }
        });
    }

    /** latest */
    protected void refreshContentDataLatestList() {
        log("refreshContentDataLatestList");
        // Replaced before the request goes out, so anyone still holding the old list keeps its
        // previous contents.
        latestIds = new ArrayList<>();
        Backend.call(App.buildUri("latest", null), new Backend.BackendCallback() {

            @Override
            public void onResponse(Call call, Response response, Map<String, Object> data, String body) {
                log("refreshContentDataLatestList, onResponse: " + data);
                if (data != null) {
                    List<Map<String, Object>> latest = (List<Map<String, Object>>) data.get("latest");
                    if (latest != null) {
                        for (int i = 0; i < latest.size(); i++) {
                            Map<String, Object> p = latest.get(i);
                            // Rewrites each entry in place: img becomes
                            // PublicationModel.getUrlForId's result for the id, uri and image
                            // name, and latest is 1 only for the id matching the archive's latest
                            // publication.
                            p.put("img", PublicationModel.getUrlForId(false, (String) p.get("publication_id"), (String) p.get("uri"), (String) p.get("img")));
                            String pub = "" + FrgScreenArchive.this.latestPublicationId;
                            p.put("latest", Objects.equals(p.get("publication_id"), pub) ? 1 : 0);
                            String ymd = (String) p.get("ymd");
                            // A missing ymd gives 0 ms, and both human-readable fields are
                            // formatted from that instant; a non-numeric ymd throws
                            // NumberFormatException.
                            long ms = ymd != null? HTime.ymd2ms(Integer.parseInt(ymd)) : 0;
                            p.put("ymd_hr", HTime.ms2DateText(ms, App.getLocale()));
                            p.put("day_hr", HTime.ms2Day(ms, App.getLocale()));
                            latest.set(i, p);
                            latestIds.add((String) p.get("publication_id"));
                        }
                        contentDataClear();
                        contentDataPut("latest", latest);
                        contentDataSend();
                        // Re-sends status so waiting and downloaded markers apply to the freshly
                        // listed entries.
                        refreshContentDataStatusDownloadedAndWait();
                    }
                }
            }

            @Override
            public void onFailure(Call call, int statusCode, Object data, Exception e) {
                Log.e(TAG, "refreshContentDataLatestList, onFailure, code: " + statusCode + ", msg: " + data + ", exception: " + e);
                contentDataClear();
                // On failure latest is sent as null rather than as an empty list.
                contentDataPut("latest", null);
                contentDataSend();
            }

        });
    }

    /** status */
    @SuppressWarnings("ConstantConditions")
    protected void refreshContentDataStatusDownloadedAndWait() {
        // Keys are publication ids as strings, each mapped to a one-entry map holding its status.
        Map<String, Map<String, String>> status = new HashMap<>();
        log("refreshContentDataStatusDownloadedAndWait, serviceBounded: " + serviceBounded + ", service: " + service);
        if (serviceBounded && service != null) {
            List<Long> waitIds = service.getWaitingTaskIds();
            log("refreshContentDataStatusDownloadedAndWait, waitIds: " + waitIds);
            // Queue entries are only read while the service is connected; otherwise the map holds
            // downloaded ids only.
            for (Long waitId : waitIds) {
                Map<String, String> s = new HashMap<>();
                s.put("status", "wait");
                status.put("" + waitId, s);
            }
        }
        if (downloadedIds != null) {
            // Downloaded entries are added after waiting ones, so an id present in both ends up
            // downloaded; for example id 7 first maps to wait, then is overwritten.
            for (Long downloadedId : downloadedIds) {
                Map<String, String> s = new HashMap<>();
                s.put("status", "downloaded");
                status.put("" + downloadedId, s);
            }
        }
        log("refreshContentDataStatusDownloadedAndWait: " + status);
        // An empty map is never sent.
        if (status.size() > 0) {
            contentDataClear();
            contentDataPut("status", status);
            contentDataSend();
        }
    }

    /** request */
    @Override
    protected void executeNinaRequest(NinaRequest request) {
        String pId = request.getParam("publication_id");
        switch (request.getAction()) {

            case "publication-download-wait":
                Map<String, Map<String, String>> downloadWait = new HashMap<>();
                Map<String, String> download = new HashMap<>();
                download.put("status", "wait");
                // Marks just this publication as waiting without rebuilding the whole status map.
                downloadWait.put(pId, download);
                contentDataClear();
                contentDataPut("status", downloadWait);
                contentDataSend();
                break;

            case "publication-download-progress":
                Map<String, Map<String, String>> downloadProgress = new HashMap<>();
                Map<String, String> progress = new HashMap<>();
                progress.put("status", "downloading");
                progress.put("progress", request.getParam("percent"));
                downloadProgress.put(pId, progress);
                contentDataClear();
                contentDataPut("status", downloadProgress);
                contentDataSend();
                break;

            case "publication-download-completed":
                // Re-reads the archive, which later re-sends the full status map; the update below
                // marks this publication downloaded at 100 without waiting for that.
                refreshContentDataArchiveList();
                Map<String, Map<String, Object>> downloadCompleted = new HashMap<>();
                Map<String, Object> completed = new HashMap<>();
                completed.put("status", "downloaded");
                // Stored as an Integer, which is why this map is Object-valued unlike the String
                // maps in the other cases.
                completed.put("progress", 100);
                downloadCompleted.put(pId, completed);
                contentDataClear();
                contentDataPut("status", downloadCompleted);
                contentDataSend();
                break;

            case "publication-deleted":
                refreshContentDataArchiveList();
                List<String> delIds = request.getParams("ids");
                if (delIds == null) {
                    // Without explicit ids, every id from the current latest list is reset; the
                    // old list object is captured before the refresh below replaces latestIds.
                    delIds = latestIds;
                    refreshContentDataLatestList();
                }
                // latestIds is null only before the first latest refresh, and then no status is
                // sent.
                if (delIds != null) {
                    Map<String, Map<String, String>> deleted = new HashMap<>();
                    for (String id : delIds) {
                        Map<String, String> downloadable = new HashMap<>();
                        downloadable.put("status", "downloadable");
                        deleted.put(id, downloadable);
                    }
                    contentDataClear();
                    contentDataPut("status", deleted);
                    contentDataSend();
                }
                break;

        }

        // Every request, handled or not, is passed on to the superclass.
        super.executeNinaRequest(request);
    }

}
