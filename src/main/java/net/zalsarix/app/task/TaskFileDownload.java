/*
 * Downloads one URL into a local file on an AsyncTask background thread, reporting throttled
 * progress and a final outcome through an optional listener. doInBackground deletes any existing
 * target file, sends a GET through the shared Backend client and streams the body into the file.
 * When it fails it returns null and leaves a numeric code in lastError. onPostExecute then picks
 * cancel, error or complete from the cancel flag and that result, and onCancelled reports cancel
 * on its own. Progress callbacks are invoked from the background thread itself, not the UI thread.
 */
package net.zalsarix.app.task;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.Log;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TaskFileDownload extends AsyncTask<Void, Long, String> {

    /**
     * Codes kept in lastError and handed to onDownloadError; 0 means nothing was recorded.
     */
    public static final int ERROR_NETWORK   = 1;
    public static final int ERROR_SERVER    = 2;
    public static final int ERROR_DOWNLOAD  = 3;
    public static final int ERROR_SPACE     = 4;

    private static final String TAG = "TaskFileDownload";
    private static final int BUFFER_SIZE = 8192;
    /**
     * Minimum gap in milliseconds between two onProgress calls; updates arriving sooner are
     * dropped, so the last byte count read may never be reported.
     */
    private static final long PROGRESS_PUBLISH_INTERVAL_MIN = 600;

    public interface OnFileDownloaderChange {
        /**
         * values holds bytes written so far and the body's contentLength, which OkHttp gives as -1
         * when the length is unknown.
         */
        void onProgress(Long[] values);
        void onDownloadComplete(String file);
        void onDownloadCancel();
        void onDownloadError(int error);
    }

    private final String url;
    private final File targetFile;
    private final OnFileDownloaderChange listener;

    /**
     * Written only by doInBackground and read by onPostExecute to explain a null result.
     */
    private int lastError;
    /**
     * Starts at 0, so the first progress call always passes the throttle check.
     */
    private long lastProgressUpdateMs;

    public TaskFileDownload(String url, File targetFile, OnFileDownloaderChange listener) {
        Log.v(TAG, "construct, source: "+url+", target: "+targetFile.getAbsolutePath());
        this.url = url;
        this.targetFile = targetFile;
        this.listener = listener;
        this.lastError = 0;
    }

    @Override
    protected String doInBackground(Void... voids) {

        Log.v(TAG, "doInBackground");

        // The old file is removed before the request, so a failed request leaves no earlier
        // content at the target path.
        if (this.targetFile.isFile()) {
            try {
                this.targetFile.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        InputStream input = null;
        OutputStream output = null;
        this.lastError = 0;

        try {

            final Request request = new Request.Builder()
                    .url(this.url)
                    .get()
                    .build();
            final Response response = Backend.getClient().newCall(request).execute();

            // Only 200 and 201 count as success; a 204 or 304, for example, ends as ERROR_SERVER.
            if (response.code() != 200 && response.code() != 201) {
                Log.e(TAG, "doInBackground, response code != 200 (201)");
                this.lastError = ERROR_SERVER;
                response.close();
                return null;
            }

            long totalBytesDownloaded = 0;

            try {
                final ResponseBody body = response.body();

                if (body == null) {
                    Log.e(TAG, "doInBackground, body is null");
                    this.lastError = ERROR_SERVER;
                    response.close();
                    return null;
                }

                final byte[] buffer = new byte[BUFFER_SIZE];
                final long contentLength = body.contentLength();

                // Reports 0 of contentLength before any read; with lastProgressUpdateMs still 0
                // this first report is never throttled.
                this.publishProgressInBackground(0L, contentLength);

                Log.v(TAG, "doInBackground, targetSize: "+HFileSystem.readableFileSize(contentLength));

                input = body.byteStream();
                output = new FileOutputStream(this.targetFile);

                int byteReadCount;
                while ((byteReadCount = input.read(buffer)) != -1) {
                    output.write(buffer, 0, byteReadCount);
                    totalBytesDownloaded += byteReadCount;

                    this.publishProgressInBackground(totalBytesDownloaded, contentLength);

                    // Checked after each chunk is written, so on cancel the partial file is still
                    // flushed, closed and left in place.
                    if (this.isCancelled()) {
                        Log.v(TAG, "doInBackground, isCanceled");
                        break;
                    }
                }

                output.flush();
                output.close();

                // An empty body counts as a server error; the zero-length file created above stays
                // on disk.
                if (totalBytesDownloaded == 0) {
                     this.lastError = ERROR_SERVER;
                    return null;
                }

                return this.targetFile.getAbsolutePath();

            } catch (Exception ex) {

                Log.e(TAG, "doInBackground, download Exception: "+ex.getMessage());
                // A message such as "No space left on device" maps to ERROR_SPACE; any other
                // message, or none, gives ERROR_DOWNLOAD.
                this.lastError = ex.getMessage() != null && ex.getMessage().contains("space left") ? ERROR_SPACE : ERROR_DOWNLOAD;

            } finally {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "doInBackground, request Exception: "+ex.getMessage());
            // Failures of the request itself, or while closing the streams, land here.
            this.lastError = ERROR_NETWORK;
        }

        return null;
    }

    private void publishProgressInBackground(Long... values) {
        if (this.listener != null) {
            final long t = System.currentTimeMillis();
            // Example: after an update at 10,000 ms, a call at 10,500 fails (10,000 < 9,900 is
            // false) and is dropped, while one at 10,700 passes (10,000 < 10,100).
            if (this.lastProgressUpdateMs < (t - PROGRESS_PUBLISH_INTERVAL_MIN)) {
                this.listener.onProgress(values);
                this.lastProgressUpdateMs = t;
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        Log.v(TAG, "onPostExecute: "+s+", canceled: "+this.isCancelled()+", error: "+this.lastError);

        if (this.listener != null) {
            // Cancellation is checked first, so it wins over both a null and a non-null result.
            if (this.isCancelled()) {
                this.listener.onDownloadCancel();
            } else if (s == null) {
                this.listener.onDownloadError(this.lastError);
            } else {
                this.listener.onDownloadComplete(s);
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel(), so a download stopped by the
     * loop's break reports its cancel from here.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        Log.v(TAG, "onCancelled");

        if (this.listener != null) {
            this.listener.onDownloadCancel();
        }

    }

}
