/*
 * Keeps bookmarked publication content as rows in a bookmark table plus downloaded files under a
 * per-bookmark directory inside the app's files directory. add reads the metadata, downloads every
 * listed child into that directory and then replaces the row, while delete removes both the row
 * and the directory. Both then refresh a shared in-memory list of bookmark ids and send a
 * "bookmarks-updated" broadcast. Database and network work runs in AsyncTask runnables, and
 * results reach callbacks through a Handler on the main looper. An instance wraps one row and
 * resolves its directory and index file.
 */
package net.zalsarix.app.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.db.SourceBookmarks;
import net.zalsarix.app.db.common.DBDataItem;
import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.HTime;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

/**
 * Wraps one bookmark row; the static members manage the whole table, the file tree and the id
 * cache.
 */
public class BookmarkModel extends DBDataItem {
  private static final String TAG = "BookmarkModel";

  private static final String BOOKMARKS_DIR_NAME = "bookmark";

  /**
   * With bookmarksStatus, caches bookmark ids newest row first; both fields are written only by
   * readBookmarksStatus, and the flag lets getBookmarksStatus answer without reading the database.
   */
  private static volatile boolean bookmarksStatusReaded = false;
  private static volatile List<String> bookmarksStatus;

  public BookmarkModel(DBDataItem item) {
    super(item);
  }

  /**
   * Queries on the calling thread and returns null for a null or empty id or when no row matches;
   * add relies on this to tell a new bookmark from one saved before.
   */
  public static BookmarkModel getBookmark(String bookmarkId) {
    Log.v(TAG, "getBookmark, id: " + bookmarkId);
    if (bookmarkId == null || "".equals(bookmarkId)) {
      Log.e(TAG, "getBookmark, missing id");
      return null;
    }
    DBDataItem d = new SourceBookmarks().readOneByColumn("bookmark_id", bookmarkId);
    if (d == null) {
      Log.e(TAG, "getBookmark, id: " + bookmarkId + ", missing in db!");
      return null;
    }
    return new BookmarkModel(d);
  }

