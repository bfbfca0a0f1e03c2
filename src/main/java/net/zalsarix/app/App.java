/*
 * Holds process-wide app state in static fields that onCreate fills: the application context,
 * default preferences, the build version, an OS tag and a tablet flag read from resources. It also
 * registers itself for activity lifecycle callbacks, using them to track whether an activity is in
 * the foreground and whether one whose class name contains "Billing" is alive. buildUri joins the
 * stored or default base URL with caller parameters and a fixed set of client parameters. Most
 * static helpers read the context, so they only work after onCreate has run.
 */
package net.zalsarix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.zalsarix.app.account.Account;
import net.zalsarix.app.util.HDevice;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

import okhttp3.HttpUrl;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "App";

    public static final String PREF_KEY_SHOW_HELP = "show_help";
    public static final String PREF_KEY_FONT_SIZE = "fontsize";
    public static final String PREF_KEY_FIRST_START = "first_start";
    public static final String PREF_KEY_OFFLINE_DOWNLOAD_ARTICLE = "offline_download_article";
    public static final String PREF_KEY_OFFLINE_DOWNLOAD_GALLERY = "offline_download_gallery";
    public static final String PREF_KEY_AUTO_ARCHIVE = "auto_archive";

    public static final String PREF_KEY_BASE_URL = "base_url";

    public static final int API_VERSION = 2;
    /**
     * The defaults here are replaced in onCreate by the build's version name and code, which
     * buildUri sends as "appv" and "appn".
     */
    public static String APP_VERSION = "1.0";
    public static int APP_VERSION_INT = 1;
    /**
     * onCreate sets ENV to "prod", so the LOG_ENABLED value computed from it comes out false.
     */
    public static String ENV;
    public static boolean LOG_ENABLED = true;
    public static final boolean LOG_STRICT = false;
    public static String OS = "android";

    /**
     * Assigned in onCreate; buildUri, getBaseUrl, getAllBaseUrls and the variant builder
     * dereference it, so calling them earlier fails.
     */
    private static Context context;
    private static SharedPreferences settings;

    private static boolean isAppVisible;
    /**
     * Stays true until onCreate reads the tabletMode boolean resource.
     */
    private static boolean isTabletMode = true;
    private static boolean isBillingStarted;


    public static Context getAppContext() {
        return App.context;
    }

    public static SharedPreferences getSettings() {
        return settings;
    }

    public static boolean isAppVisible() {
        return isAppVisible;
    }

    public static boolean isTabletMode() {
        return isTabletMode;
    }

    public static boolean isBillingStarted() {
        return isBillingStarted;
    }

    @Override
    public void onCreate() {

        super.onCreate();


        App.context = getApplicationContext();
        App.ENV = "prod";
        App.LOG_ENABLED = "dev".equals(App.ENV);
        // Chooses the tag sent as the "os" query parameter, switching it only when the device
        // manufacturer string exactly matches the literal.
        App.OS = "Amazon".equals(Build.MANUFACTURER) ? "amazon" : "android";
        App.APP_VERSION = BuildConfig.VERSION_NAME;
        App.APP_VERSION_INT = BuildConfig.VERSION_CODE;
        Log.v(TAG, "onCreate, ENV: "+App.ENV+", APP_VERSION: "+App.APP_VERSION+", INT: "+APP_VERSION_INT);

        App.settings = PreferenceManager.getDefaultSharedPreferences(App.context);

        // Makes this instance receive every activity's lifecycle events, which drive isAppVisible
        // and isBillingStarted below.
        registerActivityLifecycleCallbacks(this);

        App.isTabletMode = context.getResources().getBoolean(R.bool.tabletMode);

    }


    /**
     * Returns the base URL with an optional single path segment, then the caller's parameters,
     * then the fixed client parameters appended in that order.
     */
    public static String buildUri(String path, Map<String, Object> queryParams) {
        HttpUrl baseUrl = HttpUrl.parse(getBaseUrl());
        // A base URL that OkHttp cannot parse, such as a stored value without a scheme, yields an
        // empty string instead of a URL.
        if (baseUrl == null) {
            return "";
        }
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
        if (path != null && !"".equals(path)) {
            // addPathSegment percent-encodes the whole string as one segment, so "a/b" becomes
            // "a%2Fb" rather than two segments.
            urlBuilder.addPathSegment(path);
        }
        if (queryParams != null && queryParams.size() > 0) {
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                // String concatenation turns a null value into the text "null" instead of dropping
                // the parameter.
                urlBuilder.addQueryParameter(entry.getKey(), ""+entry.getValue());
            }
        }
        // addQueryParameter appends rather than replaces, so a caller key like "os" would appear
        // twice in the query.
        urlBuilder.addQueryParameter("user_login", ""+Account.getLogin());
        urlBuilder.addQueryParameter("variant", ""+getSettingsAndConnectionVariant());
        urlBuilder.addQueryParameter("os", App.OS);
        urlBuilder.addQueryParameter("apiv", API_VERSION+"");
        urlBuilder.addQueryParameter("appv", APP_VERSION);
        urlBuilder.addQueryParameter("appn", APP_VERSION_INT+"");
        urlBuilder.addQueryParameter("bid", context.getPackageName());
        urlBuilder.addQueryParameter("key", context.getString(R.string.base_url_key));

        return urlBuilder.toString();
    }

    /**
     * Builds a code from the offline download settings and the current connection. Example:
     * articles "wifi" with Wi-Fi connected and galleries "no" gives "a1g0". A setting matching
     * none of the cases adds no digit, so the result could be "ag0".
     */
    private static String getSettingsAndConnectionVariant() {

        {
            boolean isWifiActive = HDevice.isWifiOnAndConnected();
            String networkType = HDevice.getNetworkType();
            // Only the exact network type strings "3G" and "4G" count as a mobile connection for
            // the "wifi/3g+" setting.
            boolean is3gActive = "3G".equals(networkType) || "4G".equals(networkType);
            String settingsArticles = HSettings.getString(PREF_KEY_OFFLINE_DOWNLOAD_ARTICLE, context.getString(R.string.pref_offline_download_article_default));
            String settingsGalleries = HSettings.getString(PREF_KEY_OFFLINE_DOWNLOAD_GALLERY, context.getString(R.string.pref_offline_download_gallery_default));

            String variant = "a";
            switch (settingsArticles) {
                case "wifi":
                    variant += (isWifiActive ? "1" : "0");
                    break;
                case "wifi/3g+":
                    variant += (isWifiActive || is3gActive ? "1" : "0");
                    break;
                case "no":
                    variant += "0";
                    break;
            }

            variant += "g";
            switch (settingsGalleries) {
                case "wifi":
                    variant += (isWifiActive ? "1" : "0");
                    break;
                case "wifi/3g+":
                    variant += (isWifiActive || is3gActive ? "1" : "0");
                    break;
                case "no":
                    variant += "0";
                    break;
            }

            return variant;
        }
    }


    /**
     * Returns the same fixed locale whatever the device language is.
     */
    public static Locale getLocale() {
        return Locale.GERMANY;
    }


    /**
     * Creates a random UUID on the first call and stores it under "uuid", so later calls return
     * that same stored value.
     */
    public static String getUUID() {

        String uuid = HSettings.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            HSettings.putString("uuid", uuid);
        }
        return uuid;
    }


    public static String getBaseUrl() {
        // A URL saved through setBaseUrl takes precedence; otherwise the public base URL resource
        // is used.
        return HSettings.getString(PREF_KEY_BASE_URL, getAppContext().getString(R.string.base_url_public));
    }

    public static void setBaseUrl(String baseUrl) {
        Log.v(TAG, "setBaseUrl: "+baseUrl);
        HSettings.putString(PREF_KEY_BASE_URL, baseUrl);
    }

    /**
     * The public URL always comes first, followed by any entries of an optional
     * "base_url_additional" string-array resource.
     */
    public static List<String> getAllBaseUrls() {
        List<String> baseUrlList = new ArrayList<>();
        baseUrlList.add(getAppContext().getString(R.string.base_url_public));
        // getIdentifier returns 0 when no such resource exists, which skips the extra entries.
        int stringArrayId = getAppContext().getResources().getIdentifier("base_url_additional", "array", getAppContext().getPackageName());
        if (stringArrayId!=0) {
            String[] stringList = getAppContext().getResources().getStringArray(stringArrayId);
            if (stringList.length > 0) {
                Collections.addAll(baseUrlList, stringList);
            }
        }
        return baseUrlList;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String shortName = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityCreated: "+shortName);

        // Any activity whose simple class name contains "Billing" raises the flag;
        // onActivityDestroyed clears it for a matching name.
        if (shortName.contains("Billing")) {
            App.isBillingStarted = true;
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.v(TAG, "onActivityStarted: "+(activity == null ? "null" : activity.getClass().getSimpleName()));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.v(TAG, "onActivityResumed: "+(activity == null ? "null" : activity.getClass().getSimpleName()));
        // Resume and pause bracket the foreground period; when one activity replaces another, the
        // old one pauses before the new one resumes, so the flag ends up true again.
        App.isAppVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.v(TAG, "onActivityPaused: "+(activity == null ? "null" : activity.getClass().getSimpleName()));
        App.isAppVisible = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v(TAG, "onActivityStopped: "+(activity == null ? "null" : activity.getClass().getSimpleName()));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.v(TAG, "onActivitySaveInstanceState: "+(activity == null ? "null" : activity.getClass().getSimpleName()));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String shortName = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityDestroyed: "+shortName);

        if (shortName.contains("Billing")) {
            App.isBillingStarted = false;
        }

    }
}
