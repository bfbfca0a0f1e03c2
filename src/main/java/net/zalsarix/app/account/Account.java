/*
 * Keeps the signed-in user's login and password in settings and decides whether the user has
 * access to paid content. hasAccess checks, in order, a shop time limit, active shop subscriptions
 * and a cached access list, then either answers from that cache or asks the auth service and
 * refreshes it. login saves the credentials only after the service accepts them, then refreshes
 * access. logout clears the credentials, the cache and the tester flag. initAuthService must run
 * first, since login, online access checks and logout all call the service.
 */
package net.zalsarix.app.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

import org.json.JSONArray;
import org.json.JSONException;

public class Account {

    private static final String TAG = "Account";

    public static final String PREF_KEY_AUTH_LOGIN = "auth_login";
    private static final String PREF_KEY_AUTH_PASS = "auth_pass";
    private static final String PREF_KEY_AUTH_ACCESS = "auth_access";
    private static final String PREF_KEY_AUTH_TESTER = "auth_tester";
    public static final String PREF_KEY_AUTH_V = "auth_v";


    public static void initAuthService() {
        authService = new ZalsarixAuthService();
    }

    /**
     * Null until initAuthService runs.
     */
    private static AuthServiceInterface authService;

    public static String getLogin() {
        return HSettings.getString(PREF_KEY_AUTH_LOGIN, "");
    }

    public static String getPass() {
        // Read through the secure settings variant, matching how saveLoginAndPass writes it.
        return HSettings.getStringSecure(PREF_KEY_AUTH_PASS, "");
    }

    private static void saveLoginAndPass(String login, String pass) {
        HSettings.putString(PREF_KEY_AUTH_LOGIN, login);
        HSettings.putStringSecure(PREF_KEY_AUTH_PASS, pass);
    }

    /**
     * Credentials are stored only in the service's success branch, so a failed login keeps the
     * previous ones.
     */
    public static void login(final String login, final String pass, final AuthServiceInterface.OnLoginResult signInCallback) {
        authService.login(login, pass, new AuthServiceInterface.OnLoginResult() {
            @Override
            public void onSuccess() {
                saveLoginAndPass(login, pass);
                // An online access refresh always follows a successful login. Without a sign-in
                // callback, null is passed, so the refresh still happens and no result is
                // reported.
                hasAccess(true, (signInCallback == null ? null : new OnAccessResult() {
                    @Override
                    public void onAccess() {
                        signInCallback.onSuccess();
                    }

                    @Override
                    public void onNoAccess() {
                        // Reports sign-in success even when no access was found, so login success
                        // never depends on having access.
                        signInCallback.onSuccess();
                    }
                }));

                sendAccountUpdatedBroadcast();
            }

            @Override
            public void onFailure(int errorCode, Object errorData) {
                if (signInCallback != null) {
                    signInCallback.onFailure(errorCode, errorData);
                }
            }
        });
    }


