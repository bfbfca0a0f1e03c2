package net.zalsarix.app.util;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalsarix.app.App;

import okhttp3.HttpUrl;

/**
 * Request command.
 * Action and params parsed from a "nina://" URL.
 */
public class NinaRequest implements Parcelable {

    /**
     * Broadcast action used by sendBroadcast; the request travels in the "request" extra.
     */
    public static final String ACTION_NINA_REQUEST = "ACTION_NINA_REQUEST";
    private static final String TAG = "NinaRequest";

    private String origin, url, action;
    /**
     * Each key maps to a list, so repeated query keys keep all their values; null until parse or
     * an addParam call creates it.
     */
    private Map<String, List<String>> params;

    /** Minimum time in ms between requests of the same action */
    private static final long TOO_FAST_MS = 600;
    /** Actions that are excluded from 'too fast' check */
    private static final String[] TOO_FAST_EXCLUDED = {
            "view-close-all",
            "waiting-show", "waiting-hide",
            "publication-download-progress", "publication-download-completed", "publication-download-cancel", "publication-deleted", "publication-download-wait"
    };
    /** Map: last received time of action, used for anti-spam */
    private static Map<String, Long> lastTime;

    public NinaRequest(String origin) {
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getAction() {
        return action;
    }

    /**
     * Returns this so calls can be chained.
     */
    public NinaRequest setAction(String action) {
        this.action = action;
        return this;
    }

    public Map<String, List<String>> getParams() {
        return params;
    }

    public void setParams(Map<String, List<String>> params) {
        this.params = params;
    }

    public void addParam(String key, List<String> val) {
        if (params == null) params = new HashMap<>();
        params.put(key, val);
    }

    /**
     * Replaces any existing values under the key with a single-item list.
     */
    public void addParam(String key, String val) {
        if (params == null) params = new HashMap<>();
        List<String> list = new ArrayList<String>();
        list.add(val);
        this.params.put(key, list);
    }

    public void addParam(String key, Number val) {
        this.addParam(key, "" + val);
    }

    public void addParam(String key, boolean val) {
        this.addParam(key, (val ? "true" : "false"));
    }

    /**
     * Get param by key.
     * @return Returns value as String if single or first value of multiple values.
     */
    public String getParam(String key) {
        if (params == null) return null;
        String val = null;
        if (params.containsKey(key)) {
            List<String> list = params.get(key);
            // A present key with an empty list gives null, the same as a missing key; for
            // "?id=3&id=4" it gives "3".
            if (list.size() > 0) val = list.get(0);
        }
        return val;
    }

    public Long getParamAsLong(String key) {
        Long val = null;
        // A missing key returns null without logging, while a non-numeric value is logged as an
        // error and also gives null.
        if (getParam(key) == null) return null;
        try {
            val = Long.parseLong(getParam(key));
        }
        catch (Exception e) {
            Log.e(TAG, "getParamAsLong, parse long exception: " + e);
        }
        return val;
    }

    public Integer getParamAsInteger(String key) {
        Integer val = null;
        try {
            // A missing key makes parseInt throw on null, which is caught and logged as an error,
            // so it returns null just as for a non-numeric value.
            val = Integer.parseInt(getParam(key));
        }
        catch (Exception e) {
            Log.e(TAG, "getParamAsInteger, parse int exception: " + e);
        }
        return val;
    }

    public boolean getParamAsBoolean(String key) {
        // Only the exact strings "true", "TRUE" and "1" count as true; "True", "yes" or a missing
        // key give false.
        return (
           "true".equals(getParam(key))
           || "TRUE".equals(getParam(key))
           || "1".equals(getParam(key))
        );
    }

    /**
     * Get multiple values param by key.
     * @return Returns list of String values.
     */
    public List<String> getParams(String key) {
        if (params == null) return null;
        List<String> list = null;
        if (params.containsKey(key)) {
            list = params.get(key);
        }
        return list;
    }

    public boolean parse() {
        // Uses the stored url, which is null, and so gives false, until parse(String) succeeds or
        // the request is read from a parcel.
        return parse(url);
    }

    public boolean parse(String urlToParse) {
        if (urlToParse == null) {
            Log.e(TAG, "parse, error, url is null");
            return false;
        }

        HttpUrl httpUrl = HttpUrl.parse(urlToParse.replace("nina://", "https://"));
        if (httpUrl == null) {
            Log.e(TAG, "parse, error, httpUrl is null");
            return false;
        }

        url = urlToParse;
        action = httpUrl.host();
        if (action == null) {
            Log.e(TAG, "parse, WARNING: action/host is null! is url correct? url: " + urlToParse);
        }

        // Any earlier params, including ones set through addParam, are replaced.
        params = new HashMap<>();
        Set<String> paramNames = httpUrl.queryParameterNames();
        if (paramNames.size() > 0) {
            for (String name : paramNames) {
                // Array-style names lose their brackets, so "ids[]=1&ids[]=2" is stored as "ids"
                // -> [1, 2].
                params.put(name.replace("[]", ""), httpUrl.queryParameterValues(name));
            }
        }

        return true;
    }

    public void sendBroadcast() {
        // A request rejected by the rate check is dropped, with only a warning logged.
        if (isTooFast()) {
            Log.w(TAG,"sendBroadcast, TOO FAST, ignore: " + this.toString());
            return;
        }
        Log.v(TAG,"sendBroadcast: " + this.toString());
        Intent intent = new Intent(ACTION_NINA_REQUEST);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(App.getAppContext().getPackageName());
        intent.putExtra("request", this);
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Returns true only when the same action was accepted no more than TOO_FAST_MS earlier; null
     * and excluded actions always pass. The timestamp moves only on acceptance, so the window
     * counts from the last accepted request: accepted at 0 ms, rejected at 400 ms, then accepted
     * at 700 ms since 0 < 700 - 600. At exactly 600 ms the strict comparison still rejects.
     */
    private boolean isTooFast() {
        if (action == null) return false; // ignore
        if (Arrays.asList(TOO_FAST_EXCLUDED).contains(action)) return false; // action is excluded from check
        long now = System.currentTimeMillis();
        if (lastTime == null) {
            lastTime = new HashMap<>();
            lastTime.put(action, now);
            return false;
        }
        if (!lastTime.containsKey(action)) {
            lastTime.put(action, now);
            return false;
        }
        Long last = lastTime.get(action);
        if (last == null) {
            lastTime.put(action, now);
            return false;
        }
        if (last < now - TOO_FAST_MS) {
            lastTime.put(action, now);
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "NinaRequest: action: " + this.action + ", origin: " + this.origin + ", params: " + this.params;
    }


    /************************
     * PARCELABLE
     */

    public static final Creator<NinaRequest> CREATOR = new Creator<NinaRequest>() {
        public NinaRequest createFromParcel(Parcel source) {
            // The TAG passed as origin is overwritten at once by the value read from the parcel.
            NinaRequest req = new NinaRequest(TAG);
            req.origin = source.readString();
            req.url = source.readString();
            req.action = source.readString();
            req.params = source.readHashMap(Object.class.getClassLoader());
            return req;
        }

        public NinaRequest[] newArray(int size) {
            return new NinaRequest[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must stay the same as the read order in createFromParcel, or fields
     * land in the wrong members.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(origin);
        dest.writeString(url);
        dest.writeString(action);
        dest.writeMap(params);
    }

}
