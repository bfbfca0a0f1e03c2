/*
 * Static file and network helpers: formatting byte counts, copying files, downloading URLs to
 * files or strings, resolving content Uris, deleting and measuring directory trees, and reading
 * and writing whole files as bytes. The methods are independent and share no state. The copy and
 * download paths report failure by logging and returning false or null, while the byte read and
 * write methods let IOException reach the caller. saveFileFromUrl hands local paths to copyFile
 * and remote ones to the shared client from Backend, and both it and copyFile log sizes through
 * readableFileSize.
 */
package net.zalsarix.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

import net.zalsarix.app.App;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HFileSystem {

    private static final String TAG = "HFileSystem";

    private static final String[] units = { "B", "kB", "MB", "GB", "TB" };
    /**
     * Picks the largest power of 1024 not above size by truncating the base-1024 logarithm, then
     * prints the scaled value with at most one decimal. Example: 1536 gives log1024 ≈ 1.06, so
     * group 1, and 1536/1024 = 1.5 prints "1.5 kB". 1000 stays in group 0 as "1,000 B". Zero and
     * negative sizes, such as an unknown content length of -1, print "0 MB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 MB";
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat mFormat = new DecimalFormat("#,##0.#");
        return mFormat.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static boolean copyFile(File src, File dst) {
        Log.v(TAG, "copyFile, source: " + src + ", dest: " + dst);
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        boolean result = true;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies the whole source, from position 0 up to its size at this moment, in one
            // transfer; the returned count is used only for the log line.
            long bytes = outChannel.transferFrom(inChannel, 0, inChannel.size());
            String readable = readableFileSize(bytes);
            Log.v(TAG, "copyFile, bytes: " + readable);
        } catch (Exception e) {
            result = false;
            Log.e(TAG, "copyFile, Exception: " + e.getMessage());
        } finally {
            try {
                if (inChannel != null) inChannel.close();
                if (outChannel != null) outChannel.close();
            } catch(IOException e) {
                Log.e(TAG, "copyFile, IOException: " + e.getMessage());
            }
        }
        return result;
    }

    public static boolean saveFileFromUrl(String fileUrl, File target) {
        Log.v(TAG, "saveFileFromUrl, " + fileUrl + " => " + target + " ...");
        if (fileUrl == null || "".equals(fileUrl) || target == null) {
            Log.e(TAG, "saveFileFromUrl, bad input");
            return false;
        }


        if (fileUrl.startsWith("file://") || fileUrl.startsWith("/")) {
            /* its local! */
            fileUrl = fileUrl.replace("file://", "");
            File source = new File(fileUrl);
            if (!source.isFile()) return false;
            return copyFile(source, target);
        }
        // The prefix test admits both http and https; anything else, such as a content Uri, is
        // rejected.
        if (!fileUrl.startsWith("http")) {
            /* only http and https are supported */
            Log.e(TAG, "saveFileFromUrl, bad protocol: " + fileUrl);
            return false;
        }


        OkHttpClient client = Backend.getClient();
        Request downloadRequest = new Request.Builder().url(fileUrl).get().build();
        Call call = client.newCall(downloadRequest);
        try {
            Response response = call.execute();
            // Only 200 and 201 count as success; every other code closes the response and returns
            // false.
            if (response.code() != 200 && response.code() != 201){
                Log.e(TAG, "saveFileFromUrl, response code != 200 (201)");
                response.close();
                return false;
            }
            ResponseBody body = response.body();
            if (body == null) {
                Log.e(TAG, "saveFileFromUrl, body is null");
                return false;
            }

            byte[] data = new byte[8192];
            int count;
            long downloaded = 0;
            // contentLength is -1 when the server sends no length, which readableFileSize logs as
            // 0 MB.
            Log.v(TAG, "saveFileFromUrl, targetSize: " +
                    readableFileSize(body.contentLength()));
            InputStream is = body.byteStream();
            // Opening the target creates it or truncates an existing file before any byte arrives,
            // so a download that fails partway leaves it partial or empty.
            OutputStream os = new FileOutputStream(target);
            try {
                // Copies in 8 KB chunks and counts the bytes so an empty body can be treated as
                // failure below.
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                    downloaded += count;
                }
                os.flush();
            } finally {
                os.close();
                is.close();
            }
            // A 200 with an empty body returns false even though the target file now exists with
            // zero length.
            if (downloaded == 0) {
                Log.e(TAG, "saveFileFromUrl, downloaded = 0");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveFileFromUrl, request Exception: " + e.getMessage());
            return false;
        }
    }

    public static String getStringFromUrl(String url) {
        Log.v(TAG, "getStringFromUrl: " + url);
        if (url == null || "".equals(url)) {
            Log.e(TAG, "getStringFromUrl, bad url");
            return null;
        }

        OkHttpClient client = Backend.getClient();
        Request downloadRequest = new Request.Builder().url(url).get().build();
        Call call = client.newCall(downloadRequest);
        try {
            Response response = call.execute();
            if (response.code() != 200 && response.code() != 201){
                Log.e(TAG, "getStringFromUrl, response code != 200 (201)");
                response.close();
                return null;
            }
            ResponseBody body = response.body();
            // string() reads the entire body into memory and decodes it, so this suits small
            // responses; a missing body yields null just like a failure.
            return body != null ? body.string() : null;
        } catch (Exception e) {
            Log.e(TAG, "getStringFromUrl, request Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the private data directory of the named installed package, or null when the package
     * manager does not know the name.
     */
    public static String getPackageDataDir(Context context, String packageName) {
        String result = null;
        try {
            PackageManager m = context.getPackageManager();
            PackageInfo p = m.getPackageInfo(packageName, 0);
            result = p.applicationInfo.dataDir;
        } catch(PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageDataDir, PackageManager.NameNotFoundException: " +
                    e.getMessage());
        }
        return result;
    }

    /**
     * Resolves a content Uri to a file path through the DATA column. Falls back to the Uri path
     * when there is no cursor, no row or no such column. contentUri must not be null.
     */
    public static String getRealPathFromURI(Uri contentUri) {
        String path = contentUri.getPath();
        // A null projection asks for every column, so the DATA column may still be absent, which
        // the index check below handles.
        Cursor cursor = App.getAppContext().getContentResolver().query(contentUri,
                null, null, null, null);
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            path = idx == -1 || !hasRow ? contentUri.getPath() : cursor.getString(idx);
            cursor.close();
        }
        return path;
    }

    /**
     * Empties a directory but keeps the directory itself; a plain file path, a null path or a
     * missing path changes nothing.
     */
    public static void deleteDirContent(String path) {
        if (path == null) return;
        File file = new File(path);
        if (!file.exists()) {
            Log.v(TAG, "deleteDirContent NOT EXIST: " + path);
            return;
        }
        Log.v(TAG, "deleteDirContent: " + path);
        if (file.isDirectory()) {
            for (File f : file.listFiles()) deleteRecursive(f.getAbsolutePath());
        }
    }

    /**
     * Deletes depth first: children go before their parent because File.delete cannot remove a
     * non-empty directory. Delete results are not checked.
     */
    private static void deleteRecursive(String path) {
        if (path == null) return;
        File file = new File(path);
        if (!file.exists()) {
            Log.v(TAG, "deleteRecursive NOT EXIST: " + path);
            return;
        }
        Log.v(TAG, "deleteRecursive: " + path);
        if (file.isDirectory()) {
            for (File f : file.listFiles()) deleteRecursive(f.getAbsolutePath());
        }
        file.delete();
    }

    /**
     * Sums file lengths below path recursively; a plain file gives its own length, and a missing
     * path or one that cannot be listed gives 0. Example: a directory with a 10-byte file and a
     * subdirectory holding a 5-byte file gives 10 + 5 = 15.
     */
    public static long directorySize(String path) {
        Log.v(TAG, "directorySize: " + path);
        File file = new File(path);
        if (file.isFile()) return file.length();
        File[] files = file.listFiles();
        long length = 0;
        if (files == null) return length;
        if (files.length == 0) return length;

        for (File f : file.listFiles()) {
            if (f.isFile()) {
                length += f.length();
            } else {
                length += directorySize(f.getPath());
            }
        }
        return length;
    }

    /**
     * Replaces the file content with bytes. Write and flush errors propagate, close errors are
     * swallowed, and closing bos also closes fos.
     */
    public static void writeBytesToFile (File file, byte[] bytes) throws IOException {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception e) {/* ignore */}
            }
        }
    }

    /**
     * Reads the whole file into one array sized from file.length(), taken once before reading
     * starts.
     */
    public static byte[] readBytesFromFile (File file) throws IOException {
        byte[] bytes;
        InputStream is = new FileInputStream(file);
        // Get the size of the file
        long length = file.length();

        // Arrays are indexed by int, so files longer than Integer.MAX_VALUE bytes cannot fit and
        // are rejected after the stream is closed.
        if (length > Integer.MAX_VALUE) {
            // File is too large
            is.close();
            throw new IOException("Could not completely read file " + file.getName()+
                    " as it is too long (" + length + " bytes, max supported " + Integer.MAX_VALUE+ ")");
        }

        // Create the byte array to hold the data
        bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;

        // read may return fewer bytes than asked, so the loop keeps reading at the advancing
        // offset until the array is full or the stream ends with -1. Example: a 10000-byte file
        // read as 8192 then 1808 ends with offset 10000.
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Fewer bytes than the earlier length means the file shrank or ended early; this is
            // reported as an error instead of returning a short array.
            is.close();
            throw new IOException("Could not completely read file "+file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

}