    /**
     * In-memory copy of the access list stored under PREF_KEY_AUTH_ACCESS; null means it must be
     * reloaded from settings on the next hasAccess call.
     */
    private static List<Map<String, Object>> authAccess;
    /**
     * Each branch ends by calling exactly one method of a non-null callback. With checkOnline
     * false the answer comes only from local data; with true the service is asked, and its answer
     * replaces the cache.
     */
    public static void hasAccess(boolean checkOnline, final OnAccessResult onAccessCallback) {

        // check for a shopTime-access first, always immediately
        {
            // The shop time is compared with the current time in epoch milliseconds, so any value
            // in the future grants access without reading the list.
            if (Billing.getShopTimeAccess() > System.currentTimeMillis()) {
                Log.v(TAG, "hasAccess: HAS, shop time access");
                if (onAccessCallback != null) {
                    onAccessCallback.onAccess();
                }
                return;
            }
        }

        // check for shop subscription access
        {
            List<Map<String, Object>> subscriptionAccess = Billing.getShopSubscriptionAccess();
            if (subscriptionAccess != null && subscriptionAccess.size() > 0) {
                Log.v(TAG, "hasAccess: HAS, shop subscriptions active");
                if (onAccessCallback != null) {
                    onAccessCallback.onAccess();
                }
                return;
            }
        }


        // check to have LOCAL ACCESS LIST initialised
        {
            if (authAccess == null) {
                // The empty list is set before parsing, so a stored string that is not a valid
                // JSON array leaves it empty, which reads as no access.
                authAccess = new ArrayList<>();
                try {
                    String authAccessJsonArrayString = HSettings.getString(PREF_KEY_AUTH_ACCESS, "[]");
                    if (authAccessJsonArrayString != null && !"".equals(authAccessJsonArrayString) && !"null".equals(authAccessJsonArrayString)) {
                        authAccess = (List<Map<String, Object>>) HJSON.fromJson(new JSONArray(authAccessJsonArrayString));
                    }
                    Log.v(TAG, "hasAccess, current authAccess: "+authAccess);
                } catch (JSONException e) {
                    Log.e(TAG, "hasAccess, read exception: " + e);
                }
            }
        }

        // check for ACCESS LIST if access to auth-articles
        {
            // OFFLINE?
            if (!checkOnline) {
                // Offline, a non-empty cached list means access; an empty or unloaded one means
                // none.
                if (onAccessCallback != null) {
                    if (authAccess != null && authAccess.size() != 0) {
                        Log.v(TAG, "hasAccess, offline check: HAS, auth access");
                        onAccessCallback.onAccess();
                    } else {
                        Log.v(TAG, "hasAccess, offline check: NO");
                        onAccessCallback.onNoAccess();
                    }
                }
                return;
            }


            // ONLINE
            String currentLogin = HSettings.getString(PREF_KEY_AUTH_LOGIN, "");
            String currentPass = HSettings.getStringSecure(PREF_KEY_AUTH_PASS, "");
            authService.getAccess(currentLogin, currentPass, new AuthServiceInterface.OnAccessResult() {
                @Override
                public void onSuccess(List<Map<String, Object>> access) {
                    Log.v(TAG, "hasAccess, onSuccess: "+access);

                    try {
                        // The service result overwrites both the cache and its stored JSON, so an
                        // empty list also removes any earlier access.
                        authAccess = access;
                        HSettings.putString(PREF_KEY_AUTH_ACCESS, (HJSON.toJSON(authAccess).toString()));
                    } catch (Exception e) {
                        Log.e(TAG, "hasAccess, write exception: "+e);
                    }

                    if (onAccessCallback != null) {
                        if (authAccess != null && authAccess.size() != 0) {
                            Log.v(TAG, "hasAccess, HAS, auth access");
                            onAccessCallback.onAccess();
                        } else {
                            Log.v(TAG, "hasAccess: NO");
                            onAccessCallback.onNoAccess();
                        }
                    }

                }

                @Override
                public void onFailure(int errorCode, Object errorData) {
                    Log.v(TAG, "hasAccess, onFailure, code: "+errorCode+", errorMsg: "+errorData);

                    if (onAccessCallback != null) {
                        // When the online check fails, the last cached list decides instead, so a
                        // stored non-empty list keeps access without a network.
                        if (authAccess != null && authAccess.size() != 0) {
                            Log.v(TAG, "hasAccess, ONLINE CHECK FAILURE, offline check: HAS, auth access");
                            onAccessCallback.onAccess();
                        } else {
                            Log.v(TAG, "hasAccess, ONLINE CHECK FAILURE, offline check: NO");
                            onAccessCallback.onNoAccess();
                        }
                    }
                }
            });

        }
    }

    public static void logout() {
        Log.v(TAG, "logout");
        HSettings.putString(PREF_KEY_AUTH_LOGIN, "");
        HSettings.putString(PREF_KEY_AUTH_PASS, "");

        // Nulling the cache and storing "[]" makes the next hasAccess reload an empty list.
        authAccess = null;
        HSettings.putString(PREF_KEY_AUTH_ACCESS, "[]");

        authService.logout();

        // This broadcasts only if the tester flag was set; the broadcast below then always
        // follows.
        Account.saveAsTester(false);

        sendAccountUpdatedBroadcast();

        HSettings.putString(PREF_KEY_AUTH_V, "");
    }

    public static boolean isTester() {
        return HSettings.getBoolean(PREF_KEY_AUTH_TESTER, false);
    }

    /**
     * Writes and broadcasts only when the value actually changes, so repeated calls with the same
     * value do nothing.
     */
    public static void saveAsTester(boolean asTester) {
        if (isTester() != asTester) {
            HSettings.putBoolean(PREF_KEY_AUTH_TESTER, asTester);
            sendAccountUpdatedBroadcast();
        }
    }

    public static void sendAccountUpdatedBroadcast() {
        new NinaRequest("Account")
                .setAction("account-updated")
                .sendBroadcast();
    }

    /**
     * Each completed hasAccess call with a non-null callback invokes one of these two methods.
     */
    public interface OnAccessResult {
        public void onAccess();
        public void onNoAccess();
    }

}
