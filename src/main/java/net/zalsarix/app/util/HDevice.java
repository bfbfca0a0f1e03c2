/*
 * Reads facts about the device and the installed app from Android system services, mostly through
 * the application context from App, each call answering fresh with no cached state. The three
 * network methods share one lookup of the active connection and differ only in how they classify
 * it. Screen and memory readers pick their answer by an int selector, and the certificate reader
 * formats a digest of the first signature as colon-separated hex. The overscroll tint changes
 * system drawables and swallows any failure.
 */
package net.zalsarix.app.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;

import net.zalsarix.app.App;

/**
 * Device facts: connection, screen, memory, storage and the app's signing certificate.
 */
public class HDevice {

    private static final String TAG = "HDevice";

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo() {
        // Null when the service is missing or no network is active.
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // A network that exists but is still connecting counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiOnAndConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // Only Wi-Fi counts, so a connected Ethernet link gives false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G" for the active connection; another connection gives its
     * type name (e.g. "ETHERNET"), an unknown mobile one "MOBILE" and none "NONE".
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "NONE";
        }
        // Wi-Fi is checked before the mobile test, so it never falls into the subtype switch.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return networkInfo.getTypeName();
        }
        // HSPAP gives "3G", and a subtype not listed, such as an unknown one, gives "MOBILE".
        switch (networkInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    /**
     * Hex fingerprint ("AB:CD:...") of the first signing certificate with the given digest
     * ("MD5", "SHA1"), or null when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getCertificate(Application application, String algorithm) {
        try {
            // Only signatures[0] is used; any later signers are ignored.
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return null;
            }
            // An unsupported algorithm name throws here and ends in the catch below, giving null.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(packageInfo.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // A separator goes before every byte but the first; bytes 0xAB and 0x0C give
                // "AB:0C", with %02X padding to two digits.
                if (hex.length() > 0) hex.append(':');
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "getCertificate, " + algorithm + ", exception: " + e);
            return null;
        }
    }

    /**
     * 0: width in dp, 1: height in dp, 2: width in px, 3: height in px.
     */
    public static int getScreenSize(int type) {
        DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
        switch (type) {
            case 0:
                // Rounded dp: 1080 px at density 2.625 gives 411.43, so 411.
                return Math.round(metrics.widthPixels / metrics.density);
            case 1:
                return Math.round(metrics.heightPixels / metrics.density);
            case 2:
                return metrics.widthPixels;
            // Any type other than 0, 1 or 2 gives the height in px.
            default:
                return metrics.heightPixels;
        }
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * RAM in bytes, 0: total, otherwise: available.
     */
    public static long getMemorySize(int type) {
        ActivityManager activityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Any type but 0 returns the available memory.
        return type == 0 ? memoryInfo.totalMem : memoryInfo.availMem;
    }

    public static long getInternalTotalSpace() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    /**
     * Usable space can be less than the free space, as it leaves out what this app may not write.
     */
    public static long getInternalUsableSpace() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    /**
     * Before API 21 the overscroll glow is a shared system drawable; tinting it once tints it in
     * every scrolling view.
     */
    @SuppressWarnings("deprecation")
    public static void changeOverScrollGlowColor(Resources resources, int colorResId) {
        try {
            int color = resources.getColor(colorResId);
            // getIdentifier gives 0 when the platform has no such drawable, and that drawable is
            // then skipped.
            int glowId = resources.getIdentifier("overscroll_glow", "drawable", "android");
            int edgeId = resources.getIdentifier("overscroll_edge", "drawable", "android");
            if (glowId != 0) resources.getDrawable(glowId).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            if (edgeId != 0) resources.getDrawable(edgeId).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            // Any failure is only logged, leaving the glow in its default color.
            Log.e(TAG, "changeOverScrollGlowColor, exception: " + e);
        }
    }
}
