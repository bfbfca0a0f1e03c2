package net.zalsarix.app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;

import net.zalsarix.app.App;
import net.zalsarix.app.R;

public class NinaCommonActions
{
    private static final String TAG = "NinaCommonActions";

    public static void run(final NinaRequest req, final AppCompatActivity activity)
    {
        switch (req.getAction()) {
            case "toast":
                final String textToast = req.getParam("text");
                // A missing or empty text shows nothing.
                if (textToast == null || "".equals(textToast)) break;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, textToast, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case "close":
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Closing goes through the activity's back handling rather than finishing
                        // it directly, so any back behaviour the activity overrides still applies.
                        activity.onBackPressed();
                    }
                });
                break;
            case "open":
                String urlOpen = req.getParam("url");
                // A null intent, from an empty or unparsable URL, means nothing is started and the
                // failure is only logged.
                Intent intent = getOpenIntentForUrl(urlOpen);
                if (intent != null) {
                    try {
                        // Started on the calling thread; if the start fails, for example because
                        // no app can handle the intent, the error is logged and a toast reports
                        // the unsupported action.
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "run, open exception: " + e);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, App.getAppContext().getResources().getString(R.string.error_device_unsupported_action), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case "share":
                final String urlShare = req.getParam("url");
                final String titleShare = req.getParam("title");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                                .setType("text/plain")
                                .setText(urlShare)
                                .setSubject(titleShare)
                                .getIntent();
                        // Checks that some app can receive the share before opening the chooser,
                        // and shows a toast instead when none can.
                        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
                        }
                        else {
                            Toast.makeText(activity, App.getAppContext().getResources().getString(R.string.error_device_unsupported_action), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
                break;
            case "alert":
                final String title = req.getParam("title");
                final String text = req.getParam("text");
                final String button = req.getParam("button");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setMessage(text)
                                .setPositiveButton(button != null ? button : activity.getString(android.R.string.ok), null)
                                .create().show();
                    }
                });
                break;
        }
    }

    private static Intent getOpenIntentForUrl(String urlOpen)
    {
        if (urlOpen == null || urlOpen.length() < 1) {
            Log.e(TAG, "getOpenIntentForUrl, bad url: " + urlOpen);
            return null;
        }
        if (urlOpen.startsWith("intent://")) { // intent
            try {
                Intent intent = Intent.parseUri(urlOpen, Intent.URI_INTENT_SCHEME);
                limitToBrowsable(intent);
                Log.v(TAG, "getOpenIntentForUrl, scheme: intent, detected intent: " + intent);
                if (intent != null && intent.getExtras() != null) { // dump extras
                    Log.dumpBundle(TAG, intent.getExtras());
                }
                return intent; // success
            }
            catch (Exception e) {
                Log.e(TAG, "getOpenIntentForUrl, scheme: intent, intent/uri exception: " + e);
            }
        }
        if (urlOpen.startsWith("android-app://")) { // android-app
            // The android-app scheme flag of parseUri exists only from API 22 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    Intent intent = Intent.parseUri(urlOpen, Intent.URI_ANDROID_APP_SCHEME);
                    limitToBrowsable(intent);
                    Log.v(TAG, "getOpenIntentForUrl, scheme: android-app, detected intent: " + intent);
                    if (intent != null && intent.getExtras() != null) { // dump extras
                        Log.dumpBundle(TAG, intent.getExtras());
                    }
                    return intent; // success
                }
                catch (Exception e) {
                    Log.e(TAG, "getOpenIntentForUrl, scheme: android-app, intent/uri exception: " + e);
                }
            }
        }
        try { // standard browser intent
            return new Intent(Intent.ACTION_VIEW, Uri.parse(urlOpen)); // success
        }
        catch (Exception e) {
            Log.e(TAG, "getOpenIntentForUrl, intent/uri exception: " + e);
        }
        return null;
    }

    /**
     * Narrows an intent parsed from a URL. It must match a browsable activity, and the explicit
     * component and selector are removed so resolution goes through intent filters. URI permission
     * grant flags are cleared, so the target receives no read, write, persistable or prefix access
     * to URIs through this intent.
     */
    private static void limitToBrowsable(Intent intent)
    {
        if (intent == null) return;
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }
}
