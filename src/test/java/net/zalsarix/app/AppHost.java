/*
 * Plays device and user for the app under Robolectric. The constructor clears static state an
 * earlier test left, copies the backend's data files to a temp directory, starts the backend on a
 * free loopback port, points the app at it, then creates the download service. Callers run
 * startMain first, since top() and openScreen() read the activity stack it fills. Each user action
 * then ends in settle(), which pumps the main looper, feeds queued service and activity starts
 * back into the app, and waits for the AsyncTask pool to drain. describe() reports the screen and
 * what changed since its previous call.
 */
package net.zalsarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import net.zalsarix.app.account.Account;
import net.zalsarix.app.activity.ActMain;
import net.zalsarix.app.db.common.DBHelper;
import net.zalsarix.app.fragment.FrgBase;
import net.zalsarix.app.service.SrvPublicationDownload;
import net.zalsarix.app.util.NinaRequest;
import net.zalsarix.app.view.AppWebView;
import net.zalsarix.app.view.FrameScreen;
import net.zalsarix.app.view.FrameTop;
import net.zalsarix.app.view.PagerMain;
import net.zalsarix.stubs.AndroidKeyStoreProvider;
import net.zalsarix.stubs.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part for the app under Robolectric, as a device would: the stand-in backend on
 * loopback with the base_url setting pointed at it, the AndroidKeyStore stand-in, the services the
 * app starts or binds, alarms when they fall due, and the activities it starts. Used by the tests
 * and by StartApp.
 */
public class AppHost {

    /**
     * Serves the files in dataDir; tests stop it to make the app's requests fail.
     */
    public final BackendServer server;
    /**
     * A fresh temporary copy per host, so tests may edit its files while the server runs.
     */
    public final File dataDir;
    /**
     * Activity stack: index 0 is the ActMain from startMain and the last entry is the top;
     * startActivities pushes onto it, and click and back pop from it.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * The current service instance, replaced by a new one once the app stops it itself.
     */
    private ServiceController<SrvPublicationDownload> downloadService;
    /**
     * Start ids passed to onStartCommand count 1, 2, 3 and on for the host's whole life, also
     * across replaced service instances.
     */
    private int startId;
    /**
     * Wall-clock time of the last user action in ms; 0 before the first, so the first action never
     * waits.
     */
    private long lastUserAction;
    /**
     * Toast count already reported by describe, so each toast is reported once.
     */
    private int toastsSeen;
    /**
     * Intents of activities started since the last describe, including those this host does not
     * launch.
     */
    private final List<Intent> startedActivities = new ArrayList<>();
    /**
     * The dialog last reported by describe; a dialog is reported only once while it stays the
     * latest.
     */
    private Dialog dialogSeen;

    public AppHost() throws IOException {
        // One hour in milliseconds, as the token lifetime the backend uses.
        this(60 * 60 * 1000L);
    }

    /**
     * The backend's tokens expire tokenLifetimeMillis after issue; MobileAuthServiceTest passes 0
     * so that every token is expired at once.
     */
    public AppHost(long tokenLifetimeMillis) throws IOException {
        // A new process: what an earlier test left in static state goes, i.e. NinaRequest's
        // throttle times (on a clock that starts again with each test), DBHelper's database of an
        // earlier test's files and Account's cached access list.
        clearStatic(NinaRequest.class, "lastTime");
        // Runs while sInstance still refers to the old helper, before that reference is dropped.
        DBHelper.closeAll();
        clearStatic(DBHelper.class, "sInstance");
        clearStatic(Account.class, "authAccess");
        AndroidKeyStoreProvider.install();
        // With auto-scheduling, alarms the app sets fire when the main looper's clock passes them,
        // which waitFor and settle rely on.
        ShadowAlarmManager.setAutoSchedule(true);
        // Copied before the server starts, since the server is given this directory.
        dataDir = copyData();
        // Port 0 lets the system pick a free port, so the base URL is known only after the start.
        server = BackendServer.start(0, dataDir, tokenLifetimeMillis);
        App.setBaseUrl(server.getBaseUrl());
        // Needed before any settle, since runStartedServices reads downloadService.
        startDownloadService();
    }

