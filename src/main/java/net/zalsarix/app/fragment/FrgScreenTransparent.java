/*
 * Base for overlay screens backed by a web view. It inflates a transparent layout with a curtain
 * view and an optional size cap, and animates the curtain on show and hide. If onShow arrives
 * before the fragment is resumed, it sets a flag instead, and onResume checks that flag to replay
 * the call.
 */
package net.zalsarix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.zalsarix.app.App;
import net.zalsarix.app.R;

public class FrgScreenTransparent extends FrgContent {
    private static final String TAG = "FrgScreenTransparent";

    protected View screenTransparentCurtain;
    protected final Animation fadeIn;
    protected final Animation fadeOut;
    /**
     * Zero keeps the layout's own bounds. Subclasses set pixel sizes in their constructors, before
     * onCreateView reads them.
     */
    protected int maxWidth;
    protected int maxHeight;
    /**
     * Set when onShow arrives before resume, and cleared once onShow runs for real.
     */
    protected boolean executeOnShowAfterResume;

    public FrgScreenTransparent() {
        super();
        this.loadUrlExplicit = true;
        this.fadeIn = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.fade_in);
        this.fadeIn.setDuration(250);
        this.fadeOut = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.fade_out);
        this.fadeOut.setDuration(150);
        this.delayResumedLoadUrl = 250;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        View v = inflater.inflate(R.layout.frg_screen_transparent, container, false);
        screenTransparentCurtain = v.findViewById(R.id.screenTransparentCurtain);

        ConstraintLayout clSizer = v.findViewById(R.id.clSizer);
        if (clSizer != null) {
            if (this.maxWidth != 0) {
                clSizer.setMaxWidth(this.maxWidth);
            }
            if (this.maxHeight != 0) {
                clSizer.setMaxHeight(this.maxHeight);
            }
        }

        initWebContent(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (executeOnShowAfterResume) {
            onShow();
        }
    }

    @Override
    public void onShow() {
        if (!isResumed()) {
            executeOnShowAfterResume = true;
            return;
        }

        super.onShow();
        executeOnShowAfterResume = false;

        // The curtain is made fully transparent, then after 150 ms it is made opaque and faded in
        // over 250 ms. Subclasses with no curtain view skip this step.
        if (screenTransparentCurtain != null) {
            log("onShow, screenTransparentCurtain");
            screenTransparentCurtain.setAlpha(0f);
            screenTransparentCurtain.postDelayed(new Runnable() {
                @Override
                public void run() {
                    screenTransparentCurtain.setAlpha(1f);
                    screenTransparentCurtain.startAnimation(fadeIn);
                }
            }, 150);
        }

        sendStatsIfAllowed("onShow");
    }

    @Override
    public void onHide() {
        // The fade-out runs over 150 ms from full opacity. The two Animation objects are shared by
        // every show and hide of this instance.
        super.onHide();
        if (screenTransparentCurtain != null) {
            screenTransparentCurtain.setAlpha(1f);
            screenTransparentCurtain.startAnimation(fadeOut);
        }
    }

}
