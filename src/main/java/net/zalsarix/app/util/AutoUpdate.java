package net.zalsarix.app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import net.zalsarix.app.App;
import net.zalsarix.app.R;

/**
 * Periodic refresh driven by the "auto_update" setting: "no" or a number of minutes. When due, an
 * alarm broadcasts an "auto-update" NinaRequest (as "request_bytes", since the alarm service cannot
 * read the app's Parcelable), which ActMain receives while started.
 */
public class AutoUpdate {

    private static final String TAG = "AutoUpdate";
    private static final String PREF_KEY_AUTO_UPDATE = "auto_update";
    private static final int REQUEST_CODE = 4711;

    /**
     * elapsedRealtime at which the scheduled update is due, 0 when none is scheduled.
     */
    private static long nextTime;

    /**
     * The interval in ms; 0 for "no" or any value that is not a number of minutes.
     */
    private static long getInterval() {
        String setting = HSettings.getString(PREF_KEY_AUTO_UPDATE, App.getAppContext().getString(R.string.pref_auto_update_default));
        try {
            return Long.parseLong(setting) * 60 * 1000L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isOn() {
        return getInterval() > 0;
    }

    /**
     * True once the scheduled time has come and the network is up; otherwise the caller schedules
     * again.
     */
    public static boolean shouldPerform() {
        boolean due = nextTime != 0 && SystemClock.elapsedRealtime() >= nextTime;
        Log.v(TAG, "shouldPerform, due: " + due);
        return due && HDevice.isNetworkConnected();
    }

    /**
     * Replaces any scheduled update with one a full interval from now.
     */
    public static void scheduleNext() {
        long interval = getInterval();
        if (interval <= 0) {
            cancelNext();
            return;
        }
        nextTime = SystemClock.elapsedRealtime() + interval;
        Log.v(TAG, "scheduleNext, in ms: " + interval);
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME, nextTime, getPendingIntent());
    }

    public static void cancelNext() {
        Log.v(TAG, "cancelNext");
        nextTime = 0;
        getAlarmManager().cancel(getPendingIntent());
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) App.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent getPendingIntent() {
        Context ctx = App.getAppContext();
        NinaRequest request = new NinaRequest(TAG).setAction("auto-update");
        Intent intent = new Intent(NinaRequest.ACTION_NINA_REQUEST);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("request_bytes", HParcelable.marshall(request));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, flags);
    }
}
