/*
 * Lists all bookmarks in a web screen backed by bookmarks.html, sending the full list whenever
 * inherited code requests a bookmark status refresh or a bookmarks-updated request arrives.
 */
package net.zalsarix.app.fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.model.BookmarkModel;
import net.zalsarix.app.util.NinaRequest;

public class FrgScreenBookmarks extends FrgScreenWithTitle {

    private static final String TAG = "FrgScreenBookmarks";

    public FrgScreenBookmarks() {
        super();
        title = App.getAppContext().getString(R.string.menu_user_bookmarks);
        url = "file:///android_asset/view/bookmarks.html";
    }

    /** bookmarks status */
    @Override
    protected void refreshContentDataBookmarksStatus() {
        // Status refreshes from inherited code are redirected here, so this screen receives the
        // complete list rather than a status list.
        refreshContentDataBookmarksList();
    }

    /** bookmarks */
    protected void refreshContentDataBookmarksList() {
        log("refreshContentDataBookmarksList");
        BookmarkModel.getBookmarksList(new BookmarkModel.OnBookmarksList() {
            @Override
            public void onBookmarksReceived(List<Map<String, Object>> bookmarks) {
                contentDataClear();
                // A null result is sent as an empty list.
                contentDataPut("bookmarks", bookmarks == null ? new ArrayList<Map<String, Object>>() : bookmarks);
                contentDataSend();
            }
        });
    }

    /** request */
    @Override
    protected void executeNinaRequest(NinaRequest request) {
        switch (request.getAction()) {

            case "bookmarks-updated":
                log("executeNinaRequest: " + request);
                // Handled here only; unlike the other actions, this one is not passed to the
                // superclass.
                refreshContentDataBookmarksList();
                break;

            default:
                super.executeNinaRequest(request);
        }
    }

}
