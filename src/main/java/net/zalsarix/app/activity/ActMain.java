/*
 * Runs the main reading screen: it wires the header, the main and sub pagers, three navigation
 * panels and three overlay frames together, and pushes every publication emitted by
 * PublicationViewModel into all of them. Most UI changes arrive as NinaRequest broadcasts, which a
 * receiver registered between onStart and onStop decodes and hands to executeNinaRequest; that
 * method dispatches on the action string and passes unknown actions to NinaCommonActions.
 * currentPublication, set only by the view model observer, is shared by almost every handler.
 * bNaviIsLoading, together with a delayed runnable, drives the refresh spinner. Startup is a timed
 * chain: onCreate asks for the start publication, and preInflate later closes its warm-up screen,
 * shows the start-access screen and fades out the splash.
 */
package net.zalsarix.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.credentials.Credential;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushwooshNotificationSettings;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.account.Account;
import net.zalsarix.app.account.AuthServiceInterface;
import net.zalsarix.app.account.Billing;
import net.zalsarix.app.billing.BillingManager;
import net.zalsarix.app.fragment.FrgScreenArchive;
import net.zalsarix.app.fragment.FrgScreenBookmark;
import net.zalsarix.app.fragment.FrgScreenBookmarks;
import net.zalsarix.app.fragment.FrgScreenLogin;
import net.zalsarix.app.fragment.FrgScreenPreventer;
import net.zalsarix.app.fragment.FrgScreenSearch;
import net.zalsarix.app.fragment.FrgScreenSettings;
import net.zalsarix.app.fragment.FrgScreenShop;
import net.zalsarix.app.fragment.FrgScreenStartAccess;
import net.zalsarix.app.fragment.FrgScreenUrl;
import net.zalsarix.app.model.BookmarkModel;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.model.PublicationViewModel;
import net.zalsarix.app.stat.HStatAtInternet;
import net.zalsarix.app.util.AutoUpdate;
import net.zalsarix.app.util.HDevice;
import net.zalsarix.app.util.HParcelable;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.HSmartLock;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaCommonActions;
import net.zalsarix.app.util.NinaRequest;
import net.zalsarix.app.view.FrameScreen;
import net.zalsarix.app.view.FrameTop;
import net.zalsarix.app.view.FrameWaiting;
import net.zalsarix.app.view.HeaderMain;
import net.zalsarix.app.view.NaviMain;
import net.zalsarix.app.view.NaviStatus;
import net.zalsarix.app.view.NaviUser;
import net.zalsarix.app.view.PagerMain;
import net.zalsarix.app.view.PagerSub;

/**
 * The activity is both the click listener for the navigation buttons and the touch listener for
 * both pagers, so onClick and onTouch see events from several views.
 */
