/*
 * Shows the bundled 'no access' page as a transparent overlay screen, with its width and height
 * capped by the preventer dimension resources.
 */
package net.zalsarix.app.fragment;

import net.zalsarix.app.App;
import net.zalsarix.app.R;

public class FrgScreenPreventer extends FrgScreenTransparent {
    private final static String TAG = "FrgScreenPreventer";

    public FrgScreenPreventer() {
        this.title = App.getAppContext().getString(R.string.no_access);
        this.url = "file:///android_asset/view/preventer.html";

        this.maxWidth = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.screen_preventer_max_width);
        this.maxHeight = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.screen_preventer_max_height);
    }
}
