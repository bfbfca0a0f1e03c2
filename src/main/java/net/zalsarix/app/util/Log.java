/*
 * Keeps an in-memory ring of the latest log lines alongside the platform logcat, and shows them
 * through hidden debug dialogs. Each level method first appends a timestamped, thread-tagged line
 * to a shared queue through the synchronized addToQueue. It then writes to logcat only when
 * App.LOG_ENABLED is set, so the in-app log fills even when logcat output is off. Errors also
 * overwrite a single lastError string, which getBaseInfoString appends to the app info text. A
 * rapid tap sequence fed to processDebugClicks opens the info dialog, whose buttons lead to the
 * log viewer (view, share or clear the queue) and to a base URL picker.
 */
package net.zalsarix.app.util;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.zalsarix.app.App;

public class Log
{
    /**
     * Upper bound on queued lines; addToQueue drops the oldest line once the size goes past it,
     * and the log dialog title shows it.
     */
    private static final int QUEUE_MAX = 200;

    /**
     * Shared across threads; every read and write holds the Log class monitor, either through the
     * synchronized static methods or through the explicit block in the Clear handler.
     */
    private static final Queue<String> queue = new LinkedList<>();
    /**
     * Holds only the most recent error with its thread name; each e call replaces it and the Clear
     * button resets it.
     */
    private static String lastError;

    /**
     * Count of taps in the current rapid sequence; together with debugClickLast it is only touched
     * by processDebugClicks.
     */
    private static int debugClicks;
    private static long debugClickLast;

    public static void i(String tag, String text)
    {
        addToQueue(tag, text);
        if (App.LOG_ENABLED) android.util.Log.i(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text); // info
    }

    public static void e(String tag, String text)
    {
        // The "ERROR" priority inserts the " | ERROR | " marker that getLogStringBuilder searches
        // for to highlight the line.
        addToQueue(tag, text, "ERROR");
        lastError = tag + " | Thread: " + Thread.currentThread().getName() + "\n" + text;
        if (App.LOG_ENABLED) android.util.Log.e(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text); // error
    }

    public static void d(String tag, String text)
    {
        addToQueue(tag, text);
        if (App.LOG_ENABLED) android.util.Log.d(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text); // debug
    }

    public static void v(String tag, String text)
    {
        addToQueue(tag, text);
        if (App.LOG_ENABLED) android.util.Log.v(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text); // verbose
    }

    public static void w(String tag, String text)
    {
        addToQueue(tag, text);
        if (App.LOG_ENABLED) android.util.Log.w(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text); // warning
    }

    public static void dumpBundle(String tag, Bundle bundle)
    {
        // Unlike the level methods, this queues nothing when logging is disabled; when it is
        // enabled, each key becomes its own queued line.
        if (App.LOG_ENABLED) {
            if (bundle == null) {
                String out = "dumpBundle(null)";
                addToQueue(tag, out);
                android.util.Log.d(tag, "| " + out);
            }
            else {
                for (String key : bundle.keySet()) {
                    // Values are printed with their runtime class, so an Integer 5 and a String
                    // "5" can be told apart.
                    Object val = bundle.get(key);
                    String msg = String.format("dumpBundle | key: %s, val: %s (%s)",
                            key,
                            (val != null ? val.toString() : "[null]"),
                            (val != null ? val.getClass().getName() : "[null]"));
                    addToQueue(tag, msg);
                    if (App.LOG_ENABLED) android.util.Log.d(tag, "| " + msg);
                }
            }
        }
    }

    private static void addToQueue(String tag, String text)
    {
        addToQueue(tag, text, null);
    }

    /**
     * Synchronized on the Log class so concurrent callers cannot corrupt the LinkedList; any
     * failure while formatting, such as from the timestamp helper, is swallowed so logging never
     * throws to the caller.
     */
    private synchronized static void addToQueue(String tag, String text, String priority)
    {
        try {
            queue.add(HTime.ms2YmdHisText() + " | " + tag + (priority != null ? " | " + priority : "") + " | Thread: " + Thread.currentThread().getName() + " | " + text);
            // Lines are added one at a time, so the size passes the limit by at most one, and a
            // single poll from the head keeps exactly QUEUE_MAX, the oldest line being removed.
            if (queue.size() > QUEUE_MAX) queue.poll();
        }
        catch (Exception e) {
            // ignore error
        }
    }

    public static void processDebugClicks(Context ctx) {
        // A tap within 3000 ms of the previous one extends the sequence, otherwise the count
        // restarts at 0. Since the first tap counts as 0, taps at 0, 500, 1000, 1500, 2000 and
        // 2500 ms give counts 0 to 5, and the sixth opens the dialog; each gap, not the total,
        // must stay under 3 s.
        debugClicks = ((debugClickLast > System.currentTimeMillis() - 3000) ? debugClicks+1 : 0);
        if (debugClicks > 4) {
            showDialogDebug(ctx);
            debugClicks = 0;
        }
        // Stamped after the check so the next call measures its gap from this tap.
        debugClickLast = System.currentTimeMillis();
    }