    /**
     * Sets a static field, private or not, to null; a field name that does not exist fails at once
     * with IllegalStateException instead of letting a test run on old state.
     */
    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of stubs/data, so a run may change the editions. */
    private static File copyData() throws IOException {
        // Relative to the working directory the tests run in.
        Path from = new File("stubs/data").toPath();
        Path to = Files.createTempDirectory("backend-data");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so it exists before files are
            // copied into it; the root relativizes to "" and resolves to the temp directory, which
            // already exists.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving by string rather than by Path keeps this working when the two paths
                // belong to different file systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        return to.toFile();
    }

    public ActMain startMain() {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
        activities.add(controller);
        // Lets start-up loading and any activity it launches finish before returning.
        settle();
        return controller.get();
    }

    public Activity top() {
        // Needs at least one activity, so startMain must run first; on an empty stack get(-1)
        // throws.
        return activities.get(activities.size() - 1).get();
    }

    public void stop() {
        // Newest first, the reverse of the order in which they were started.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        server.stop();
    }

    /** Runs the main looper, the app's background work and what the host owes it until all is idle. */
    public void settle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quietRounds = 0;
        // Stops after 30 quiet rounds in a row or after 2000 rounds. Each round moves the device
        // clock by 100 ms, so a settle advances it at least 3 s (30 × 100 ms) and at most 200 s,
        // and alarms due in that span fire.
        for (int round = 0; round < 2000 && quietRounds < 30; round++) {
            mainLooper.idleFor(Duration.ofMillis(100));
            // A single | so both run each round; with || a delivered service start would keep
            // startActivities from running in that round.
            boolean busy = runStartedServices() | startActivities();
            // Busy means the host delivered something or the AsyncTask pool has a running or
            // queued task; any of these resets the quiet count.
            if (busy || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                quietRounds = 0;
                sleep(20);
            } else {
                quietRounds++;
                // a task just handed to the pool is neither queued nor active for a moment
                sleep(5);
            }
        }
    }

    /** Lets the given time pass on the device's clock, with alarms falling due on the way. */
    public void waitFor(Duration duration) {
        // Moves the clock by the whole duration in one step, so alarms due within it fire, then
        // settle adds at least another 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Switches the device's network off or on, and tells the app as Android does. */
    @SuppressWarnings("deprecation")
    public void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online is a connected Wi-Fi network; offline is no active network at all.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast lets receivers registered for connectivity changes read the new state, as
        // the system would notify them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    private void startDownloadService() {
        // create() runs onCreate only; start intents go in later through runStartedServices.
        downloadService = Robolectric.buildService(SrvPublicationDownload.class).create();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Registers this instance's binder, so the app's bindService calls reach it; redone for
        // each new instance.
        application.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SrvPublicationDownload.class),
                downloadService.get().onBind(null));
    }

    private boolean runStartedServices() {
        boolean ran = false;
        // A service that stopped itself is destroyed and replaced, so the next start reaches a new
        // instance, as on a device.
        if (shadowOf(downloadService.get()).isStoppedBySelf()) {
            downloadService.destroy();
            startDownloadService();
        }
        Intent intent;
        // Drains every queued start, each with flags 0 and the next start id.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            downloadService.withIntent(intent).startCommand(0, ++startId);
            ran = true;
        }
        return ran;
    }

    private boolean startActivities() {
        // Takes at most one started activity per call; later rounds of settle pick up the rest.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        // Recorded before the checks, so describe also lists intents for other packages or without
        // a component.
        startedActivities.add(intent);
        // Intents without a component or for another package are only recorded, never launched.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(top().getPackageName())) {
            return true;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Built with the intent so the new activity's getIntent() returns it; it becomes the
            // top.
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Any intent taken counts as work, so settle keeps looping.
        return true;
    }

    /**
     * A user takes a moment between two actions; the app drops a repeat of the same action within
     * 600 ms of real time (NinaRequest).
     */
    private void userPause() {
        // Sleeps until 700 ms after the previous action, 100 ms beyond the app's 600 ms window.
        // Example: previous action at 1000, now 1300, so it sleeps 400; if 800 ms have already
        // passed, max gives 0.
        sleep(Math.max(0, lastUserAction + 700 - System.currentTimeMillis()));
        // Taken after the sleep, so the next gap counts from when this action really happens.
        lastUserAction = System.currentTimeMillis();
    }

    /** A tap on a nina:// link of the page shown, delivered through its web view's client. */
    public void nina(String url) {
        userPause();
        AppWebView webView = shownWebView();
        if (webView == null) {
            throw new IllegalStateException("no web view is shown");
        }
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        settle();
    }

    public void click(String idName) {
        // getIdentifier gives 0 for an unknown name, which is treated like a view not on screen.
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        View view = id == 0 ? null : top().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName);
        }
        // Paused only after the lookup, so a bad id fails without waiting.
        userPause();
        view.performClick();
        settle();
        // A click that finishes a launched activity pops and destroys it; the ActMain at index 0
        // is never popped.
        if (top().isFinishing() && activities.size() > 1) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            settle();
        }
    }

    public void back() {
        userPause();
        // Followed by the same pop as click.
        top().onBackPressed();
        settle();
        if (top().isFinishing() && activities.size() > 1) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            settle();
        }
    }

    /** Presses a button (positive, negative, neutral) of the dialog shown. */
    public void dialog(String button) {
        // The dialog most recently created, even if it has been dismissed since, hence the
        // isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof androidx.appcompat.app.AlertDialog) || !dialog.isShowing()) {
            throw new IllegalStateException("no dialog is shown");
        }
        // Any word other than "positive" or "negative" selects neutral; "cancel", for example,
        // presses the neutral button.
        int which = "positive".equals(button) ? Dialog.BUTTON_POSITIVE
                : "negative".equals(button) ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_NEUTRAL;
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    /**
     * A tap on a setting of the settings screen shown; with a value, the choice a list or switch
     * makes with it. Returns the setting.
     */
    public Preference pref(String key, String value) {
        // Reads from the screen open in ActMain, not from the top activity; the settings fragment
        // is a child of that screen at R.id.frgSettings.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) openScreen().getChildFragmentManager().findFragmentById(R.id.frgSettings);
        Preference preference = settings.findPreference(key);
        if (preference == null) {
            throw new IllegalArgumentException("no setting " + key);
        }
        userPause();
        if (value != null && preference instanceof ListPreference) {
            // The change listener runs first and may refuse; the value is stored only when it
            // accepts, as with a user's choice.
            if (preference.callChangeListener(value)) {
                ((ListPreference) preference).setValue(value);
            }
        } else if (value != null && preference instanceof TwoStatePreference) {
            // Boolean.parseBoolean makes "true" in any case checked and every other word
            // unchecked.
            if (preference.callChangeListener(Boolean.parseBoolean(value))) {
                ((TwoStatePreference) preference).setChecked(Boolean.parseBoolean(value));
            }
        } else {
            // Without a value, or for other kinds of setting, a plain tap.
            preference.performClick();
        }
        settle();
        return preference;
    }

    public FrgBase openScreen() {
        // Always the ActMain at index 0, even while another activity is on top; callers treat null
        // as no screen open.
        ActMain main = (ActMain) activities.get(0).get();
        return ((FrameScreen) main.findViewById(R.id.frameScreen)).getLastVisibleFragment();
    }

    /**
     * The web view a user sees: of the open screen, else the top frame, else the page or article
     * shown in the pagers; on another activity, its first.
     */
    public AppWebView shownWebView() {
        if (!(top() instanceof ActMain)) {
            // On any other activity, the first web view in its window's view tree.
            return findWebView(top().getWindow().getDecorView());
        }
        ActMain main = (ActMain) top();
        FrgBase screen = openScreen();
        // An open screen whose view does not exist yet is skipped, falling through to the top
        // frame and the pagers.
        if (screen != null && screen.getView() != null) {
            return findWebView(screen.getView());
        }
        FrameTop frameTop = (FrameTop) main.findViewById(R.id.frameTop);
        if (frameTop.isFrameShown()) {
            return findWebView(frameTop);
        }
        // The article pager wins while shown, otherwise the main pager.
        PagerMain pager = main.getPagerSub().isPagerShown() ? main.getPagerSub() : main.getPagerMain();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // A page's fragment is the one whose view sits directly in that pager and whose "num"
            // argument equals the current item; fragments without "num" read -1, which no item
            // index equals.
            if (fragment.getView() != null && fragment.getView().getParent() == pager
                    && fragment.getArguments() != null
                    && fragment.getArguments().getInt("num", -1) == pager.getCurrentItem()) {
                return findWebView(fragment.getView());
            }
        }
        return null;
    }

    private static AppWebView findWebView(View view) {
        // Depth-first in child order with the view itself first, so the first web view met is
        // returned.
        if (view instanceof AppWebView) {
            return (AppWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AppWebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows now, and what appeared since the last call. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("activity: ").append(top.getClass().getSimpleName()).append('\n');
        if (top instanceof ActMain) {
            ActMain main = (ActMain) top;
            FrgBase screen = openScreen();
            out.append("screen: ").append(screen == null ? "-" : screen.getClass().getSimpleName()).append('\n');
            // Newlines become spaces so each field stays on one line.
            out.append("status: ").append(((TextView) main.findViewById(R.id.tvStatus)).getText().toString().replace('\n', ' ')).append('\n');
            PagerMain pagerMain = main.getPagerMain();
            // Pages count from 1: current item 0 prints "page: 1 of N", and a pager without an
            // adapter counts 0.
            out.append("page: ").append(pagerMain.getCurrentItem() + 1).append(" of ")
                    .append(pagerMain.getAdapter() == null ? 0 : pagerMain.getAdapter().getCount()).append('\n');
            out.append("article pager: ").append(main.getPagerSub().isPagerShown()
                    ? "shown at " + main.getPagerSub().getCurrentItem() : "hidden").append('\n');
            out.append("offline icon: ").append(main.findViewById(R.id.icOffline).getVisibility() == View.VISIBLE).append('\n');
        } else {
            // Other activities report only the text of a tvCounter TextView, if they have one.
            View counter = top.findViewById(R.id.tvCounter);
            if (counter instanceof TextView) {
                out.append("counter: ").append(((TextView) counter).getText()).append('\n');
            }
        }
        AppWebView webView = shownWebView();
        if (webView != null) {
            out.append("web view: ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            out.append("last data: ").append(js == null ? "-" : js).append('\n');
        }
        // Only a toast newer than the last call is printed, since ShadowToast keeps counting
        // across calls.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast().replace('\n', ' ')).append('\n');
        }
        for (Intent intent : startedActivities) {
            out.append("started activity: ").append(intent).append('\n');
        }
        // Cleared so each started activity appears in one description only.
        startedActivities.clear();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed once, when it first shows as the latest.
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            out.append("dialog: ").append(dialogText(dialog)).append('\n');
        }
        return out.toString();
    }

    private static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        // Visible title and message, each followed by " | ", then the visible buttons in brackets,
        // trimmed at the end. Example: title "Delete?", message "Sure?", buttons OK and Cancel
        // give "Delete? | Sure? | [OK] [Cancel]".
        for (int id : new int[] {androidx.appcompat.R.id.alertTitle, android.R.id.message}) {
            View view = dialog.findViewById(id);
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                text.append(((TextView) view).getText()).append(" | ");
            }
        }
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            for (int which : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
                View button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
                if (button instanceof TextView && button.getVisibility() == View.VISIBLE) {
                    text.append('[').append(((TextView) button).getText()).append("] ");
                }
            }
        }
        return text.toString().trim();
    }

    private static void sleep(long millis) {
        try {
            // An interrupt restores the thread's flag instead of throwing, so the caller carries
            // on.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
