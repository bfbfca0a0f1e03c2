/*
 * Extracts every entry of a zip archive on a background thread into a temporary folder under the
 * app's files directory, and only when all entries were written moves that folder to the target
 * directory, replacing what was there. Progress as done and total entry counts goes to the
 * listener at most once every 600 ms. onPostExecute sorts the returned pair of extracted and total
 * counts into the complete or error callback, and a cancel reaches the cancel callback.
 */
package net.zalsarix.app.task;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.zalsarix.app.App;
import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.Log;

/*
 * Unzips a zip archive,
 * notifies background progress,
 * use with onPostExecute
 */

public class TaskUnzip extends AsyncTask<Void, Long, Long[]> {

    private static final String TAG = "TaskUnzip";
    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_PUBLISH_INTERVAL_MIN = 600;
    private final OnUnzipChange listener;
    private final File zipFile;
    private final File targetDir;
    /**
     * Time of the last progress call; since it starts at 0, the first call always gets through.
     */
    private long lastProgressUpdateMs;

    public TaskUnzip(File src, File dir, OnUnzipChange listener) {
        zipFile = src;
        targetDir = dir;
        this.listener = listener;
    }

    @Override
    protected Long[] doInBackground(Void... dummy) {

        // In background, extracts into tmp dir inside files dir first.
        File tmpDir = new File(App.getAppContext().getFilesDir(), "tmp/" + targetDir.getName());
        Log.v(TAG, "doInBackground, tmpDir: " + tmpDir.getAbsolutePath());
        // The temporary folder is named after the target directory, so a target named pub12
        // extracts into files/tmp/pub12; content left there by an earlier run is removed first.
        if (!tmpDir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            tmpDir.mkdirs();
        } else {
            // delete foregoing content in tmp dir
            HFileSystem.deleteDirContent(tmpDir.getAbsolutePath());
        }

        int size = 0;
        long unzippedCount = 0;
        FileInputStream fis = null;
        ZipInputStream zis = null;


        try {
            // ZipFile delivers the number of entries
            ZipFile zf = new ZipFile(zipFile);
            // The archive's entry count is the total that the extracted count must reach for
            // success.
            size = zf.size();
            zf.close();

            // start progress `0 / total`
            publishProgressInBackground(unzippedCount, (long)size);
            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(fis);
            ZipEntry ze = zis.getNextEntry();
            String filePath;
            // The trailing separator makes the prefix test below match only paths inside the
            // folder, not a sibling such as tmp/pub12x.
            String tmpDirPath = tmpDir.getCanonicalPath() + File.separator;
            boolean extracting = true; // flag for error in file extracting
            // The loop ends after the last entry, at the first failing entry, or when the task is
            // cancelled between entries.
            while (ze != null && extracting) {

                // increment unzipped size, publish back to UI
                unzippedCount += 1;
                // Each entry is counted before it is checked or written, so a failing entry still
                // raises the count.
                publishProgressInBackground(unzippedCount, (long)size);
                filePath = tmpDir + File.separator + ze.getName();
                // The canonical path resolves ".." segments, so every written file stays inside
                // the temporary folder; an entry that leads outside it ends extraction as a
                // failure.
                if (!new File(filePath).getCanonicalPath().startsWith(tmpDirPath)) {
                    // entry points outside of tmp dir, leave loop
                    Log.e(TAG, "doInBackground, invalid entry: " + ze.getName());
                    extracting = false;
                }
                else if (!ze.isDirectory()) {
                    if (!extractFile(zis, filePath)) {
                        // extracting error, leave loop
                        extracting = false;
                    }
                }
                else {
                    Log.v(TAG, "doInBackground, dir: " + filePath);
                    File path = new File(filePath);
                    if (!path.isDirectory())
                        //noinspection ResultOfMethodCallIgnored
                        path.mkdirs();
                }
                if (extracting) {
                    zis.closeEntry();
                    // A cancel breaks out with the count below the total, so the run goes through
                    // the failure branch and the temporary folder is deleted.
                    if (!isCancelled())
                        ze = zis.getNextEntry();
                    else
                        break;
                }
            }
            zis.close();
            fis.close();
            // Success needs at least one entry, every entry counted and no failed entry; an empty
            // archive or a cancel partway through goes to the else branch.
            if (unzippedCount > 0 && unzippedCount == size && extracting) {
                Log.v(TAG, "doInBackground, clean targetDir if exists: " + targetDir.getAbsolutePath());
                // An existing target is emptied and removed so that the rename below can put the
                // temporary folder in its place; a missing target is first created with mkdirs.
                if (targetDir.isDirectory()) {
                    // delete foregoing content in target dir
                    HFileSystem.deleteDirContent(targetDir.getAbsolutePath());
                    //noinspection ResultOfMethodCallIgnored
                    targetDir.delete();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    targetDir.mkdirs();
                }
                Log.v(TAG, "doInBackground, move from cache to targetDir: " + targetDir.getAbsolutePath());
                if (!tmpDir.renameTo(targetDir)) {
                    Log.e(TAG, "doInBackground, rename FAILED, clean cache dir: " + tmpDir.getAbsolutePath());
                    HFileSystem.deleteDirContent(tmpDir.getAbsolutePath());
                    //noinspection ResultOfMethodCallIgnored
                    tmpDir.delete();
                    // A zero count makes onPostExecute report an error even though every entry was
                    // extracted.
                    unzippedCount = 0;
                }
            }
            else {
                Log.e(TAG, "doInBackground, extract FAILED, count: " + unzippedCount + ", size: " + size + ", clean cache dir: " + tmpDir.getAbsolutePath());
                HFileSystem.deleteDirContent(tmpDir.getAbsolutePath());
                //noinspection ResultOfMethodCallIgnored
                tmpDir.delete();
                // After a failed entry the count is set to 0; after a cancel it keeps the number
                // of entries reached.
                if (!extracting) unzippedCount = 0;
            }
        }
        catch (IOException e) {
            Log.e(TAG, "doInBackground, IOException: " + e.getMessage());
            try {
                if (zis != null) zis.close();
                if (fis != null) fis.close();
            } catch (IOException e1) {
                Log.e(TAG, "doInBackground, closing IOException: " + e1.getMessage());
            }
        }
        // On IOException the count and size reached before the exception are returned as they
        // were.
        return new Long[] { unzippedCount, (long)size };
    }

