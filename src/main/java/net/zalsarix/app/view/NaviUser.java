/*
 * Builds a user menu of items from three parallel arrays and slides it in from the top and back
 * out. Item creation is posted so it runs once the inflated child layout can be found. createItems
 * clears that layout before refilling it, so calling it again rebuilds the items rather than
 * adding duplicates. Each item carries its key as a view tag, and a click on a known key
 * broadcasts a view request naming that key. The shown flag starts false; naviShow, naviHide and
 * naviToggle keep visibility, animation and flag in step, and each can post an optional action to
 * run when the animation ends.
 */
package net.zalsarix.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class NaviUser extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "NaviUser";
    private static final long SHOW_HIDE_DURATION = 250;

    private Animation animIn;
    private Animation animOut;

    /**
     * Indexed together with itemIcons and itemKeys. The loop in createItems runs over this array's
     * length, so the other two need at least as many entries, in the same order.
     */
    private static final int[] itemNames = {
            R.string.menu_user_search,
            R.string.menu_user_archive,
            R.string.menu_user_bookmarks,
            R.string.menu_user_shop,
            R.string.menu_user_login,
            R.string.menu_user_settings
    };
    private static final int[] itemIcons = {
            R.drawable.ic_search,
            R.drawable.ic_archive,
            R.drawable.ic_star,
            R.drawable.ic_shopping_basket,
            R.drawable.ic_key,
            R.drawable.ic_settings
    };
    private static final String[] itemKeys = {
            "search",
            "archive",
            "bookmarks",
            "shop",
            "login",
            "settings"
    };

    private LinearLayoutCompat naviUserLayout;

    private boolean bNaviIsShown = false;
    private Runnable hidingRunnable;

    public NaviUser(Context context) {
        super(context);
        naviInitialize();
    }

    public NaviUser(Context context, AttributeSet attrs) {
        super(context, attrs);
        naviInitialize();
    }

    public NaviUser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        naviInitialize();
    }

    public NaviUser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        naviInitialize();
    }

    private void naviInitialize() {
        animIn = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.slide_in_top);
        animIn.setDuration(SHOW_HIDE_DURATION);
        // Fill-after keeps the last frame applied, so the menu stays in place after sliding in and
        // stays off-screen after sliding out until the delayed GONE runs.
        animIn.setFillAfter(true);
        animOut = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.slide_out_top);
        animOut.setDuration(SHOW_HIDE_DURATION);
        animOut.setFillAfter(true);

        post(new Runnable() {
            @Override
            public void run() {
                naviUserLayout = findViewById(R.id.naviUserLayout);
                createItems();
            }
        });
    }

    public void createItems() {
        Log.v(TAG, "createItems");
        naviUserLayout.removeAllViews();
        // Tablet mode uses wrap-content widths and puts an empty spacer view of the same height
        // first; otherwise each item spans the layout's width.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(App.isTabletMode() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.navi_user_height));
        if (App.isTabletMode()) {
            naviUserLayout.addView(new View(getContext()), lp);
        }
        for (int i=0; i<itemNames.length; i++) {
            // Inflated without a parent so that addView can attach it with the shared params.
            @SuppressLint("InflateParams") View item = inflate(getContext(), R.layout.navi_user_item, null);
            item.setTag(itemKeys[i]);
            item.setOnClickListener(this);
            AppCompatTextView text = item.findViewById(R.id.tv);
            text.setText(getContext().getString(itemNames[i]));
            AppCompatImageView icon = item.findViewById(R.id.icon);
            icon.setImageResource(itemIcons[i]);
            naviUserLayout.addView(item, lp);
        }
    }

    public boolean isNaviShown() {
        return bNaviIsShown;
    }

    public void naviShow(@Nullable Runnable action) {
        if (bNaviIsShown) return;
        Log.v(TAG, "naviShow");
        // A GONE still pending from naviHide would make the shown menu vanish.
        removeCallbacks(hidingRunnable);
        setVisibility(VISIBLE);
        startAnimation(animIn);
        if (action != null) postDelayed(action, SHOW_HIDE_DURATION);
        bNaviIsShown = true;
    }

    public void naviHide(@Nullable Runnable action) {
        if (!bNaviIsShown) return;
        Log.v(TAG, "naviHide");
        startAnimation(animOut);
        if (action != null) postDelayed(action, SHOW_HIDE_DURATION);
        // GONE is delayed by the animation length so the slide-out is seen before the view leaves
        // layout; the runnable is stored so naviShow can cancel it.
        hidingRunnable = new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        };
        postDelayed(hidingRunnable, SHOW_HIDE_DURATION);
        bNaviIsShown = false;
    }

    /**
     * Routes to naviHide with actionHide when shown, otherwise to naviShow with actionShow, so
     * only one of the two actions is posted.
     */
    public void naviToggle(@Nullable Runnable actionShow, @Nullable Runnable actionHide) {
        Log.v(TAG, "naviToggle");
        if (bNaviIsShown) naviHide(actionHide);
        else naviShow(actionShow);
    }

    @Override
    public void onClick(View v) {
        Log.v(TAG, "onClick: " + indexOfChild(v));
        // Only views tagged with a String are handled; the keys set in createItems are the cases
        // below, and any other string falls through the switch with no effect.
        if (!(v.getTag() instanceof String)) return;
        switch ((String) v.getTag()) {
            case "settings":
            case "archive":
            case "search":
            case "shop":
            case "login":
            case "bookmarks":
                // The tag string is sent unchanged as the "view" parameter of a "view" action; for
                // example, tapping the bookmarks item sends view=bookmarks.
                NinaRequest request = new NinaRequest(TAG);
                request.setAction("view");
                request.addParam("view", (String) v.getTag());
                request.sendBroadcast();
                break;
        }
    }
}