public class ActMain extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    // Main Components
    private HeaderMain header;
    /**
     * Horizontal pager of pages; it receives the header and main navigation in onCreate so it can
     * update them, and getPagerMain exposes it to other code.
     */
    private PagerMain pagerMain;
    /**
     * Article pager shown over the main pager; the "go" and back handlers open and close it and
     * keep the status navigation in step.
     */
    private PagerSub pagerSub;
    /**
     * Collapsible user menu. Whenever it closes, naviStatus.appearanceDown is called so the status
     * bar matches.
     */
    private NaviUser naviUser;
    private NaviStatus naviStatus;
    private NaviMain naviMain;
    /**
     * Blocking overlay with optional text. It is shown before long operations such as bookmarking,
     * deleting, login and purchase, and hidden in their callbacks.
     */
    private FrameWaiting frameWaiting;
    /**
     * Overlay that loads content by url or by structure id. It is opened by "go" requests and
     * closed by back presses and by hideAnyScreensAndMenus.
     */
    private FrameTop frameTop;
    /**
     * Stack of full-screen fragment screens. closeLastFragment returns whether it closed one, and
     * onBackPressed relies on that return value.
     */
    private FrameScreen frameScreen;

    // View
    private RelativeLayout splash;
    private AppCompatTextView tvStatus;
    private LinearLayoutCompat llRefresh;
    private AppCompatImageView btnRefresh;
    private AppCompatImageView icOffline;
    private AppCompatTextView tvTester;

    // Properties
    private PublicationModel currentPublication;
    /**
     * Activity-scoped view model. Its LiveData is the only place currentPublication is assigned.
     */
    private PublicationViewModel publicationViewModel;
    /**
     * Pending runnable that ends the spinner. It is kept so that a new start of loading can cancel
     * it before it fires and undoes the new animation.
     */
    private Runnable btnRefreshFinishingRunnable;
    /**
     * Last loading state requested. setNaviLoading compares against it so that repeated calls with
     * the same value post no UI work.
     */
    private boolean bNaviIsLoading = false;

    // Other
    private BillingManager billingManager;
    private static final String TAG = "ActMain";
    /**
     * Built in onCreate with the request and connectivity actions. It is registered only while the
     * activity is started.
     */
    private IntentFilter actionBroadcastFilter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; in tablet mode the orientation is left to the system.
        if (!App.isTabletMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.act_main);

        // Before Lollipop the overscroll glow colour is tinted through HDevice; on newer releases
        // this step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HDevice.changeOverScrollGlowColor(getResources(), R.color.overscroll_edge);
        }

        // elements
        splash = findViewById(R.id.splash);
        naviMain = findViewById(R.id.naviMain);
        naviUser = findViewById(R.id.naviUser);
        naviStatus = findViewById(R.id.naviStatus);
        header = findViewById(R.id.header);

        pagerMain = findViewById(R.id.pagerMain);
        pagerMain.setHeader(header);
        pagerMain.setNaviMain(naviMain);
        // Touches on either pager reach onTouch, which closes the user menu and then lets the
        // pager handle the touch normally.
        pagerMain.setOnTouchListener(this);

        pagerSub = findViewById(R.id.pagerSub);
        // The sub pager gets a reference to the main pager as well as to the header.
        pagerSub.setPagerMain(pagerMain);
        pagerSub.setHeader(header);
        pagerSub.setOnTouchListener(this);

        frameTop = findViewById(R.id.frameTop);
        frameScreen = findViewById(R.id.frameScreen);
        frameWaiting = findViewById(R.id.frameWaiting);
        tvStatus = findViewById(R.id.tvStatus);

        // The collapse button toggles the user menu; see the btnCollapse case in onClick.
        findViewById(R.id.btnCollapse).setOnClickListener(this);

        llRefresh = findViewById(R.id.llRefresh);
        btnRefresh = findViewById(R.id.btnRefresh);
        // The refresh row is the click target, not the icon. setNaviLoading disables its
        // clickability while loading, so taps during a refresh are ignored.
        findViewById(R.id.llRefresh).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);

        icOffline = findViewById(R.id.icOffline);

        tvTester = findViewById(R.id.tvTester);

        findViewById(R.id.ivHeaderLogo).setOnClickListener(this);

        // cookies in webview
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);

        Account.initAuthService();
        billingManager = Billing.getBillingManager(this);
        Pushwoosh.getInstance().registerForPushNotifications();
        PushwooshNotificationSettings.setMultiNotificationMode(true);

        // Only the two actions named here reach actionReceiver; anything else must arrive as a
        // NinaRequest action.
        actionBroadcastFilter = new IntentFilter();
        actionBroadcastFilter.addAction(NinaRequest.ACTION_NINA_REQUEST);
        actionBroadcastFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        publicationViewModel = new ViewModelProvider(this).get(PublicationViewModel.class);
        // The observer is bound to this activity's lifecycle, so onChanged runs only while the
        // activity is started. Each emission, null included, replaces currentPublication and
        // rebuilds every publication-dependent view.
        publicationViewModel.getCurrentPublication().observe(this, new Observer<PublicationModel>() {
            @Override
            public void onChanged(PublicationModel publicationModel) {
                Log.v(TAG, "PublicationViewModel observer, onChanged");

                currentPublication = publicationModel;
                refreshViewPublication();
            }
        });

        // The first publication is only requested here; it arrives asynchronously through the
        // observer above.
        publicationViewModel.requestStartPublication();

        // preinflate
        preInflate();

        setupDebug();
    }

    private void preInflate() {
        // The three delays run in sequence. After 200 ms the settings screen is loaded; 500 ms
        // later every screen is closed and the start-access check runs; 300 ms after that the
        // splash starts to fade. The fade therefore begins about 1000 ms after onCreate, and
        // hideSplash removes the splash 250 ms later.
        final int WAIT_BEFORE_PRELOAD = 200;
        final int WAIT_BEFORE_CLOSE = 500;
        final int WAIT_BEFORE_HIDE_SPLASH = 300;

        frameScreen.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "preInflate");

                // If the activity is already finishing, the whole chain stops here and none of the
                // later steps are scheduled.
                if (isFinishing()) {
                    return;
                }
                // load the settings screen once in the background, then close it again
                frameScreen.loadFragment(FrgScreenSettings.class, null, true);

                frameScreen.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // closeAll(true) keeps the start-access screen, the same flag
                        // hideAnyScreensAndMenus passes. The start-access check runs right after
                        // this close, so the screen it may open is not closed straight away.
                        frameScreen.closeAll(true);
                        showStartAccessIfNeeded();

                        // hide splash
                        splash.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideSplash();
                            }
                        }, WAIT_BEFORE_HIDE_SPLASH);
                    }
                }, WAIT_BEFORE_CLOSE);

            }
        }, WAIT_BEFORE_PRELOAD);
    }

    /**
     * With access, the start-access screen opens only while the show-help preference is true,
     * which is the default when the preference is unset. Without access it always opens.
     */
    private void showStartAccessIfNeeded() {
        Account.hasAccess(false, new Account.OnAccessResult() {
            @Override
            public void onAccess() {
                if (HSettings.getBoolean(App.PREF_KEY_SHOW_HELP, true)) {
                    frameScreen.loadFragment(FrgScreenStartAccess.class);
                }
            }

            @Override
            public void onNoAccess() {
                frameScreen.loadFragment(FrgScreenStartAccess.class);
            }
        });
    }

    /**
     * Runs on every publication emission. The order is: clear the WebView cache for a non-latest
     * edition, update the tester label, reset the status text and spinner, close overlays while
     * keeping the start-access screen, then hand the model to each view.
     */
    private void refreshViewPublication() {
        Log.v(TAG, "refreshViewPublication, currentPublication: " + currentPublication);
        if (currentPublication != null) {
            if (isModeManual()) {
                // A throwaway WebView is created only to call clearCache(true), which also removes
                // disk files. The WebView cache is shared across the app, so this affects every
                // WebView.
                new WebView(this).clearCache(true);
            }

        }

        tvTester.setVisibility(Account.isTester()? View.VISIBLE: View.GONE);

        naviStatusDefaults();
        hideAnyScreensAndMenus(true);

        // The same model reference, possibly null, goes to all five views, so they must accept a
        // null publication.
        naviMain.setPublicationModel(currentPublication);
        pagerMain.setPublicationModel(currentPublication);
        pagerSub.setPublicationModel(currentPublication);
        frameTop.setPublicationModel(currentPublication);
        header.setPublicationModel(currentPublication);

        // Access is re-checked with a null callback; the result is not used in this method.
        Account.hasAccess(true, null);
    }

    /**
     * A non-latest edition shows its edition date; the latest shows its update time. With no
     * publication the text is left as it was, but the spinner is still stopped.
     */
    private void naviStatusDefaults() {
        if (currentPublication != null) {
            if (isModeManual()) {
                setNaviStatusText(getString(R.string.navi_edition_for_date), currentPublication.getDate());
            } else {
                setNaviStatusText(getString(R.string.navi_updated_at), currentPublication.getUpdatedTime());
            }
        }
        setNaviLoading(false);
    }

    /**
     * The text is set inside a runnable posted to tvStatus, so this can be called from any thread.
     * A null line2 gives a single line; for example ("Edition", "45% updated") becomes
     * "Edition\n45% updated".
     */
    private void setNaviStatusText(final String line1, final String line2) {
        tvStatus.post(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder(line1);
                if (line2 != null) {
                    stringBuilder.append("\n").append(line2);
                }
                tvStatus.setText(stringBuilder);
            }
        });
    }

    /**
     * The condition is true only when the requested state differs from bNaviIsLoading. The flag
     * changes at once, while the view changes are posted to the UI thread.
     */
    private void setNaviLoading(final boolean on) {
        if (!bNaviIsLoading && on || bNaviIsLoading && !on) {
            bNaviIsLoading = on;
            llRefresh.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "setNaviLoading: " + on);
                    if (on) {
                        // Cancelling the pending finish matters when a stop is followed by a start
                        // within one second; otherwise the old runnable would clear the new
                        // animation and re-enable the button mid-load.
                        if (btnRefreshFinishingRunnable != null) {
                            btnRefresh.removeCallbacks(btnRefreshFinishingRunnable);
                            btnRefreshFinishingRunnable = null;
                        }

                        btnRefresh.startAnimation(AnimationUtils.loadAnimation(App.getAppContext(), R.anim.rotate));
                        llRefresh.setClickable(false);
                        llRefresh.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.colorPrimary));
                    } else {
                        // Stopping is delayed by 1000 ms. performRefresh calls true and then false
                        // immediately, so each manual refresh shows about one second of spinning
                        // before the row becomes clickable again.
                        btnRefreshFinishingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                btnRefresh.clearAnimation();
                                llRefresh.setClickable(true);
                                llRefresh.setBackground(ContextCompat.getDrawable(App.getAppContext(), R.drawable.bg_btn_navi_primary_colors));
                            }
                        };
                        btnRefresh.postDelayed(btnRefreshFinishingRunnable, 1000);
                    }
                }
            });
        }
    }

    /**
     * Layers are closed from the top down: the top frame, then the article pager, which brings the
     * status navigation back, then the user menu, which lowers the status bar. The fragment
     * screens are closed last, keeping the start-access screen only when the flag is true.
     */
    private void hideAnyScreensAndMenus (final boolean keepStartAccessScreen) {
        Log.v(TAG, "hideAnyScreensAndMenus");
        if (frameTop.isFrameShown()) {
            frameTop.frameHide();
        }
        if (pagerSub.isPagerShown()) {
            pagerSub.pagerHide();
            if (!naviStatus.isNaviShown())  naviStatus.naviShow(null);
        }
        if (naviUser.isNaviShown()) {
            naviUser.naviHide(null);
            naviStatus.appearanceDown();
        }

        frameScreen.closeAll(keepStartAccessScreen);
    }

    /**
     * Runs on the main thread for every broadcast matching actionBroadcastFilter while registered,
     * and feeds decoded requests to executeNinaRequest.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            // A null intent or a null action is ignored, and the assignment inside the condition
            // supplies the switch value.
            if (intent == null || (action = intent.getAction())== null) {
                return;
            }
            Log.v(TAG, "actionReceiver, onReceive: " + action);

            switch (action) {
                case NinaRequest.ACTION_NINA_REQUEST:
                    // A parcelable "request" extra is tried first. If it is missing, a
                    // "request_bytes" array is unmarshalled with NinaRequest.CREATOR. If both
                    // fail, the extras are only logged.
                    NinaRequest ninaRequest = intent.getParcelableExtra("request");
					
                    if (ninaRequest != null) {
                        executeNinaRequest(ninaRequest);
                    } else {
                        byte[] bytesRequest = intent.getByteArrayExtra("request_bytes");
                        if (bytesRequest != null) {
                            ninaRequest = HParcelable.unmarshall(bytesRequest, NinaRequest.CREATOR);
                            if (ninaRequest != null) {
                                executeNinaRequest(ninaRequest);
                                return;
                            }
                        }
                        Log.dumpBundle(TAG, intent.getExtras());
                    }
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // The visibility checks make repeated broadcasts with the same network state
                    // no-ops. Going offline also stops the spinner before the offline icon
                    // replaces the refresh button.
                    if (HDevice.isNetworkConnected()) {
                        if (btnRefresh.getVisibility() != View.VISIBLE) {
                            btnRefresh.setVisibility(View.VISIBLE);
                            icOffline.setVisibility(View.GONE);
                        }
                    } else {
                        if (icOffline.getVisibility() != View.VISIBLE) {
                            setNaviLoading(false);
                            icOffline.setVisibility(View.VISIBLE);
                            btnRefresh.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        // Registered as not exported, so other apps cannot send broadcasts to this receiver.
        // Broadcasts sent while the activity is stopped are not received here.
        ContextCompat.registerReceiver(this, actionReceiver, actionBroadcastFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// When auto-update is on, the next run is scheduled each time the activity starts; the
		// "auto-update" request case handles it when it fires.
		if (AutoUpdate.isOn()) {
            AutoUpdate.scheduleNext();
        }
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        // Purchases are queried again on every resume. The status text and spinner are also reset,
        // in case progress broadcasts were missed while unregistered.
        if (billingManager != null) {
            billingManager.queryPurchases();
        }
        naviStatusDefaults();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");

        // unregisterReceiver throws if the receiver is not registered. The exception is caught and
        // logged, so onStop still flushes cookies and calls super.
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            Log.e(TAG, "onStop, unregisterReceiver exception: "  + e.getMessage());
        }

        // From API 22 the cookie store is written out with flush; older releases use
        // CookieSyncManager.sync instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                // The close button goes through the same back logic as the system back key.
                onBackPressed();
                break;
            case R.id.btnCollapse:
                // The first runnable raises the status bar and the second lowers it; naviToggle
                // decides which one runs.
                naviUser.naviToggle(new Runnable() {
                    @Override
                    public void run() {
                        naviStatus.appearanceUp();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        naviStatus.appearanceDown();
                    }
                });
                break;
            case R.id.ivHeaderLogo:
                // Tapping the logo closes everything, including the start-access screen, and
                // returns the main pager to its first page.
                hideAnyScreensAndMenus(false);
                pagerMain.pagerRewind();
                break;
            case R.id.llRefresh:
                performRefresh();
                break;
        }
    }

    /**
     * Back undoes one layer per press, in priority order: the preventer screen, any other screen,
     * the user menu, the top frame, the article pager, then a main pager that is past its first
     * page. Only when none of these apply does the default behaviour run.
     */
    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");
        // Closing the preventer screen also rewinds the main pager, so back does not leave the
        // reader on the page that raised it.
        if (frameScreen.getLastVisibleFragment() instanceof FrgScreenPreventer) {
            pagerMain.pagerRewind();
            frameScreen.closeLastFragment();
            return;
        }

        if (frameScreen.closeLastFragment()) {
            return;
        }

        if (naviUser.isNaviShown()) {
            naviUser.naviHide(new Runnable() {
                @Override
                public void run() {
                    naviStatus.appearanceDown();
                }
            });
            return;
        }
        if (frameTop.isFrameShown()) {
            frameTop.frameHide();
            // The status navigation returns only if the article pager is not open, because the
            // article view keeps it hidden.
            if (!(pagerSub.isPagerShown()) && !naviStatus.isNaviShown()) naviStatus.naviShow(null);
            return;
        }
        if (pagerSub.isPagerShown()) {
            pagerSub.pagerHide();
            if (!naviStatus.isNaviShown()) naviStatus.naviShow(null);
            return;
        }

        // On a later page, back rewinds the main pager instead of leaving the activity.
        if (pagerMain.getCurrentItem() > 0) {
            pagerMain.pagerRewind();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    public PagerMain getPagerMain() {
        return pagerMain;
    }
    public PagerSub getPagerSub() {
        return pagerSub;
    }
    public NaviMain getNaviMain() {
        return naviMain;
    }

    /**
     * Manual mode means a publication whose "latest" value is not the Integer 1; Objects.equals
     * also treats a Long 1 or the string "1" as manual. With no publication the result is false,
     * so refresh uses the auto path.
     */
    private boolean isModeManual() {
        return (currentPublication != null && !Objects.equals(currentPublication.get("latest"), 1));
    }

    /**
     * Without network nothing happens and no spinner is shown. Manual mode reloads the shown
     * publication by id, with an archive flag from PublicationModel. Auto mode asks for the start
     * publication again. The next auto-update is rescheduled either way.
     */
    private void performRefresh() {
        if (!HDevice.isNetworkConnected()) {
            Log.e(TAG, "performRefresh, no network connection, cancel");
            return;
        }
        setNaviLoading(true);

        if (isModeManual()) {
            Log.v(TAG, "performRefresh, mode: MANUAL (current publication latest flag is not 1)");
            // currentPublication is non-null here because isModeManual returned true.
            boolean shouldBeArchived = PublicationModel.shouldBePublicationArchived(false, currentPublication.getPublicationId());
            publicationViewModel.requestSpecificPublication(currentPublication.getPublicationId(), shouldBeArchived);
        } else {
            Log.v(TAG, "performRefresh, mode: AUTO");
            publicationViewModel.requestStartPublication();
        }

        if (AutoUpdate.isOn()) {
            AutoUpdate.scheduleNext();
        }

        // stop the refresh animation
        setNaviLoading(false);
    }

    /**
     * Runs on the main thread from actionReceiver. Each case reads its parameters from the
     * request, and any action not listed falls through to NinaCommonActions.run.
     */
    private void executeNinaRequest(final NinaRequest request) {
        Log.v(TAG, "executeNinaRequest: " + request);

        switch (request.getAction()) {

            case "go":
                final String url = request.getParam("url");
                // With a url: if a screen fragment is visible, the url opens as an FrgScreenUrl
                // screen on top of it. Otherwise it loads in the top frame and the status
                // navigation is hidden.
                if (url != null) {
                    if (frameScreen.getLastVisibleFragment() != null) {
                        frameScreen.loadFragment(FrgScreenUrl.class, request);
                        break;
                    }
                    frameTop.frameShow();
                    frameTop.frameLoadByUrl(url);
                    if (naviStatus.isNaviShown()) naviStatus.naviHide(null);
                    return;
                } else {
                    // Without a url, the access check decides. If access is granted, the request
                    // id is looked up in the publication structure; if not, the preventer screen
                    // opens.
                    Account.hasAccess(false, new Account.OnAccessResult() {
                        @Override
                        public void onAccess() {
                            Log.v(TAG, "executeNinaRequest, go, onAccess");
                            String id = request.getParam("id");
                            if (id == null) {
                                return;
                            }

                            Map rowStructure = currentPublication.findItemInStructureById(id);
                            Log.v(TAG, "executeNinaRequest, go, findItemInStructureById: " + rowStructure);
                            if (rowStructure != null) {
                                // A "page" row moves the main pager to its pageIndex without
                                // animation and closes the article pager. An "article" row opens
                                // the article pager at articleIndex and updates the header. After
                                // either one, the user menu and the top frame are closed.
                                if ("page".equals(rowStructure.get("level"))) {
                                    if (rowStructure.containsKey("pageIndex")) {
                                        pagerMain.setCurrentItem((int) rowStructure.get("pageIndex"), false);
                                        if (pagerSub.isPagerShown()) pagerSub.pagerHide();
                                    }
                                    if (!naviStatus.isNaviShown()) naviStatus.naviShow(null);
                                } else if ("article".equals(rowStructure.get("level"))) {
                                    int articleIndex = (int) rowStructure.get("articleIndex");
                                    // The article index is passed to HStatAtInternet.lockIndex
                                    // before the pager moves to that article.
                                    HStatAtInternet.lockIndex(articleIndex);
                                    naviStatus.naviHide(null);
                                    if (!pagerSub.isPagerShown()) pagerSub.pagerShow();
                                    pagerSub.setCurrentItem(articleIndex, false);
                                    header.setArticle(articleIndex);
                                }

                                if (naviUser.isNaviShown()) {
                                    naviUser.naviHide(null);
                                    naviStatus.appearanceDown();
                                }
                                if (frameTop.isFrameShown()) {
                                    frameTop.frameHide();
                                }

                            } else {
                                // An id not found in the structure is handed to the top frame to
                                // load by id.
                                frameTop.frameShow();
                                frameTop.frameLoadById(id);
                            }
                        }

                        @Override
                        public void onNoAccess() {
                            Log.v(TAG, "executeNinaRequest, go, onNoAccess");
                            frameScreen.loadFragment(FrgScreenPreventer.class);
                        }
                    });
                }
                break;
            case "hide-any-screen-and-menus":
                hideAnyScreensAndMenus(false);
                break;
            case "view":
                final String view = request.getParam("view");
                // Maps a view name to a screen class. An unknown name leaves cls null, and the
                // request then does nothing.
                @SuppressWarnings("rawtypes") Class cls = null;
                //noinspection ConstantConditions
                switch (view){
                    case "login":
                        cls = FrgScreenLogin.class;
                        break;
                    case "bookmarks":
                        cls = FrgScreenBookmarks.class;
                        break;
                    case "search":
                        cls = FrgScreenSearch.class;
                        break;
                    case "archive":
                        cls = FrgScreenArchive.class;
                        break;
                    case "shop":
                        cls = FrgScreenShop.class;
                        break;
                    case "settings":
                        cls = FrgScreenSettings.class;
                        break;
                    case "preventer":
                        cls = FrgScreenPreventer.class;
                        break;
                }
                if (cls != null) {
                    // Archive and search open only after an access check, and the preventer opens
                    // instead when access is denied. Every other mapped screen opens at once,
                    // after closing the user menu.
                    if (!"archive".equals(view) && !"search".equals(view)) {
                        if (naviUser.isNaviShown()) {
                            naviUser.naviHide(null);
                            naviStatus.appearanceDown();
                        }
                        frameScreen.loadFragment(cls);
                    } else {
                        final Class finalCls = cls;
                        Account.hasAccess(false, new Account.OnAccessResult() {
                            @Override
                            public void onAccess() {
                                if (naviUser.isNaviShown()) {
                                    naviUser.naviHide(null);
                                    naviStatus.appearanceDown();
                                }
                                frameScreen.loadFragment(finalCls);
                            }

                            @Override
                            public void onNoAccess() {
                                frameScreen.loadFragment(FrgScreenPreventer.class);
                            }
                        });
                    }
                }
                break;
            case "view-close-all":
                final String leaveStartScreen = request.getParam("leaveStartAccess"); // 0 -> false, otherwise true
                // A missing parameter gives null, which is not "0", so the start-access screen is
                // kept.
                final boolean keepStartAccessScreen = !("0".equals(leaveStartScreen));
                frameScreen.closeAll(keepStartAccessScreen);
                break;
            case "status":
                setNaviStatusText(request.getParam("line1"), request.getParam("line2"));
                break;
            case "gallery":
                // The current page index, article index and article-pager state are added to the
                // request. The gallery therefore receives the reader's position together with the
                // publication model.
                request.addParam("pageIndex", pagerMain.getCurrentItem());
                request.addParam("articleIndex", pagerSub.getCurrentItem());
                request.addParam("articleShown", pagerSub.isPagerShown());
                Intent intent = new Intent(this, ActGallery.class);
                intent.putExtra("publicationModel", currentPublication);
                intent.putExtra("request", request);
                startActivity(intent);
                // The gallery slides in from the bottom while this screen fades out.
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                break;
            case "waiting-show":
                frameWaiting.frameShow(request.getParam("text"));
                break;
            case "waiting-hide":
                frameWaiting.frameHide();
                break;
            case "logout":
                // After logout, auto sign-in through HSmartLock is turned off, screens except
                // start-access are closed, the pager is rewound and the start publication is
                // requested again.
                Account.logout();
                HSmartLock.disableAutoSignIn(this);
                hideAnyScreensAndMenus(true);
                pagerMain.pagerRewind();
                publicationViewModel.requestStartPublication();
                Toast.makeText(this, R.string.toast_unlogged, Toast.LENGTH_LONG).show();
                break;
            case "account-updated":
                tvTester.setVisibility(Account.isTester()? View.VISIBLE: View.GONE);
                break;
            case "auto-update":
                if (AutoUpdate.isOn()) {
                    // When auto-update is on and due, performRefresh runs and schedules the next
                    // run itself. Otherwise only the next run is scheduled.
                    if (AutoUpdate.shouldPerform()) {
                        performRefresh();
                    } else {
                        AutoUpdate.scheduleNext();
                    }
                }
                break;
            case "bookmark-show":
                frameScreen.loadFragment(FrgScreenBookmark.class, request);
                break;
            case "bookmark-add":
                // The waiting overlay stays up until BookmarkModel reports back. A failure also
                // shows the download error dialog.
                frameWaiting.frameShow(getString(R.string.bookmark_adding));
                BookmarkModel.add(request.getParam("id"), currentPublication, new BookmarkModel.OnBookmarkAdded() {
                    @Override
                    public void onSuccess() {
                        frameWaiting.frameHide();
                    }
                    @Override
                    public void onFailure() {
                        frameWaiting.frameHide();
                        new AlertDialog.Builder(ActMain.this)
                                .setTitle(getString(R.string.notification_download_error_title))
                                .setMessage(R.string.notification_download_error_msg)
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                    }
                });
                break;
            case "bookmark-del":
                BookmarkModel.delete(request.getParam("id"));
                break;
            case "publication-show":
                final Long publication_id = request.getParamAsLong("id");

                // The publication is loaded only when its id differs from the one shown, and the
                // load is delayed 250 ms on a main-thread Handler. Overlays are hidden
                // immediately, before that load starts.
                if (currentPublication == null || !Objects.equals(publication_id, currentPublication.getPublicationId())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            publicationViewModel.loadSpecificPublication(publication_id);
                        }
                    }, 250);
                }
                hideAnyScreensAndMenus(true);
                break;
            case "publication-download":
                Long publicationIdToDownload = request.getParamAsLong("id");
                if (publicationIdToDownload != null) {
                    // The requested publication is fetched with the archive flag set to true; a
                    // missing or unparsable id does nothing.
                    publicationViewModel.requestSpecificPublication(publicationIdToDownload, true);
                }
                break;
            case "publication-del":
                // Nothing is deleted until the user confirms. Removal runs on an AsyncTask
                // background thread, and the overlay is hidden back on the UI thread through
                // runOnUiThread.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.are_you_sure)
                        .setMessage(R.string.downloaded_data_will_be_lost)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                frameWaiting.frameShow(getString(R.string.delete_in_progress));
                                AsyncTask.execute(new Runnable(){
                                    @Override
                                    public void run() {
                                        PublicationModel.removePublications(request.getParams("id"));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                frameWaiting.frameHide();
                                            }
                                        });
                                    }
                                });
                            }})
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                        .show();
                break;
            case "publication-deleted":
                if (currentPublication != null) {
                    @SuppressWarnings("unchecked") List<String> ids = request.getParams("ids");
                    // The shown edition is reset when "ids" is absent or contains its id as a
                    // string. For example, with ids ["12","15"] a shown id 15 is reset but 14 is
                    // left alone. A reset closes screens, clears the model and requests the start
                    // publication.
                    if (!(ids != null && !ids.contains(currentPublication.getPublicationId() + ""))) {
                        frameScreen.closeAll(true);
                        publicationViewModel.clearCurrentPublication();
                        publicationViewModel.requestStartPublication();
                    }
                }
                break;
            case "publication-download-progress":
                // Progress is shown only when there is no publication, when the download is for
                // the shown one, or when it is the latest. For example, percent "45" is shown as
                // "45% " followed by the updated string.
                if (currentPublication == null
                        || Objects.equals(currentPublication.getPublicationId(), request.getParamAsLong("publication_id"))
                        || "1".equals(request.getParam("latest"))) {
                    setNaviLoading(true);
                    setNaviStatusText(getString(R.string.edition), request.getParam("percent") + "% " + getString(R.string.updated));
                }

                break;
            case "publication-download-completed":
                // The toast is shown for every completed download. The view updates only when the
                // download is relevant, by the same rule as the progress case.
                Toast.makeText(this, getString(R.string.notification_download_finished) + "\n" + request.getParam("ymd_hr"), Toast.LENGTH_LONG).show();
                Long downloadedPublicationId = request.getParamAsLong("publication_id");
                boolean isDownloadedPublicationLatest = "1".equals(request.getParam("latest"));
                if (currentPublication == null
                    || Objects.equals(currentPublication.getPublicationId(), downloadedPublicationId)
                    || isDownloadedPublicationLatest) {
                    naviStatusDefaults();

                    // A reload happens only when the revision differs from the shown one, or
                    // nothing is shown yet. The latest edition is reloaded through
                    // loadLatestPublication and any other through loadSpecificPublication.
                    if (currentPublication == null
                            || !Objects.equals(request.getParamAsLong("revision_id"), currentPublication.getRevisionId())) {
                        Log.v(TAG, "publication-download-completed, revision_id-s different than current, RELOAD publication");
                        if (isDownloadedPublicationLatest) {
                            publicationViewModel.loadLatestPublication();
                        } else {
                            publicationViewModel.loadSpecificPublication(downloadedPublicationId);
                        }
                    } else {
                        Log.v(TAG, "publication-download-completed, completed revision SAME AS current, do nothing");
                    }
                    // The shown model is flagged as downloaded even when no reload was needed.
                    if (currentPublication != null) currentPublication.set("downloaded", 1);
                }
                break;
            case "premium-buy":
                if (billingManager != null) {
                    // The purchase flow is skipped entirely while App reports billing already
                    // started, or when there is no billing manager.
                    if (!App.isBillingStarted()) {
                        List<Map<String, Object>> activeSubs = Billing.getShopSubscriptionAccess();
                        // If the first active subscription has known SKU details, a dialog shows
                        // its title and price with a manage button, and the break skips the
                        // purchase flow. Otherwise the purchase flow starts for the request's
                        // "id".
                        if (activeSubs != null && activeSubs.size() > 0) {
                            SkuDetails skuDetails = Billing.getSku((String) activeSubs.get(0).get("productId"));
                            if (skuDetails != null) {
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.active_abo)
                                        .setMessage(skuDetails.getTitle() + " (" + skuDetails.getPrice() + ")")
                                        .setNeutralButton(R.string.manage_subscription, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Billing.openSubscriptionsManager(ActMain.this);
                                            }
                                        })
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create()
                                        .show();
                                break;
                            }
                        }

                        frameWaiting.frameShow(null);
                        Billing.launchPurchaseFlow(billingManager, request.getParam("id"));
                    }
                }
                break;
            default:
                NinaCommonActions.run(request, this);
        }
    }

    /**
     * The splash fades and is set to GONE 250 ms after the fade starts. From then on it takes no
     * space and no touches.
     */
    private void hideSplash() {
        Log.v(TAG, "hideSplash");
        splash.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                splash.setVisibility(View.GONE);
            }
        }, 250);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for HSmartLock.RC_READ are handled. A returned Credential is used to log in;
        // on success it is saved through HSmartLock and open screens are closed.
        if (requestCode == HSmartLock.RC_READ) {
            if (resultCode == RESULT_OK) {
                // The credential's id and password are sent to Account.login. On failure a
                // login-error toast is shown; both outcomes hide the waiting overlay.
                final Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                if (credential != null) {
                    frameWaiting.frameShow(getString(R.string.logging_in));
                    final String login = credential.getId();
                    final String pass = credential.getPassword();
                    Account.login(login, pass, new AuthServiceInterface.OnLoginResult() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(ActMain.this, R.string.toast_logged_success, Toast.LENGTH_LONG).show();
                            // Passing false here also closes the start-access screen once login
                            // succeeds.
                            hideAnyScreensAndMenus(false);
                            HSmartLock.save(ActMain.this, login, pass);
                            frameWaiting.frameHide();
                        }

                        @Override
                        public void onFailure(int failure_reason, Object data) {
                            Toast.makeText(ActMain.this, R.string.error_incorrect_login_data, Toast.LENGTH_LONG).show();
                            frameWaiting.frameHide();
                        }
                    });
                }
            } else {
                // A result other than OK is only logged; no retry or message follows.
                Log.e(TAG, "onActivityResult, Credential Read: NOT OK: " + resultCode + ", intent: " + data);
            }
        }
    }

    /**
     * The debug button is shown and given its dialog only when App.ENV is "dev"; in every other
     * environment it is hidden again at once.
     */
    private void setupDebug() {
        final View ibDebug = findViewById(R.id.ibDebug);
        ibDebug.setVisibility(View.VISIBLE);

        if ("dev".equals(App.ENV)) {
            ibDebug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.showDialogDebug(ActMain.this);
                }
            });
        } else {
            ibDebug.setVisibility(View.GONE);
        } // Debug Menu
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (naviUser.isNaviShown()) {
            naviUser.naviHide(null);
            naviStatus.appearanceDown();
        }

        return false;
    }

}
