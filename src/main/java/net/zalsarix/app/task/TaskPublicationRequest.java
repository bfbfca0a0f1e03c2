/*
 * Asks the backend whether a publication needs an update, and when it does, builds a
 * PublicationModel from the response manifest and starts the download foreground service for it.
 * request passes the URL to Backend.call. The response handler then checks for a status key,
 * reports the user's tester flag, and branches on "uptodate" versus "needsupdate", checking the
 * manifest and publication entries step by step. A missing key, null value, unparsable or zero
 * number, unknown status or transport failure ends in onRequestFailed. Each run reaches at most
 * one result callback besides the tester one, and every callback call is guarded against a null
 * callback.
 */
package net.zalsarix.app.task;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.zalsarix.app.App;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.service.SrvPublicationDownload;
import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.Response;

public class TaskPublicationRequest {

    private static final String TAG = "TaskPublicationRequest";

    /**
     * onRequestTester can fire on the same response just before any of the other three.
     */
    public interface OnRequestResult {
        void onRequestFailed();
        void onRequestTester(boolean isTester);
        void onRequestResultUpToDate(Map<String, Object> data);
        void onRequestResultNeedsUpdate(PublicationModel publicationModel);
    }

    /**
     * archived and latest become 1 or 0 flags on the model.
     */
    public static void request(String url, final boolean archived, final boolean latest, final OnRequestResult requestCallback) {

        Backend.call(url, new Backend.BackendCallback() {

            @Override
            public void onResponse(final Call call, final Response response, final Map<String, Object> responseData, String responseCode) {
                Log.v(TAG, "request, onResponse: "+responseData);

                // Without a status key the request fails, before the tester flag is reported.
                if (!responseData.containsKey("status")) {
                    Log.e(TAG, "request, onResponse, missing status key!");

                    if (requestCallback != null) {
                        requestCallback.onRequestFailed();
                    }

                    return;
                }

                // Runs before the status is inspected, so the tester flag is reported even when
                // the status is unknown or the manifest turns out invalid.
                TaskPublicationRequest.testerCallbackIfNeeded(responseData, requestCallback);

                // A status key whose value is null fails both comparisons below and ends as an
                // unknown status.
                final String status = (String) responseData.get("status");

                Log.v(TAG, "request, onResponse, status: "+status);

                if ("uptodate".equals(status)) {

                    // nothing to do, up-to-date
                    Log.v(TAG, "request, onResponse, UP TO DATE, do nothing");

                    if (requestCallback != null) {
                        requestCallback.onRequestResultUpToDate(responseData);
                    }

                    return;

                }

                // Any value other than the two known ones, for example "error", fails the request
                // here.
                if (!"needsupdate".equals(status)) {
                    Log.e(TAG, "request, onResponse, unknown status");

                    if (requestCallback != null) {
                        requestCallback.onRequestFailed();
                    }

                    return;
                }

                if (!responseData.containsKey("manifest")) {
                    Log.e(TAG, "request, onResponse, missing 'manifest' key");

                    if (requestCallback != null) {
                        requestCallback.onRequestFailed();
                    }

                    return;
                }

                // Unchecked cast of the manifest value; the null check below covers a key whose
                // value is null.
                final Map manifestMap = (Map) responseData.get("manifest");

                if (manifestMap == null) {
                    Log.e(TAG, "request, onResponse, manifest is null");

                    if (requestCallback != null) {
                        requestCallback.onRequestFailed();
                    }

                    return;
                }

                if (!manifestMap.containsKey("publication")) {
                    Log.e(TAG, "request, onResponse, missing 'publication' key");

                    if (requestCallback != null) {
                        requestCallback.onRequestFailed();
                    }

                    return;
                }

                final Map pubObj = (Map) manifestMap.get("publication");

                if (pubObj == null) {
                    Log.e(TAG, "request, onResponse, publication is null");

                    if (requestCallback != null) {
                        requestCallback.onRequestFailed();
                    }

                    return;
                }

                Long pubId;
                Long revId;
                Integer ymd;

                try {

                    // Each value must be a string of digits such as "42"; a missing value throws
                    // from requireNonNull, a non-string value fails the cast, and text such as
                    // "abc" fails parsing, all caught below.
                    pubId = Long.parseLong((String) Objects.requireNonNull(pubObj.get("publication_id")));
                    revId = Long.parseLong((String) Objects.requireNonNull(pubObj.get("revision_id")));
                    ymd = Integer.parseInt((String) Objects.requireNonNull(pubObj.get("ymd")));

                } catch (Exception ex) {
                    Log.e(TAG, "request, onResponse, parse numbers exception: "+ex);

                    if (requestCallback != null) {
                        requestCallback.onRequestFailed();
                    }

                    return;
                }

                // The boxed values are unboxed for comparison, so a publication with ymd "0" is
                // rejected even though it parsed.
                if (pubId == 0 || revId == 0 || ymd == 0) {
                    Log.e(TAG, "request, onResponse, params are zero");

                    if (requestCallback != null) {
                        requestCallback.onRequestFailed();
                    }

                    return;
                }

                // One timestamp is shared, so inserted, updated and checked start equal.
                final long ts = System.currentTimeMillis();

                final PublicationModel publicationModel = new PublicationModel(pubId);

                publicationModel.set("revision_id", revId);
                publicationModel.set("ymd", ymd);
                // variant and download_url come from the top-level response rather than the
                // manifest and are stored as null when absent.
                publicationModel.set("variant", responseData.get("revision_variant"));
                publicationModel.set("uri", pubObj.get("uri"));
                publicationModel.set("img", pubObj.get("img"));
                publicationModel.set("inserted", ts);
                publicationModel.set("updated", ts);
                publicationModel.set("checked", ts);
                publicationModel.set("downloaded", 0);
                publicationModel.set("archived", archived ? 1 : 0);
                publicationModel.set("latest", latest ? 1 : 0);
                publicationModel.set("download_url", responseData.get("download_url"));
                // A manifest without "struct" passes null to setStructure.
                publicationModel.setStructure((List)manifestMap.get("struct"));

                final Intent intent = SrvPublicationDownload.getServiceIntent(publicationModel);

                // The service start is requested before the callback, so the download is already
                // requested when onRequestResultNeedsUpdate runs.
                ContextCompat.startForegroundService(App.getAppContext(), intent);

                if (requestCallback != null) {
                    requestCallback.onRequestResultNeedsUpdate(publicationModel);
                }
            }

            @Override
            public void onFailure(Call call, int statusCode, Object responseObj, Exception exception) {
                Log.e(TAG, "request, onFailure, code: "+statusCode+", msg: "+responseObj+", exception: "+exception);
                if (requestCallback != null) {
                    requestCallback.onRequestFailed();
                }
            }
        });
    }

    /**
     * Calls onRequestTester only when "user" is a map that has a "tester" key, and stays silent
     * otherwise. The flag is true only for the exact string "1", so a numeric 1 or "true" yields
     * false.
     */
    private static void testerCallbackIfNeeded(final Map<String, Object> responseData, final OnRequestResult requestCallback) {

        if (requestCallback == null) {
            Log.v(TAG, "testerCallbackIfNeeded, requestCallback is null, cancel");
            return;
        }

        if (!responseData.containsKey("user")) {
            Log.v(TAG, "testerCallbackIfNeeded, no user key, cancel");
            return;
        }

        final Object userObj =responseData.get("user");

        if (!(userObj instanceof Map)) {
            Log.v(TAG, "testerCallbackIfNeeded, user is not map, cancel");
            return;
        }

        // Unchecked cast; only the "tester" key is read, so the map's other content is never
        // inspected.
        Map<String, Object> userMap = (Map<String, Object>)userObj;

        if (!userMap.containsKey("tester")) {
            Log.v(TAG, "testerCallbackIfNeeded, no user tester, cancel");
            return;
        }

        requestCallback.onRequestTester("1".equals(userMap.get("tester")));
    }

}
