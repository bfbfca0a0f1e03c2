package net.zalsarix.app.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Objects;

import net.zalsarix.app.R;
import net.zalsarix.app.activity.ActMain;
import net.zalsarix.app.db.SourcePublication;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.service.SrvPublicationDownload;
import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

/*
 * download publication from source and unzip on device
 * Data exchange with UI via: NinaRequest sendBroadcast
 */

public class TaskPublicationSave {

    private static final String TAG = "TaskPublicationSave";
    private static final String NOTIFICATION_CHANNEL_ID = "download";
    /**
     * Localized channel name, read once in the constructor and used only when the channel is first
     * created on API 26 and above.
     */
    private final String NOTIFICATION_CHANNEL_NAME;
    private static final String DOWNLOAD_ZIP_FILE_NAME = "download.zip";
    private final PublicationModel model;
    private final Context ctx;
    private final NotificationManager notificationManager;
    private final String titleDownload;
    private final String titleUnzip;
    private final String titleFinished;
    private final String titleError;
    /**
     * Set by download() and read by the unzip task and deleteZip(); it stays null until a download
     * has started, which deleteZip() allows for.
     */
    private File zipFile;
    private int state;
    public static final int
        STATE_TODO = 0,         // Task can be executed
        STATE_WORKING = 1,      // Task is running
        STATE_DONE = 2,         // Task successful finished
        STATE_ERROR = 3,        // Task has error
        STATE_CANCELED = 4;     // Task has been stopped
    private TaskFileDownload downloadTask;
    private TaskUnzip unzipTask;
    /**
     * Kept so that notificationProgressUpdate() can change only the title, text and progress of
     * the same notification, which needs notificationProgress() to have run first;
     * notificationInfo() replaces it with a fresh builder.
     */
    private NotificationCompat.Builder nb;
    /**
     * Last notification posted, kept so that lastNotification() and getNotification() can hand it
     * out again.
     */
    private Notification notification;


    public TaskPublicationSave(Context ctx, PublicationModel publicationModel) {
        this.ctx = ctx;
        model = publicationModel;
        state = STATE_TODO;
        notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // string cache for notification channel, progress and error
        NOTIFICATION_CHANNEL_NAME = ctx.getString(R.string.notification_channel_service_download);
        titleDownload = ctx.getString(R.string.notification_download_title);
        titleUnzip = ctx.getString(R.string.notification_unzip_title);
        titleFinished = ctx.getString(R.string.notification_download_finished);
        titleError = ctx.getString(R.string.notification_download_error_title);
    }

    public void start() {

        Log.v(TAG, "start: " + model);
        if (model == null) {
            // model must be filled with publication data
            state = STATE_ERROR;
            // Without a model the completed broadcast carries only the status, because
            // sendBroadcastCompleted() skips the model fields.
            sendBroadcastCompleted("error");
            return;
        }

        // task starts downloading
        state = STATE_WORKING;

        // create notification, start download progress
        notificationProgress(titleDownload, "");
        download();
    }

    public boolean hasPriority() {
        // model has information about priority
        if (model == null) return false;
        // True only when the model's "latest" value equals the Integer 1; a missing key or any
        // other value gives false.
        return Objects.equals(model.get("latest"), 1);
    }

