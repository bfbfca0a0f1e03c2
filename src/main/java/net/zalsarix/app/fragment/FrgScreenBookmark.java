/*
 * Opens a single saved bookmark in the web view. ready() sends bookmark_hide to the content. The
 * first onResume looks up the bookmark named by the request's id on a background thread, takes its
 * section as the screen title and its stored title into bookmarkTitle, then loads the bookmark's
 * index file on the view's thread.
 */
package net.zalsarix.app.fragment;

import android.os.AsyncTask;

import java.io.File;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.model.BookmarkModel;
import net.zalsarix.app.util.Log;

public class FrgScreenBookmark extends FrgScreenWithTitle {

    private static final String TAG = "FrgScreenBookmark";
    /**
     * Set only when the bookmark has a non-empty title; null otherwise.
     */
    protected String bookmarkTitle;

    public FrgScreenBookmark() {
        super();
        title = App.getAppContext().getString(R.string.menu_user_bookmarks);
        shouldBeRemovedOnClose = true;
        webViewShown = true;
    }

    @Override
    protected void ready() {
        super.ready();
        contentDataClear();
        contentDataPut("bookmark_hide", "1");
        contentDataSend();
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadStarted makes the lookup run once per fragment instance, not on every resume.
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        // The model lookup and file access run off the main thread; any missing piece logs an
        // error and leaves the web view unloaded.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (request == null) {
                    Log.e(TAG, "onResume, missing request!");
                    return;
                }
                String id = request.getParam("id");
                if (id == null) {
                    Log.e(TAG, "onResume, missing id!");
                    return;
                }
                BookmarkModel model = BookmarkModel.getBookmark(id);
                if (model == null) {
                    Log.e(TAG, "onResume, no model!");
                    return;
                }
                final File index = model.getBookmarkIndexFile();
                if (index == null) {
                    Log.e(TAG, "onResume, index is null!");
                    return;
                }
                String section = (String) model.get("section");
                if (section != null && !"".equals(section)) {
                    title = section;
                }
                String bTitle = (String) model.get("title");
                if (bTitle != null && !"".equals(bTitle)) {
                    bookmarkTitle = bTitle;
                }
                // View updates must run on the main thread, so they are posted through the web
                // view.
                webContent.post(new Runnable() {
                    @Override
                    public void run() {
                        tvFrameScreenTitle.setText(title);
                        if (webContent != null) {
                            webContent.loadUrl("file://" + index.getAbsolutePath());
                        }
                    }
                });
            }
        });
    }

}