  /**
   * Reads all rows newest first on a background thread, maps each row to keys such as id, title
   * and img, and posts the list to the main thread; a null callback still runs the read.
   */
  public static void getBookmarksList(final OnBookmarksList callback) {
    Log.v(TAG, "getBookmarksList");
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        final List<Map<String, Object>> bookmarks = new ArrayList<>();

        List<DBDataItem> db = new SourceBookmarks().read(null, null, null,
            null, "_id DESC", null);
        if (db != null) {
          for (DBDataItem d : db) {
            Map<String, Object> bookmark = new HashMap<>();
            bookmark.put("id", d.get("bookmark_id"));
            bookmark.put("index", d.get("bookmark_index"));
            bookmark.put("time", d.get("time"));
            // Time is stored in seconds; multiplying by 1000L widens to long, so 1,700,000,000
            // seconds becomes 1,700,000,000,000 ms without int overflow.
            bookmark.put("time_hr", HTime.ms2mediumDateTime(((Integer) d.get("time")) * 1000L,
                App.getLocale()));
            bookmark.put("title", d.get("title"));
            bookmark.put("author", d.get("author"));
            bookmark.put("desc", d.get("description"));
            bookmark.put("section", d.get("section"));
            File dir = getBookmarkDir((String) d.get("bookmark_id"));
            bookmark.put("img", "file://" + dir.getAbsolutePath() + "/" + d.get("img"));
            bookmarks.add(bookmark);
          }
        }

        if (callback != null) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              callback.onBookmarksReceived(bookmarks);
            }
          });
        }
      }
    });
  }

  public interface OnBookmarksList {
    void onBookmarksReceived(List<Map<String, Object>> bookmarks);
  }

  /**
   * A cache hit calls the callback synchronously on the caller's thread; a miss rebuilds the list
   * in the background and calls back on the main thread.
   */
  public static void getBookmarksStatus(final OnBookmarksStatus callback) {
    if (bookmarksStatusReaded) { // memory cache hit
      if (callback != null)
        callback.onBookmarksStatusReceived(bookmarksStatus);
      return;
    }
    Log.v(TAG, "getBookmarksStatus");
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        readBookmarksStatus();
        if (callback != null) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              callback.onBookmarksStatusReceived(bookmarksStatus);
            }
          });
        }
      }
    });
  }

  public interface OnBookmarksStatus {
    void onBookmarksStatusReceived(List<String> bookmarks);
  }

  /**
   * Each failure path reports through onFailure, posted to the main thread except the id check,
   * which calls back on the caller's thread; publicationModel is dereferenced after the metadata
   * read, so it must be non-null.
   */
  public static void add(final String bookmarkId,
                         final PublicationModel publicationModel,
                         final OnBookmarkAdded addCallback) {
    if (bookmarkId == null || "".equals(bookmarkId)) {
      Log.e(TAG, "add, missing id!");
      if (addCallback != null) {
        addCallback.onFailure();
      }
      return;
    }

    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        // get meta data
        Map<String, Object> meta = PublicationModel.readJsonLocalOrOnline(bookmarkId, publicationModel);
        // The key must exist; a key present with a null value is caught by the next check.
        if (meta == null || !meta.containsKey("children")) {
          if (addCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                addCallback.onFailure();
              }
            });
          }
          return;
        }

        List<String> children = (List<String>) meta.get("children");
        if (children == null) {
          if (addCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                addCallback.onFailure();
              }
            });
          }
          return;
        }

        // Falls back to 0 when "time" is missing, non-numeric or not a String, since each case
        // throws into the catch.
        int time = 0;
        try {
          time = Integer.parseInt((String) meta.get("time"));
        } catch (Exception e) {
          Log.e(TAG, "add, parseInt exception: " + e);
        }

        // The row is built before any download, but nothing touches the database until every child
        // has been copied.
        BookmarkModel payloadDataModel = new BookmarkModel(null);
        payloadDataModel.set("bookmark_id", bookmarkId);
        payloadDataModel.set("publication_id", publicationModel.getPublicationId());
        payloadDataModel.set("revision_id", publicationModel.getRevisionId());
        payloadDataModel.set("bookmark_index", meta.get("index"));
        payloadDataModel.set("time", time);
        payloadDataModel.set("title", meta.get("title"));
        payloadDataModel.set("author", meta.get("author"));
        payloadDataModel.set("description", meta.get("desc"));
        payloadDataModel.set("img", meta.get("img"));
        payloadDataModel.set("section", meta.get("section"));
        payloadDataModel.set("updated", System.currentTimeMillis());

        // Downloads come before the delete and insert, so a failure leaves any existing row as it
        // was.
        boolean copyOk = copyChildren(bookmarkId, publicationModel, children);

        if (!copyOk) {
          // on copy failure: clean new data; a bookmark saved before keeps its row and files
          if (getBookmark(bookmarkId) == null) {
            Log.e(TAG, "add, copy failure, clean directory");
            // Removes the files this call managed to download before the failure, then the emptied
            // directory.
            File dirFile = getBookmarkDir(bookmarkId);
            HFileSystem.deleteDirContent(dirFile.getAbsolutePath());
            dirFile.delete();
          }

          if (addCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                addCallback.onFailure();
              }
            });
          }
          return;
        }

        // drop old data
        String sql = "DELETE FROM bookmark WHERE bookmark_id='" + bookmarkId.replace("'", "''") + "'";
        new SourceBookmarks().query(sql);

        // add new bookmark
        payloadDataModel.set("updated", System.currentTimeMillis()); // override timestamp
        new SourceBookmarks().insert(payloadDataModel);

        // Refreshed before onSuccess is posted, so a success handler calling getBookmarksStatus
        // sees the new id.
        readBookmarksStatus(); // cache update

        if (addCallback != null) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              addCallback.onSuccess();
            }
          });
        }

        sendBookmarksUpdatedBroadcast();
      }
    });
  }

  public interface OnBookmarkAdded {
    void onSuccess();

    void onFailure();
  }

  /**
   * Runs without a callback; contents are removed before the directory because File.delete fails
   * on a non-empty directory.
   */
  public static void delete(final String bookmarkId) {
    Log.v(TAG, "delete, id: " + bookmarkId);
    // A null or empty id is rejected, as an empty one names the shared root directory.
    if (bookmarkId == null || "".equals(bookmarkId)) {
      return;
    }
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        String sql = "DELETE FROM bookmark WHERE bookmark_id='" + bookmarkId.replace("'", "''") + "'";
        new SourceBookmarks().query(sql);
        File dirFile = getBookmarkDir(bookmarkId);
        HFileSystem.deleteDirContent(dirFile.getAbsolutePath());
        dirFile.delete();
        readBookmarksStatus(); // cache update
        sendBookmarksUpdatedBroadcast();
      }
    });
  }

  /**
   * Reads the database on the calling thread, so it is only called from background runnables.
   */
  private static void readBookmarksStatus() {
    // The flag stays false while the list is rebuilt, so getBookmarksStatus does not take the
    // cache path during the rebuild. The list is filled first and then published whole.
    bookmarksStatusReaded = false;
    List<String> status = new ArrayList<>();

    List<DBDataItem> db = new SourceBookmarks().read(null, null, null,
        null, "_id DESC", null);
    if (db != null) {
      for (DBDataItem d : db) {
        status.add((String) d.get("bookmark_id"));
      }
    }

    bookmarksStatus = status;
    bookmarksStatusReaded = true;
  }

  /**
   * Returns true for an empty list; on the first child that resolves outside the directory or
   * fails to download it stops and returns false, leaving files already saved.
   */
  private static boolean copyChildren(String bookmarkId, PublicationModel publicationModel,
                                      List<String> children) {
    if (children == null) {
      Log.e(TAG, "copyChildren, children are null");
      return false;
    }

    File dirFile = getBookmarkDir(bookmarkId);
    if (!dirFile.exists()) {
      Log.v(TAG, "copyChildren: dir not exists, create: " + dirFile);
      dirFile.mkdirs();
    }

    for (String f : children) {
      File localFile = new File(dirFile, f);
      // A child name such as "../x" resolves outside the bookmark directory and is rejected before
      // any download.
      if (!isInsideDir(dirFile, localFile)) {
        Log.e(TAG, "copyChildren, child outside bookmark dir: " + f);
        return false;
      }
      boolean ok = HFileSystem.saveFileFromUrl(publicationModel.getUrlForId(f), localFile);
      if (!ok) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares canonical paths, so ".." and symlinks are resolved; the appended separator makes
   * "/bookmark/abc" reject "/bookmark/abcd/f" while accepting "/bookmark/abc/f".
   */
  private static boolean isInsideDir(File dir, File file) {
    try {
      String dirPath = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
    } catch (IOException e) {
      Log.e(TAG, "isInsideDir, exception: " + e);
      return false;
    }
  }

  /**
   * Returns null when the row has no id, no index name, or the named file is not a regular file.
   */
  public File getBookmarkIndexFile() {
    File dirFile = getBookmarkDir();
    if (dirFile == null) {
      return null;
    }
    String indexFileName = (String) get("bookmark_index");
    if (indexFileName == null) {
      return null;
    }
    File indexFile = new File(dirFile, indexFileName);
    if (!indexFile.isFile()) {
      return null;
    }
    return indexFile;
  }

  public File getBookmarkDir() {
    return getBookmarkDir((String) get("bookmark_id"));
  }

  /**
   * Creates the shared root directory as a side effect but not the per-id directory, which
   * copyChildren creates.
   */
  public static File getBookmarkDir(String bookmarkId) {
    if (bookmarkId == null) {
      return null;
    }
    File rootDirFile = new File(App.getAppContext().getFilesDir(), BOOKMARKS_DIR_NAME);
    if (!rootDirFile.exists()) {
      Log.v(TAG, "getBookmarkDir: dir not exists, create: " + rootDirFile);
      rootDirFile.mkdirs();
    }
    return new File(rootDirFile, bookmarkId);
  }

  /**
   * Tells listeners that the bookmark set changed; sent after every successful add and delete.
   */
  public static void sendBookmarksUpdatedBroadcast() {
    new NinaRequest(TAG).setAction("bookmarks-updated").sendBroadcast();
  }

}
