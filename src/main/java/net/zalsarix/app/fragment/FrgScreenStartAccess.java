/*
 * Shows the start page over a white background and tells it which panels to show. The choice
 * depends on the first-start and help flags and on whether the account has access. Both flags are
 * set to false at the end of each ready, so on later calls only the access check can turn a panel
 * on.
 */
package net.zalsarix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.account.Account;
import net.zalsarix.app.util.HSettings;

public class FrgScreenStartAccess extends FrgScreenTransparent {
    private final static String TAG = "FrgScreenStartAccess";

    public FrgScreenStartAccess() {
        this.title = App.getAppContext().getString(R.string.startaccess);
        this.url = "file:///android_asset/view/startaccess.html";

        this.shouldBeRemovedOnClose = true;
    }

    /**
     * Uses a white layout in place of the parent's transparent one. As a result no curtain view or
     * size cap is set, and the parent's curtain animations are skipped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        View v = inflater.inflate(R.layout.frg_screen_white, container, false);
        initWebContent(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webContent != null) {
            // Loads the page 250 ms after every resume, unless a load has already started. Nothing
            // happens if the web view does not exist.
            webContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrl();
                }
            }, 250);
        }
    }

    @Override
    protected void ready() {
        super.ready();
        // Both flags default to true when unset. Example: on first launch tutorial_show is 1 and
        // welcome_show is 1; once the flags are cleared below, both become 0 on the next ready.
        boolean firstStart = HSettings.getBoolean(App.PREF_KEY_FIRST_START, true);
        boolean showHelp = HSettings.getBoolean(App.PREF_KEY_SHOW_HELP, true);
        final Map<String, Integer> map = new HashMap<>();
        map.put("tutorial_show", (firstStart || showHelp) ? 1 : 0);
        map.put("welcome_show", firstStart ? 1 : 0);
        // The map is sent only from the access callback, which may run after the flags below have
        // already been cleared. The values in the map were read before that happens.
        Account.hasAccess(false, new Account.OnAccessResult() {
            @Override
            public void onAccess() {
                map.put("startaccess_show", 0);
                contentDataPut("startaccess", map);
                contentDataSend();
            }

            @Override
            public void onNoAccess() {
                map.put("startaccess_show", 1);
                contentDataPut("startaccess", map);
                contentDataSend();
            }
        });

        HSettings.putBoolean(App.PREF_KEY_FIRST_START, false);
        HSettings.putBoolean(App.PREF_KEY_SHOW_HELP, false);
    }
}
