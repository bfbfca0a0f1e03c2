/*
 * Opens the remote search page, whose URL is the app's base URL followed by the search path
 * string, with the title taken from resources.
 */
package net.zalsarix.app.fragment;

import android.content.Context;

import net.zalsarix.app.App;
import net.zalsarix.app.R;

public class FrgScreenSearch extends FrgScreenUrl {
    private final static String TAG = "FrgScreenSearch";

    public FrgScreenSearch() {
        Context context = App.getAppContext();
        this.title = context.getString(R.string.menu_user_search);
        this.url = App.getBaseUrl() + context.getString(R.string.url_search);
    }

}