    private void download() {
        Log.v(TAG, "download");
        // The variant becomes part of the cache file name: for publication 12, revision 3 and
        // variant de the archive is 12_3_de_download.zip, so different revisions or variants of
        // one publication do not overwrite each other's archive.
        String variant = model.getVariant();

        // download url is taken from the model
        String downloadUrl = model.get("download_url") + "";

        // using file name with eventually more than one publication in cache by publication_id and variant
        zipFile = new File(ctx.getCacheDir(), model.getPublicationId() + "_" + model.getRevisionId() + "_" + variant + "_" + DOWNLOAD_ZIP_FILE_NAME);

        // start file downloading
        downloadTask = new TaskFileDownload(downloadUrl, zipFile, new TaskFileDownload.OnFileDownloaderChange() {

            // callback onDownloadComplete, call unzip
            @Override
            public void onDownloadComplete(String filePath) {
                Log.v(TAG, "onDownloadComplete");
                // start unzipping at onDownloadComplete
                unzip();
            }

            @Override
            public void onDownloadError(int error) {
                Log.v(TAG, "onDownloadError: " + error);
                state = STATE_ERROR;
                deleteZip();
                sendBroadcastCompleted("error");

                // put bad news to notification info
                String txt = ctx.getString(R.string.notification_download_error_msg);
                // Error codes other than the three handled here keep the generic download error
                // message read just above.
                switch (error) {
                    case TaskFileDownload.ERROR_NETWORK:
                        txt = ctx.getString(R.string.error_network_connection);
                        break;
                    case TaskFileDownload.ERROR_SERVER:
                        txt = ctx.getString(R.string.error_server);
                        break;
                    case TaskFileDownload.ERROR_SPACE:
                        txt = ctx.getString(R.string.error_space);
                        break;
                }
                // Passing true adds a repeat action to the final notification, which sends the
                // model back to the download service.
                notificationInfo(titleError, txt, true);
            }

            @Override
            public void onDownloadCancel() {
                // A cancel in the download task and a cancel in the unzip task end in the same
                // cleanup.
                postCancelation();
            }

            @Override
            public void onProgress(Long[] values) {
                // show labels in notification and broadcast
                String txt = HFileSystem.readableFileSize(values[0].intValue()) + " / " + HFileSystem.readableFileSize(values[1].intValue());
                // values[0] is the number of bytes received and values[1] the total, since the
                // notification bar takes values[1] as its maximum; both are narrowed to int here.
                notificationProgressUpdate(titleDownload, txt, values[1].intValue(), values[0].intValue());
                // The download fills 0 to 90 percent of the overall bar, and unzipping fills the
                // remaining 90 to 100.
                sendBroadcastProgress(titleDownload, txt, calculatePercent(0,90, values[0], values[1]));
            }

        });

        // start download
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void unzip() {
        Log.v(TAG, "unzip");
        // called on call by onDownloadComplete

        // target directory
        File targetDir = model.getPublicationDir();

        // The unzip task reads zipFile, so it depends on download() having set it; it is created
        // only from onDownloadComplete.
        unzipTask = new TaskUnzip(zipFile, targetDir, new TaskUnzip.OnUnzipChange() {

            @Override
            public void onUnzipComplete(long count) {
                Log.v(TAG, "onUnzipComplete, count: " + count);
                saveRecordDownloaded();         // store in device database, then inform UI
                deleteZip();                    // call before notificationInfo()

                // show bubble on status bar
                notificationInfo(titleFinished, model.getDate(), false);
            }

            @Override
            public void onUnzipError(final Long[] result) {
                // result holds extracted and total zip entries, for example 0/12 when an entry
                // could not be written; the same pair appears in brackets in the message below.
                Log.v(TAG, "onUnzipError, result: " + result[0] + "/" + result[1]);
                state = STATE_ERROR;
                deleteZip();    // call before notificationInfo()
                sendBroadcastCompleted("error");    // inform UI

                // put bad news to notification info
                String txt = ctx.getString(R.string.notification_unzip_error_msg) + " (" + result[0] + "/" + result[1] + ")";
                notificationInfo(titleError, txt, true);
            }

            @Override
            public void onUnzipCancel() {
                postCancelation();
            }

            @Override
            public void onProgress(Long[] values) {
                // show labels in notification and broadcast
                String txt = values[0] + " / " + values[1];
                notificationProgressUpdate(titleUnzip, txt, values[1].intValue(), values[0].intValue());
                // The last 10 percent is driven by entries rather than bytes: with 3 of 4 entries
                // done, 90 + 10*3/4 in whole numbers gives 97.
                sendBroadcastProgress(titleUnzip, txt, calculatePercent(90,100, values[0], values[1]));
            }
        });

        // start unzipping in background
        unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Either task may still be null or already done; only existing tasks that are not yet
     * cancelled get an interrupting cancel, and their cancel callbacks lead to postCancelation().
     */
    public void cancel() {
        // try to cancel running processes
        Log.v(TAG, "cancel: " + model.getPublicationId());
        if (unzipTask != null && !unzipTask.isCancelled()) unzipTask.cancel(true);
        if (downloadTask != null && !downloadTask.isCancelled()) downloadTask.cancel(true);
    }

    private void deleteZip() {
        // delete zip from cache dir
        Log.v(TAG, "deleteZip: " + zipFile);
        // Because of the isFile() check, repeated calls do nothing once the file is gone.
        if (zipFile != null && zipFile.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            zipFile.delete();
        }
    }

    private void postCancelation() {
        // called from download or unzip task
        Log.v(TAG, "postCancelation: " + model.getPublicationId());
        state = STATE_CANCELED;
        deleteZip();
        sendBroadcastCompleted("cancel");

        // show bubble on status bar
        String txt = ctx.getString(R.string.notification_download_canceled);
        // The cancel notice uses the finished title and, like an error, carries the repeat action.
        notificationInfo(ctx.getString(R.string.notification_download_finished), txt, true);
    }

    private void saveRecordDownloaded() {
        Log.v(TAG, "saveRecordDownloaded: " + model.getPublicationId());
        // The state becomes DONE at once, while the database write and the "ok" broadcast follow
        // later on a background thread, so getState() can report DONE before the row is stored.
        state = STATE_DONE;
        // AsyncTask.execute hands the runnable to the shared serial executor, which keeps the
        // database work off the calling thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                long ts = System.currentTimeMillis();
                SourcePublication srcDev = new SourcePublication();

                // revision has only one record in publication table
                // ensure no other existing by deletion
                srcDev.query("DELETE FROM publication WHERE publication_id='" + model.getPublicationId() + "'");

                // The downloaded flag and one shared timestamp for updated and checked are set on
                // the model before the insert, so the stored row carries them.
                model.set("downloaded", 1);
                model.set("updated", ts);
                model.set("checked", ts);
                srcDev.insert(model);

                // check if this is the newest release and set flag "latest"
                if (PublicationModel.dbCorrectLatest() == model.getRevisionId())
                    model.set("latest", 1);

                // only now the stored row can be loaded by the UI
                sendBroadcastCompleted("ok");
            }
        });
    }

    private void notificationProgress(String title, String text) {
        Log.v(TAG, "createNotificationProgress, title: " + title + ", text: " + text);

        // ensure notification channel exists
        notificationChannelCheck();

        nb = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
        nb.setColor(ctx.getResources().getColor(R.color.colorPrimary));
        nb.setContentTitle(title);
        nb.setTicker(title);
        nb.setContentText(text);
        nb.setSmallIcon(android.R.drawable.stat_sys_download);
        nb.setContentIntent(getOpenPendingIntent());
        // An ongoing notification cannot be swiped away while work runs; notificationInfo() later
        // posts one with ongoing off.
        nb.setOngoing(true);
        // Only the first post alerts, so the many progress updates replace it silently.
        nb.setOnlyAlertOnce(true);
        nb.setPriority(Notification.PRIORITY_DEFAULT);
        nb.setVisibility(Notification.VISIBILITY_PUBLIC);
        nb.setSound(null);
        // A zero maximum with indeterminate set shows a moving bar until the first onProgress
        // callback supplies real numbers.
        nb.setProgress(0, 0, true);
        notification = nb.build();

        // The publication id is the notification id, so the progress, update and final
        // notifications of one publication replace each other, while different publications get
        // separate entries.
        notificationManager.notify(model.getPublicationId().intValue(), notification);
    }

    private void notificationProgressUpdate(String title, String text, int max, int value) {
        Log.v(TAG, "notificationProgressUpdate, title: " + title + ", text: " + text + ", max: " + max + ", current: " + value);
        nb.setContentTitle(title);
        nb.setContentText(text);
        nb.setProgress(max, value, false);
        notification = nb.build();
        notificationManager.notify(model.getPublicationId().intValue(), notification);
    }

    private void notificationInfo(String title, String text, boolean error) {
        Log.v(TAG, "notificationInfo, title: " + title + ", text: " + text);

        nb = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
        nb.setColor(ctx.getResources().getColor(R.color.colorPrimary));
        nb.setContentTitle(title);
        nb.setTicker(title);
        nb.setContentText(text);
        nb.setSmallIcon(R.drawable.pw_notification);
        nb.setContentIntent(getOpenPendingIntent());
        nb.setOngoing(false);
        nb.setOnlyAlertOnce(true);
        nb.setPriority(Notification.PRIORITY_DEFAULT);
        nb.setVisibility(Notification.VISIBILITY_PUBLIC);
        nb.setSound(null);

        if (error) {
            // repeat action: delivers publication model via intent to the download service
            Intent intent = SrvPublicationDownload.getServiceIntent(model);
            // The request code is the publication id, so each publication keeps its own repeat
            // intent, and FLAG_UPDATE_CURRENT refreshes its extras with the current model.
            PendingIntent pendingIntent = PendingIntent.getService(ctx, model.getPublicationId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nb.addAction(0, ctx.getString(R.string.repeat), pendingIntent);
        }

        notification = nb.build();
        notificationManager.notify(model.getPublicationId().intValue(), notification);
    }

    private void notificationChannelCheck() {
        NotificationChannel nc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getNotificationChannel returns null when no channel has this id, and only then is
            // one created with low importance and with no lights, vibration or sound.
            nc = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library.
            if (nc == null) {
                Log.v(TAG, "createNotificationProgress, create channel: " + NOTIFICATION_CHANNEL_ID);
                nc = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                nc.enableLights(false);
                nc.enableVibration(false);
                nc.setSound(null, null);
                nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(nc);
            }
        }
    }

    /**
     * Reposts the last notification unchanged; it does nothing before any notification has been
     * built.
     */
    public void lastNotification() {
        Log.v(TAG, "lastNotification: " + model.getPublicationId());
        if (notification != null && notificationManager != null)
            notificationManager.notify(model.getPublicationId().intValue(), notification);
    }

    /**
     * Every notification uses request code 0 for this intent, so they all share one pending intent
     * that opens the main activity with the extra source=notification.
     */
    public PendingIntent getOpenPendingIntent() {

        // generate intent
        Intent intentOpen = new Intent(ctx, ActMain.class);

        // SINGLE_TOP together with CLEAR_TOP reuses a running main activity and removes the
        // activities above it instead of stacking a new one.
        intentOpen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentOpen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentOpen.putExtra("source", "notification");

        return PendingIntent.getActivity(ctx, 0, intentOpen, PendingIntent.FLAG_IMMUTABLE);
    }

    private void sendBroadcastProgress(String title, String statusText, int percent) {
        NinaRequest request = new NinaRequest(TAG);
        request.setAction("publication-download-progress");
        request.addParam("publication_id", model.getPublicationId());
        // The cast needs "latest" to hold a non-null Integer, the same value that hasPriority()
        // reads.
        request.addParam("latest", (int)model.get("latest"));
        request.addParam("percent", percent);
        request.addParam("title", title);
        request.addParam("txt", statusText);
        request.sendBroadcast();
    }

    private void sendBroadcastCompleted(String status) {
        Log.v(TAG, "sendBroadcastCompleted");
        NinaRequest request = new NinaRequest(TAG);
        // In this class the status is always "ok", "error" or "cancel".
        request.setAction("publication-download-completed");
        request.addParam("status", status);
        // without a model only the status is sent
        if (model != null) {
            request.addParam("publication_id", model.getPublicationId());
            request.addParam("revision_id", model.getRevisionId());
            request.addParam("latest", (int)model.get("latest"));
            request.addParam("ymd_hr", model.getDate());
        }
        request.sendBroadcast();
    }

    public int getState() {
        return state;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Adds value/max of the span between from and to onto from; for the download span 0 to 90 with
     * 500 of 1000 bytes this gives 0 + 90*500/1000 = 45.
     */
    private int calculatePercent(int from, int to, Long value, Long max) {
        // maps value/max into the range from..to
        return from + Math.round(((to - from) * value / max));
    }

}
