/*
 * Pushes reader settings and bookmark state into the article content view: ready() sends the
 * stored font size and then the bookmark status list, and executeNinaRequest re-sends either one
 * when a matching request arrives before handing the request on to the superclass.
 */
package net.zalsarix.app.fragment;

import java.util.ArrayList;
import java.util.List;

import net.zalsarix.app.App;
import net.zalsarix.app.model.BookmarkModel;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.NinaRequest;

public class FrgContentArticle extends FrgContent {

    @Override
    protected void ready() {
        super.ready();
        refreshContentDataFontSize();
        refreshContentDataBookmarksStatus();
    }

    /** fontsize */
    protected void refreshContentDataFontSize() {
        String fontsize = HSettings.getString(App.PREF_KEY_FONT_SIZE, null);
        // Nothing is sent until a font size has been stored.
        if (fontsize != null) {
            contentDataClear();
            contentDataPut("fontsize", fontsize);
            contentDataSend();
        }
    }

    /** bookmarks_status */
    protected void refreshContentDataBookmarksStatus() {
        log("refreshContentDataBookmarksStatus");
        BookmarkModel.getBookmarksStatus(new BookmarkModel.OnBookmarksStatus() {
            @Override
            public void onBookmarksStatusReceived(List<String> bookmarks) {
                contentDataClear();
                // A null result becomes an empty list, so the content always receives a list under
                // this key.
                contentDataPut("bookmarks_status", bookmarks == null? new ArrayList<String>() : bookmarks);
                contentDataSend();
            }
        });
    }

    /** request */
    @Override
    protected void executeNinaRequest(NinaRequest request) {
        switch (request.getAction()) {

            case "fontsize":
                log("executeNinaRequest: " + request);
                // Stores the new size first so the refresh below reads it back and sends it.
                HSettings.putString(App.PREF_KEY_FONT_SIZE, request.getParam("fontsize"));
                refreshContentDataFontSize();
                break;

            case "bookmarks-updated":
                log("executeNinaRequest: " + request);
                refreshContentDataBookmarksStatus();
                break;

        }
        // Runs for every action, including the two handled above.
        super.executeNinaRequest(request);
    }

}