    /**
     * Calls the listener directly on the worker thread rather than through publishProgress(), so
     * onProgress runs off the main thread. Calls within 600 ms of the last one are dropped; at 0,
     * 300 and 700 ms only 0 and 700 get through.
     */
    private void publishProgressInBackground(Long... values) {
        if (listener != null) {
            // call max all 600 ms for onProgress()
            long now = System.currentTimeMillis();
            if (lastProgressUpdateMs < (now - PROGRESS_PUBLISH_INTERVAL_MIN)) {
                listener.onProgress(values);
                lastProgressUpdateMs = now;
            }
        }
    }

    private boolean extractFile(ZipInputStream zis, String filePath) {
        Log.v(TAG, "extractFile: " + filePath);
        BufferedOutputStream bos = null;
        try {
            // an archive may name a file in a folder without naming the folder itself
            File parentDir = new File(filePath).getParentFile();
            if (!parentDir.isDirectory())
                //noinspection ResultOfMethodCallIgnored
                parentDir.mkdirs();
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            int bytesIn;
            byte[] buffer = new byte[BUFFER_SIZE];
            // read() returns -1 at the end of the current entry, not the end of the archive, so
            // only this entry's bytes are copied.
            while ((bytesIn = zis.read(buffer)) != -1)
                bos.write(buffer, 0, bytesIn);
            bos.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "extractFile, exception: " + e.getMessage());
            try {
                if (bos != null) bos.close();
            } catch (IOException e1) {
                Log.e(TAG, "extractFile, closing IOException: " + e1.getMessage());
            }
            return false;
        }
    }

    @Override
    protected void onPostExecute(Long[] result) {
        super.onPostExecute(result);
        Log.v(TAG, "onPostExecute, result: " + result[0] + "/" + result[1] + ", is canceled: " + isCancelled());

        if (listener != null) {
            // With the counts 12 and 12 the run is complete, while 0 of 12 or 5 of 12 counts as an
            // error.
            if (isCancelled())
                listener.onUnzipCancel();
            else if (result[0] > 0 && result[0].equals(result[1]))
                listener.onUnzipComplete(result[0]);
            else
                listener.onUnzipError(result);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel() has been requested, so a
     * cancelled run ends here.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.v(TAG, "onCancelled");
        if (listener != null)
            listener.onUnzipCancel();
    }

    /**
     * The callbacks receive counts of zip entries: onProgress gets done and total, and
     * onUnzipError gets the pair returned by doInBackground.
     */
    public interface OnUnzipChange {
        void onUnzipComplete(long count);
        void onUnzipError(final Long[] result);
        void onUnzipCancel();
        void onProgress(Long[] result);
    }

}
