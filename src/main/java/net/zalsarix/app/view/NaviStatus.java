/*
 * Animates a bar between its full width and a narrow collapsed strip, and swaps the look of its
 * collapse button. Setup is posted so it runs once the view is laid out: it finds the two child
 * buttons, records the laid-out width as the width to restore, and applies the down appearance.
 * naviShow and naviHide return at once when the bar is already in the requested state; otherwise
 * they animate the layout params width, fade the close button and post the optional action to run
 * after the same delay. The buttons are null until that posted setup has run, so calls that touch
 * them must come later.
 */
package net.zalsarix.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.util.Log;

public class NaviStatus extends FrameLayout {

    private static final String TAG = "NaviStatus";
    /**
     * In milliseconds, as ValueAnimator and postDelayed take it; the width animation, the
     * close-button fade and the delayed action all share it, so an action runs when the animation
     * ends.
     */
    private static final long SHOW_HIDE_DURATION = 250;

    private Drawable bgDrawableDefault;
    private Drawable bgDrawableColored;
    private AppCompatImageView btnCollapse;
    private AppCompatImageView btnClose;

    /**
     * Starts true because the bar begins at its full width; naviShow does nothing until naviHide
     * has run.
     */
    private boolean bNaviIsShown = true;
    private int openedWidth;
    /**
     * Kept so naviHide can cancel the delayed INVISIBLE that naviShow posts.
     */
    private Runnable closeHidingRunnable;

    public NaviStatus(Context context) {
        super(context);
        naviInitialize();
    }

    public NaviStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        naviInitialize();
    }

    public NaviStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        naviInitialize();
    }

    public NaviStatus(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        naviInitialize();
    }

    private void naviInitialize() {
        bgDrawableDefault = ContextCompat.getDrawable(App.getAppContext(), R.drawable.bg_btn_navi_collapse);
        bgDrawableColored = ContextCompat.getDrawable(App.getAppContext(), R.drawable.bg_btn_navi_primary_colors);

        post(new Runnable() {
            @Override
            public void run() {
                btnCollapse = findViewById(R.id.btnCollapse);
                btnClose = findViewById(R.id.btnClose);
                // The full width is read only here, so naviShow restores the width seen at first
                // layout.
                openedWidth = getWidth();
                appearanceDown();
            }
        });
    }

    public boolean isNaviShown() {
        return bNaviIsShown;
    }

    public void naviShow(@Nullable final Runnable action) {
        if (bNaviIsShown) return;
        Log.v(TAG, "naviShow");
        // The cast requires the parent to give this view margin layout params; the same object is
        // changed and set again on every frame, so the parent lays out each new width.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Starts from the current width rather than the collapsed width, so a show started during
        // a running hide continues from where the bar is.
        ValueAnimator va = ValueAnimator.ofInt(getWidth(), openedWidth);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.width = (int) animation.getAnimatedValue();
                setLayoutParams(lp);
            }
        });
        va.setDuration(SHOW_HIDE_DURATION);
        va.start();

        // Showing fades the close button from opaque to transparent and then makes it INVISIBLE
        // after the duration, so the full-width bar ends without it.
        btnClose.setAlpha(1);
        btnClose.setVisibility(VISIBLE);
        ValueAnimator va2 = ValueAnimator.ofFloat(1, 0);
        va2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                btnClose.setAlpha((float) animation.getAnimatedValue());
            }
        });
        va2.setDuration(SHOW_HIDE_DURATION);
        va2.start();

        closeHidingRunnable = new Runnable() {
            @Override
            public void run() {
                btnClose.setVisibility(INVISIBLE);
            }
        };
        postDelayed(closeHidingRunnable, SHOW_HIDE_DURATION);

        if (action != null) postDelayed(action, SHOW_HIDE_DURATION);

        bNaviIsShown = true;
    }

    public void naviHide(@Nullable final Runnable action) {
        if (!bNaviIsShown) return;
        Log.v(TAG, "naviHide");
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // One dp converted to pixels; the collapsed width adds both button widths. For example, at
        // density 2 with two 48 px buttons it is 2 + 48 + 48 = 98 px.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, App.getAppContext().getResources().getDisplayMetrics());
        int closedWidth = strokeWidth + btnCollapse.getWidth() + btnClose.getWidth();
        ValueAnimator va = ValueAnimator.ofInt(getWidth(), closedWidth);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.width = (int) animation.getAnimatedValue();
                setLayoutParams(lp);
            }
        });
        va.setDuration(SHOW_HIDE_DURATION);
        va.start();

        // A hiding of the close button still pending from naviShow would leave the collapsed bar
        // without it.
        removeCallbacks(closeHidingRunnable);
        btnClose.setAlpha(0);
        btnClose.setVisibility(VISIBLE);
        ValueAnimator va2 = ValueAnimator.ofFloat(0, 1);
        va2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                btnClose.setAlpha((float) animation.getAnimatedValue());
            }
        });
        va2.setDuration(SHOW_HIDE_DURATION);
        va2.start();

        if (action != null) postDelayed(action, SHOW_HIDE_DURATION);

        bNaviIsShown = false;
    }

    /**
     * Outside tablet mode the down state uses a white icon on the colored background; in tablet
     * mode only the icon changes, and tint and background stay as they were.
     */
    public void appearanceDown() {
        btnCollapse.setImageResource(R.drawable.ic_arrow_down);
        if (!App.isTabletMode()) {
            ImageViewCompat.setImageTintList(btnCollapse, ColorStateList.valueOf(Color.WHITE));
            btnCollapse.setBackground(bgDrawableColored);
        }
    }

    public void appearanceUp() {
        btnCollapse.setImageResource(R.drawable.ic_arrow_up);
        if (!App.isTabletMode()) {
            ImageViewCompat.setImageTintList(btnCollapse, ColorStateList.valueOf(Color.BLACK));
            btnCollapse.setBackground(bgDrawableDefault);
        }
    }
}
