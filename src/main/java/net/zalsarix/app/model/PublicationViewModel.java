/*
 * Holds the publication on screen as LiveData and fills it from background tasks that read rows
 * through PublicationModel's database helpers. Server checks go through TaskPublicationRequest
 * with a URI from App.buildUri. The ViewModel reacts to its up-to-date, needs-update, failed and
 * tester callbacks. Background work uses postValue, and a loaded model replaces the current one
 * only when its revision id differs, which spares observers a redundant update. Messages for the
 * user go out as NinaRequest "toast" and "alert" broadcasts.
 */
package net.zalsarix.app.model;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.account.Account;
import net.zalsarix.app.db.SourcePublication;
import net.zalsarix.app.task.TaskPublicationRequest;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class PublicationViewModel extends AndroidViewModel {
    private static final String TAG = "PublicationViewModel";

    /**
     * Null while nothing is shown; observers get every posted model.
     */
    private final MutableLiveData<PublicationModel> currentPublication = new MutableLiveData<>();

    public PublicationViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<PublicationModel> getCurrentPublication() {
        return currentPublication;
    }

    /**
     * Uses setValue, which LiveData allows only on the main thread.
     */
    public void clearCurrentPublication() {
        this.currentPublication.setValue(null);
    }

    /**
     * Sets "latest" on the in-memory model only, not in the database. The value read from a
     * background thread may not yet include a postValue still queued.
     */
    public void loadLatestPublication() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                PublicationModel latest = PublicationModel.dbGetLatest();
                if (latest != null) {
                    PublicationModel currentPublicationModel = getCurrentPublication().getValue();
                    if (currentPublicationModel == null || !Objects.equals(currentPublicationModel.getRevisionId(), latest.getRevisionId())) {
                        latest.set("latest", 1);
                        currentPublication.postValue(latest);
                    }
                } else {
                    Log.v(TAG, "loadLatestPublication, no item in database");
                }
            }
        });
    }

    /**
     * When the row is missing, an "alert" broadcast asks the user to download the edition first;
     * nothing is posted.
     */
    public void loadSpecificPublication(final Long publication_id) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                NinaRequest ninaRequest = new NinaRequest(TAG);
                PublicationModel selectedPublication = PublicationModel.dbGetPublication(publication_id);
                if (selectedPublication != null) {
                    PublicationModel currentPublicationModel = getCurrentPublication().getValue();
                    if (currentPublicationModel == null || !Objects.equals(currentPublicationModel.getRevisionId(), selectedPublication.getRevisionId())) {
                        currentPublication.postValue(selectedPublication);
                    }
                } else {
                    Log.v(TAG, "loadSpecificPublication: " + publication_id + ", no item in database");
                    ninaRequest.setAction("alert");
                    ninaRequest.addParam("text", App.getAppContext().getString(R.string.first_must_be_downloaded));
                    ninaRequest.sendBroadcast();
                }
            }
        });
    }

    /**
     * Shows the stored latest edition first, then asks the server through the "start" URI whether
     * a newer one exists.
     */
    public void requestStartPublication() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final PublicationModel latest = PublicationModel.dbGetLatest();
                Log.v(TAG, "requestStartPublication, latest item: " + latest);
                if (latest != null) {
                    PublicationModel currentPublicationModel = getCurrentPublication().getValue();
                    if (currentPublicationModel == null || !Objects.equals(currentPublicationModel.getRevisionId(), latest.getRevisionId())) {
                        latest.set("latest", 1);
                        currentPublication.postValue(latest);
                    }
                }

                // With no local edition, the archive check runs for id 0 and the revision vars
                // become empty strings.
                boolean shouldBeArchived = PublicationModel.shouldBePublicationArchived(
                        true,
                        latest != null ? latest.getPublicationId() : 0L
                );

                Map<String, Object> urlVars = new HashMap<>();
                urlVars.put("revision_id", latest != null ? latest.getRevisionId() : "");
                urlVars.put("revision_variant", latest != null ? latest.getVariant() : "");
                String requestUri = App.buildUri("start", urlVars);

                // The third argument is true here, where requestSpecificPublication passes whether
                // the stored row is flagged latest.
                TaskPublicationRequest.request(
                        requestUri,
                        shouldBeArchived,
                        true,
                        new TaskPublicationRequest.OnRequestResult() {
                    @Override
                    public void onRequestResultUpToDate(Map<String, Object> response) {
                        Log.v(TAG, "requestStartPublication, onRequestResultUpToDate");
                        // Stamps the checked time, saves it off the calling thread and toasts the
                        // edition date.
                        if (latest != null) {
                            // magazine is up to date
                            latest.setCheckedTime(System.currentTimeMillis());
                            SourcePublication sourcePublication = new SourcePublication();
                            sourcePublication.updateAsync(latest);
                            // broadcast up to date notification
                            NinaRequest ninaRequest = new NinaRequest(TAG);
                            ninaRequest.setAction("toast");
                            ninaRequest.addParam("text", App.getAppContext().getString(R.string.edition_up_to_date, latest.getDate()));
                            ninaRequest.sendBroadcast();
                        }
                    }
                    @Override
                    public void onRequestResultNeedsUpdate(PublicationModel latestPublication) {
                        Log.v(TAG, "requestStartPublication, onRequestResultNeedsUpdate");

                        // The new model is posted only when nothing is shown yet. Afterwards the
                        // latest flag is cleared on every stored row on a separate background
                        // task.
                        latestPublication.set("latest", 1);
                        if (currentPublication.getValue() == null) {
                            currentPublication.postValue(latestPublication);
                        }
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                PublicationModel.dbUnmarkLatestAll();
                            }
                        });
                    }
                    @Override
                    public void onRequestFailed() {
                        Log.v(TAG, "requestStartPublication, onRequestFailed");
                    }
                    @Override
                    public void onRequestTester(boolean isTester) {
                        Log.v(TAG, "onRequestTester: " + isTester);
                        // The server's tester flag is stored on the account in every request path.
                        Account.saveAsTester(isTester);
                    }
                });
            }
        });
    }

    /**
     * archived is passed straight to the request. The stored row counts as latest only if its
     * "latest" value is exactly Integer 1.
     */
    public void requestSpecificPublication(final Long publicationId, final boolean archived) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final PublicationModel existingPublication = PublicationModel.dbGetPublication(publicationId);
                Log.v(TAG, "requestSpecificPublication: " + publicationId + ", archived: " + archived + ", latest item: " + existingPublication);

                final boolean isLatestPublication = existingPublication != null && Objects.equals(existingPublication.get("latest"), 1);

                String requestUri;
                Map<String, Object> urlVars = new HashMap<>();
                urlVars.put("publication_id", publicationId);
                urlVars.put("revision_id", existingPublication != null ? existingPublication.getRevisionId() : "");
                urlVars.put("revision_variant", existingPublication != null ? existingPublication.getVariant() : "");
                requestUri = App.buildUri("publication", urlVars);

                TaskPublicationRequest.request(
                        requestUri,
                        archived,
                        isLatestPublication,
                        new TaskPublicationRequest.OnRequestResult() {
                    @Override
                    public void onRequestResultUpToDate(Map<String, Object> response) {
                        Log.v(TAG, "requestSpecificPublication, onRequestResultUpToDate");
                        if (existingPublication != null) {
                            // magazine is up to date
                            existingPublication.setCheckedTime(System.currentTimeMillis());
                            SourcePublication sourcePublication = new SourcePublication();
                            sourcePublication.updateAsync(existingPublication);
                            // broadcast up to date notification
                            NinaRequest ninaRequest = new NinaRequest(TAG);
                            ninaRequest.setAction("toast");
                            ninaRequest.addParam("text", App.getAppContext().getString(R.string.edition_up_to_date, existingPublication.getDate()));
                            ninaRequest.sendBroadcast();
                        }
                    }
                    @Override
                    public void onRequestResultNeedsUpdate(PublicationModel publication) {
                        // Only logs: the returned model is not posted here.
                        Log.v(TAG, "requestSpecificPublication, onRequestResultNeedsUpdate");
                    }
                    @Override
                    public void onRequestFailed() {
                        // A failed download is reported as an "alert" with the download error
                        // title and message.
                        Log.v(TAG, "requestSpecificPublication, onRequestFailed");
                        NinaRequest ninaRequest = new NinaRequest(TAG);
                        ninaRequest.setAction("alert");
                        ninaRequest.addParam("title", App.getAppContext().getString(R.string.notification_download_error_title));
                        ninaRequest.addParam("text", App.getAppContext().getString(R.string.notification_download_error_msg));
                        ninaRequest.sendBroadcast();
                    }
                    @Override
                    public void onRequestTester(boolean isTester) {
                        Log.v(TAG, "onRequestTester: " + isTester);
                        Account.saveAsTester(isTester);
                    }
                });
            }
        });
    }
}
