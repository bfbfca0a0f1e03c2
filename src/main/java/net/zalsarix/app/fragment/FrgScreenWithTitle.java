/*
 * Frames a web view with a title bar holding a close button, a title and a logo. After the view is
 * created, the title is filled in and the close button is wired to the activity's back action. On
 * tablets the logo is hidden when it would not fit beside the title. This fit check runs again on
 * show and on configuration change.
 */
package net.zalsarix.app.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import net.zalsarix.app.App;
import net.zalsarix.app.R;

public class FrgScreenWithTitle extends FrgContentArticle implements View.OnClickListener {
    private final static String TAG = "FrgScreenWithTitle";

    protected AppCompatTextView tvFrameScreenTitle;
    private AppCompatImageView ivFrameScreenLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        View view = inflater.inflate(R.layout.frg_screen_with_title, container, false);
        initWebContent(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initScreenWithTitle();
    }

    private void initScreenWithTitle() {
        log("initScreenWithTitle");
        View view = getView();

        if (view != null) {
            AppCompatImageView btnFrameScreenClose = view.findViewById(R.id.btnFrameScreenClose);
            btnFrameScreenClose.setOnClickListener(this);

            tvFrameScreenTitle = view.findViewById(R.id.tvFrameScreenTitle);

            // On phones a null or empty title falls back to the app name; on tablets it stays
            // empty.
            String frameScreenTitle = getTitle();
            if ((!App.isTabletMode()) && (frameScreenTitle == null || "".equals(frameScreenTitle))) {
                frameScreenTitle = getString(R.string.app_name);
            }
            tvFrameScreenTitle.setText(frameScreenTitle);

            ivFrameScreenLogo = view.findViewById(R.id.ivFrameScreenLogo);
            // Phones never show the logo, and GONE frees its space for the title.
            if (!App.isTabletMode()) {
                ivFrameScreenLogo.setVisibility(View.GONE);
            }

            // Together with the delay inside hideLogoIfNecessary, the first fit check runs about
            // 200 ms after creation.
            tvFrameScreenTitle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLogoIfNecessary();
                }
            }, 100);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        hideLogoIfNecessary();
        sendStatsIfAllowed("onShow");
    }

    @Override
    public void onClick(View view) {
        log("onClick");

        int id = view.getId();
        if (id == R.id.btnFrameScreenClose) {
            FragmentActivity a = getActivity();
            // The close button acts as back only while the activity is alive.
            if (a != null && (!a.isFinishing())) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideLogoIfNecessary();
    }

    /**
     * Runs only on tablets, and only once the title view exists. The title width plus the logo's
     * measured width is compared with the width of the logo's parent. Example: 300 + 120 > 400
     * hides the logo as INVISIBLE, which keeps its space, while 300 + 80 shows it.
     */
    private void hideLogoIfNecessary() {
        if (tvFrameScreenTitle == null) {
            return;
        }

        if (!App.isTabletMode()) {
            return;
        }

        tvFrameScreenTitle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tvFrameScreenTitle == null || ivFrameScreenLogo == null) {
                    return;
                }

                int tvWidth = tvFrameScreenTitle.getWidth();
                int logoWidth = ivFrameScreenLogo.getMeasuredWidth();

                View vg = (View) ivFrameScreenLogo.getParent();

                if (tvWidth + logoWidth > vg.getWidth()) {
                    ivFrameScreenLogo.setVisibility(View.INVISIBLE);
                } else {
                    ivFrameScreenLogo.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

}
