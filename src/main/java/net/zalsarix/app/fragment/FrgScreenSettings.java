/*
 * Shows a native settings layout inside the titled frame in place of a web page, and forwards
 * statistics only for the 'onShow' event, dropping every other event name.
 */
package net.zalsarix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.util.Log;

public class FrgScreenSettings extends FrgScreenWithTitle {
    private final static String TAG = "FrgScreenSettings";

    public FrgScreenSettings() {
        this.title = App.getAppContext().getString(R.string.menu_user_settings);
    }

    /**
     * Inflates its own layout without calling initWebContent, so this screen sets up no web
     * content of its own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView, " + this.getClass().getSimpleName() + ", level: " + this.level + ", num: " + this.iNum + ", id: " + this.id + ", title: " + this.title);
        return inflater.inflate(R.layout.frg_screen_settings, container, false);
    }

    @Override
    public void sendStatsIfAllowed(String event) {
        if ("onShow".equals(event)) {
            super.sendStatsIfAllowed(event);
        }
    }

}
