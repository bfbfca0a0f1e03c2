/*
 * Typed wrappers around the app's SharedPreferences from App.getSettings(), plus string values
 * that HKeyStore encrypts before storing and decrypts on read. Each setter ignores a null key and
 * commits with apply, put dispatches on the value's runtime type to the typed setters, and the
 * getters return the caller's default when a key is absent. putStringSecure and getStringSecure
 * must be used as a pair, because the stored text is Base64 RSA ciphertext that plain getString
 * would return still encoded.
 */
package net.zalsarix.app.util;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import net.zalsarix.app.App;

public class HSettings {

    private static final String TAG = "HSettings";

    /* setters */

    public static void putString(String key, String value) {
        Log.v(TAG, "putString, " + key + ": " + value);
        if (key == null) return;
        SharedPreferences sp = App.getSettings();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after it already sees the new value.
        editor.apply();
    }

    /**
     * A null value encrypts to null, and putString with null removes the key. When encryption
     * throws, nothing is written and the earlier value stays.
     */
    public static void putStringSecure(String key, String value) {
        Log.v(TAG, "putStringSecure, " + key);
        if (key == null) return;
        SharedPreferences sp = App.getSettings();
        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.putString(key, HKeyStore.encrypt(value));
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "putStringSecure, exception: " + e);
        }
    }

    public static void putStringSet(String key, Set<String> values) {
        Log.v(TAG, "putStringSet, " + key + ": " + values);
        if (key == null) return;
        SharedPreferences sp = App.getSettings();
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(key, values);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        Log.v(TAG, "putInt, " + key + ": " + value);
        if (key == null) return;
        SharedPreferences sp = App.getSettings();
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        Log.v(TAG, "putLong, " + key + ": " + value);
        if (key == null) return;
        SharedPreferences sp = App.getSettings();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        Log.v(TAG, "putBoolean, " + key + ": " + value);
        if (key == null) return;
        SharedPreferences sp = App.getSettings();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Only String, Long, Integer and Boolean are stored. null is not treated as removal, and other
     * types, such as Float or Set, are logged and dropped.
     */
    public static void put(String key, Object value) {
        if (value instanceof String) {
            putString(key, (String)value);
        } else if(value instanceof Long) {
            putLong(key, (Long)value);
        } else if(value instanceof Integer) {
            putInt(key, (Integer)value);
        } else if(value instanceof Boolean) {
            putBoolean(key, (Boolean)value);
        } else if(value == null) {
            Log.w(TAG, "put: key: " + key + "=null, cancel");
        } else {
            Log.w(TAG, "put: key: " + key + "=" + value + ", unsupported type!, cancel");
        }
    }

    /* getters */

    public static int getInt(String key, int defValue) {
        SharedPreferences sp = App.getSettings();
        // Like the other typed getters, this throws ClassCastException when the key was stored
        // with a different type.
        return sp.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences sp = App.getSettings();
        return sp.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        SharedPreferences sp = App.getSettings();
        return sp.getString(key, defValue);
    }

    /**
     * Falls back to defValue when the key is missing, when decryption throws, or when decrypt
     * returns null. A stored empty string comes back as empty, not as the default.
     */
    public static String getStringSecure(String key, String defValue) {
        SharedPreferences sp = App.getSettings();
        String s = sp.getString(key, null);
        if (s == null) return defValue;
        String decrypted = null;
        try {
            decrypted = HKeyStore.decrypt(s);
        } catch (Exception e) {
            Log.e(TAG, "getStringSecure, exception: " + e);
            e.printStackTrace();
        }
        if (decrypted != null) {
            return decrypted;
        }
        return defValue;
    }

    public static Set<String> getStringSet(String key, Set<String> defValues) {
        SharedPreferences sp = App.getSettings();
        return sp.getStringSet(key, defValues);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences sp = App.getSettings();
        return sp.getBoolean(key, defValue);
    }

    /**
     * Scans all entries for an equal key, which gives the same value as a direct lookup; a null
     * key never matches and yields null.
     */
    public static Object get(String key) {
        Log.v(TAG, "get: " + key + " (by search)");
        for (Map.Entry<String,?> entry : App.getSettings().getAll().entrySet()) {
            if (entry.getKey().equals(key)) return entry.getValue();
        }
        return null;
    }

    /* getter for all */

    public static Map<String, ?> getAll(boolean debug) {
        // With debug set, every value is logged, including ciphertext from the secure setters.
        Map<String, ?> data = App.getSettings().getAll();
        if (debug) {
            for (Map.Entry<String, ?> m : data.entrySet())
                Log.v(TAG, "getAll, " + m.getKey() + ": " + m.getValue());
        }
        return data;
    }

    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Log.v(TAG, "registerOnSharedPreferenceChangeListener: " + listener);
        // SharedPreferences keeps listeners by weak reference, so the caller must hold its own
        // reference or the listener can stop firing.
        App.getSettings().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Log.v(TAG, "unregisterOnSharedPreferenceChangeListener: " + listener);
        App.getSettings().unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static void remove(String key) {
        Log.v(TAG, "remove: " + key);
        SharedPreferences settings = App.getSettings();
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }
}