    public static void showDialogDebug(Context ctx) {
        String msg = getBaseInfoString(ctx);
        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
            .setTitle("App info")
            .setMessage(msg)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .setNegativeButton("Log", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showDialogLog(ctx);
                }
            })
            .setNeutralButton("Base URL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showDialogBaseUrl(ctx);
                }
            })
            .create();
        alertDialog.show();
        // The message view only exists once the dialog has been shown, so the text size is reduced
        // after show to fit the long info text.
        TextView message = alertDialog.findViewById(android.R.id.message);
        message.setTextSize(11);
    }

    public static void showDialogLog(final Context ctx) {
        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
            .setTitle("Last " + QUEUE_MAX + " log messages")
            .setMessage(getLogStringBuilder())
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            })
            .setNegativeButton("Send", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[" + ctx.getPackageName() + "] App debug info");
                    // The shared text is built when Send is tapped, so it includes lines logged
                    // while the dialog was open.
                    intent.putExtra(Intent.EXTRA_TEXT, getBaseInfoString(ctx) + "\n\n---------------\n\n" + getLogStringBuilder());
                    ctx.startActivity(Intent.createChooser(intent, null));
                }
            })
            .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Takes the same lock as addToQueue and getLogStringBuilder, so clearing
                    // cannot interleave with an add or an iteration.
                    synchronized (Log.class) {
                        queue.clear();
                    }
                    lastError = null;
                }
            })
            .create();
        alertDialog.show();
        TextView message = alertDialog.findViewById(android.R.id.message);
        message.setTextSize(10);
    }

    public static void showDialogBaseUrl(final Context ctx) {
        final List<String> urls = App.getAllBaseUrls();
        // Nothing is shown when App supplies no URL list.
        if (urls == null) return;
        String[] entries = new String[urls.size()]; urls.toArray(entries);
        // indexOf returns -1 when the current base URL is not in the list, which leaves no item
        // checked.
        int selected = urls.indexOf(App.getBaseUrl());
        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
            .setTitle("Base URL")
            .setSingleChoiceItems(entries, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item < 0 || item > (urls.size() -1)) return;
                    String url = urls.get(item);
                    // Choosing an item applies it at once and closes the dialog; OK only closes it
                    // without changing anything.
                    App.setBaseUrl(url);
                    Toast.makeText(ctx, "Base URL: " + url, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    return;
                }
            })
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            })
            .create();
        alertDialog.show();
    }

    public static String getBaseInfoString(Context ctx) {
        String msg = "";
        String installer = "";

        msg += "Package: " + ctx.getPackageName() + "\n";
        msg += "ENV: " + App.ENV + "\n";
        msg += "APP_VERSION: " + App.APP_VERSION + "\n";
        msg += "APP_VERSION_INT: " + App.APP_VERSION_INT + "\n";

        msg += "-------------------------------------------\n";

        PackageManager pm = ctx.getPackageManager();
        // A failure anywhere in this block only drops the installer, APK size and target SDK
        // lines; the remaining sections are still built.
        try {
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
            installer = pm.getInstallerPackageName(ai.packageName);
            // Compared against the Play Store installer package name; a null or any other
            // installer is reported as NOT Play Store.
            boolean isInstallerPlay = ("com.android.vending".equals(installer));
            msg += "Installer: " + installer + " (" + (isInstallerPlay ? "Play Store" : "NOT Play Store") + ")\n";
            // Size of the installed base APK file, formatted for reading.
            msg += "APK size: " + HFileSystem.readableFileSize(new File(ai.publicSourceDir).length()) + "\n";
            msg += "targetSdkVersion: " + ai.targetSdkVersion + "\n";
        }
        catch (final Exception e) {
            e.printStackTrace();
        }

        msg += "Signature MD5: " + HDevice.getCertificate((Application)App.getAppContext(), "MD5") + "\n";
        msg += "Signature SHA1: " + HDevice.getCertificate((Application)App.getAppContext(), "SHA1") + "\n";

        msg += "-------------------------------------------\n";

        msg += "OS: " + App.OS + "\n";
        msg += "Android: " + Build.VERSION.RELEASE + " (SDK_INT: " + Build.VERSION.SDK_INT + ")\n";
        msg += "Manufacturer: " + Build.MANUFACTURER + "\n";
        msg += "Model: " + Build.BRAND + ", " + Build.MODEL + "\n";
        msg += "Product: " + Build.PRODUCT + " (" + Build.DEVICE + ")\n";
        msg += "Screen: " + HDevice.getScreenSize(2) + " x ";
        msg += "" + HDevice.getScreenSize(3) + " x ";
        msg += "" + HDevice.getScreenDensity(App.getAppContext()) + "\n";

        msg += "-------------------------------------------\n";

        msg += "Preferences: \n";
        msg += HSettings.getAll(false);

        msg += "\n";

        // The last error section appears only after an e call since the last Clear.
        if (lastError != null) {
            msg += "-------------------------------------------\n";
            msg += "LAST ERROR: \n";
            msg += lastError;
        }

        return msg;
    }

    /**
     * Synchronized so the queue cannot change while it is iterated. Returns the placeholder text
     * when the queue is empty; otherwise it gives one line per entry, oldest first, each followed
     * by a newline.
     */
    public synchronized static SpannableStringBuilder getLogStringBuilder() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("Log is empty.");
        if (queue.size() > 0) {
            ssb.clear();
            for (String s : queue) {
                // Matches the marker added for e calls; a message whose own text contains the same
                // sequence is highlighted too.
                if (s.contains(" | ERROR | ")) { // highlight error
                    SpannableString ss1 = new SpannableString(s);
                    ss1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                    ss1.setSpan(new BackgroundColorSpan(Color.rgb(160,44,44)), 0, s.length(), 0);
                    ssb.append(ss1);
                }
                else {
                    ssb.append(s);
                }
                ssb.append("\n"); // new line
            }
        }
        return ssb;
    }
}
