/*
 * Signs in to a mobile auth web service, saves the returned auth token in settings, and fetches
 * the user's entitlements with that token. login posts the credentials to SignInWithCredentials
 * and saves any token that comes back. getAccess and entitlements need both non-empty credentials
 * and a saved token. When entitlements gets a 401, it renews the token, or signs in again if
 * renewal fails, and then retries once. The tokenRenewAttempt flag is the state shared across
 * these asynchronous callbacks that limits this to a single retry. apiUrl builds every request
 * URL, adding the token and the device and app parameters.
 */
package net.zalsarix.app.account;

import android.content.Context;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.Response;

public class MobileAuthService implements AuthServiceInterface {

    private static final String PREF_KEY_AUTH_TOKEN = "MobileAuthService_authToken"; // when login, renewal authToken is retrieve and saved

    private static final String TAG = "MobileAuthService";
    private final Context ctx;
    /**
     * Set in renewAuthToken, and reset to false on every final success or failure of entitlements.
     */
    private boolean tokenRenewAttempt; // to avoid renewToken infinity loop, when error 401 on this

    public MobileAuthService(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Success is reported whether or not the response carried a token. A failure passes on the
     * backend's code and error object.
     */
    @Override
    public void login(final String login,
                      String pass,
                      final OnLoginResult signInCallback) {

        Log.v(TAG, "login, login: " + login);

        // The credentials go in the POST body, so no URL log records the password.
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("emailAddress", login);
        postParams.put("password", pass);

        // addAuthToken is false here, so the sign-in URL carries only the device and app
        // parameters.
        MobileAuthServiceBackend.call(apiUrl("SignInWithCredentials", null, false), "POST", postParams,
                new Backend.BackendCallback() {
                    @Override
                    public void onResponse(Call call, Response response, Map<String, Object> map, String raw) {
                        Log.v(TAG, "login, onResponse: " + map);
                        checkUpdatedAuthToken(map);
                        if (signInCallback != null) {
                            signInCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(Call call, int code, Object map, Exception e) {
                        Log.e(TAG, "login, onFailure: " + e);
                        if (signInCallback != null) {
                            signInCallback.onFailure(code, map);
                        }
                    }
                });

    }

    @Override
    public void logout() {
        Log.v(TAG, "logout");
        HSettings.putString(PREF_KEY_AUTH_TOKEN, ""); // clear authToken, that's all
    }

    @Override
    public void getAccess(final String login, final String pass,
                          final OnAccessResult getAccessCallback) {
        Log.v(TAG, "getAccess");

        // Fails with -5 both when a credential is empty and when no token has been saved yet.
        if (!credentialsExists(login, pass)) {
            if (getAccessCallback != null) {
                getAccessCallback.onFailure(-5, "No credentials");
            }
            return;
        }

        entitlements(login, pass, new OnEntitlementsResult() {
            @Override
            public void onSuccess(List<Map<String, Object>> list) {
                Log.v(TAG, "getAccess, entitlements, onSuccess: " + list);
                if (getAccessCallback != null) {
                    getAccessCallback.onSuccess(list);
                }
            }

            @Override
            public void onFailure(int code, Object map) {
                Log.e(TAG, "getAccess, entitlements, onFailure, code: " + code + ", errorMsg: " + map);
                if (getAccessCallback != null) {
                    getAccessCallback.onFailure(code, map);
                }
            }
        });

    }

    public interface OnEntitlementsResult {
        void onSuccess(List<Map<String, Object>> list);

        void onFailure(int errorCode, Object errorMsg);
    }

    /**
     * Returns the response's "entitlements" value as the list, or null when the response map is
     * null.
     */
    public void entitlements(final String login, final String pass,
                             final OnEntitlementsResult entitlementsCallback) {
        Log.v(TAG, "entitlements");

        if (!credentialsExists(login, pass)) {
            if (entitlementsCallback != null) {
                entitlementsCallback.onFailure(-5, "No credentials");
            }
            return;
        }

        MobileAuthServiceBackend.call(apiUrl("entitlements", null, true),
                new Backend.BackendCallback() {
                    @Override
                    public void onResponse(Call call, Response response, Map<String, Object> map, String raw) {
                        Log.v(TAG, "entitlements, onResponse: " + map);
                        tokenRenewAttempt = false;
                        if (entitlementsCallback != null) {
                            // This cast is unchecked. A value of another type fails only when the
                            // caller uses the list.
                            List<Map<String, Object>> entitlementsList = map != null ? (List<Map<String, Object>>) map.get("entitlements") : null;
                            entitlementsCallback.onSuccess(entitlementsList);
                        }
                    }

                    @Override
                    public void onFailure(Call call, int code, Object map, Exception e) {
                        Log.e(TAG, "entitlements, onFailure, code: " + code + ", errorMsg: " + map + ", " + e);

                        // Only the first 401 starts a renewal. Because renewAuthToken sets the
                        // flag, a 401 on the retry goes to the else branch and fails.
                        if (code == 401 && !tokenRenewAttempt) {
                            Log.e(TAG, "entitlements, onFailure, TRY RENEW TOKEN...");
                            renewAuthToken(login, pass, new OnRenewTokenResult() {
                                @Override
                                public void onSuccess() {
                                    Log.v(TAG, "entitlements, renewAuthToken, onSuccess");
                                    // The retry uses the same callback, so the caller gets one
                                    // final result.
                                    entitlements(login, pass, entitlementsCallback);
                                }

                                @Override
                                public void onFailure(int code, Object map) {
                                    Log.e(TAG, "entitlements, renewAuthToken, onFailure, code: " + code + ", errorMsg: " + map + ", TRY AUTO LOGIN...");
                                    // The flag is cleared so that a later entitlements call can
                                    // try renewing again.
                                    tokenRenewAttempt = false;
                                    if (entitlementsCallback != null) {
                                        entitlementsCallback.onFailure(code, map);
                                    }
                                }
                            });
                        } else {
                            tokenRenewAttempt = false;
                            if (entitlementsCallback != null) {
                                entitlementsCallback.onFailure(code, map);
                            }
                        }
                    }
                });
    }

    public interface OnRenewTokenResult {
        void onSuccess();

        void onFailure(int errorCode, Object errorMsg);
    }

    /**
     * Sets the flag before the request so that a 401 during the retry cannot start a second
     * renewal.
     */
    private void renewAuthToken(final String login, final String pass,
                                final OnRenewTokenResult renewResultCallback) {

        tokenRenewAttempt = true;

        MobileAuthServiceBackend.call(apiUrl("RenewAuthToken", null, true),
                new Backend.BackendCallback() {
                    @Override
                    public void onResponse(Call call, Response response, Map<String, Object> map, String raw) {
                        Log.v(TAG, "renewAuthToken, onResponse: " + map);
                        if (renewResultCallback != null) {
                            // This counts as success only when the response holds a non-empty
                            // token, which is then saved. Otherwise it reports code 0 with a null
                            // error.
                            if (checkUpdatedAuthToken(map)) {
                                renewResultCallback.onSuccess();
                            } else {
                                renewResultCallback.onFailure(0, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, int code, Object map, Exception e) {
                        Log.e(TAG, "renewAuthToken, onFailure, code: " + code + ", errorMsg: " + map + ", TRY AUTO LOGIN...");
                        // renewal failed, sign in again with the stored credentials
                        login(login, pass, new OnLoginResult() {
                            @Override
                            public void onSuccess() {
                                Log.v(TAG, "renewAuthToken, signInWithCredentials, onSuccess");
                                if (renewResultCallback != null) {
                                    renewResultCallback.onSuccess();
                                }
                            }

                            @Override
                            public void onFailure(int code, Object map) {
                                Log.e(TAG, "renewAuthToken, signInWithCredentials, onFailure, code: " + code + ", errorMsg: " + map + ", unlogged?");
                                if (renewResultCallback != null) {
                                    renewResultCallback.onFailure(code, map);
                                }
                            }
                        });
                    }
                });

    }

    /**
     * Returns true only when a non-empty token was found and saved. A non-String "authToken" value
     * throws ClassCastException.
     */
    private boolean checkUpdatedAuthToken(Map<String, Object> response) {

        Log.v(TAG, "checkUpdatedAuthToken: " + response);

        boolean authTokenGiven = false;
        if (response != null && response.containsKey("authToken")) {
            String newAuthToken = (String) response.get("authToken");
            if (newAuthToken != null && !"".equals(newAuthToken)) {
                authTokenGiven = true;
                HSettings.putString(PREF_KEY_AUTH_TOKEN, newAuthToken);
            }
        }
        return authTokenGiven;
    }

    /**
     * A saved token is also required, so before the first sign-in that returns a token, getAccess
     * and entitlements fail with -5.
     */
    private boolean credentialsExists(String login, String pass) {
        if (login == null || "".equals(login) || pass == null || "".equals(pass)) {
            return false;
        }
        String oldAuthToken = HSettings.getString(PREF_KEY_AUTH_TOKEN, "");
        return oldAuthToken != null && !"".equals(oldAuthToken);
    }

    /**
     * Example: apiUrl("entitlements", null, true) gives the base URL +
     * "entitlements?authToken=<encoded>&uuid=…&appId=…&appVersion=…". Without the token, the
     * device parameters start the query with "?".
     */
    private String apiUrl(String uri, Map<String, String> getParams, boolean addAuthToken) {

        String url = ctx.getString(R.string.mobile_auth_service_url) + uri;

        try {
            if (addAuthToken) {
                // When no token is saved, this appends "authToken=" with an empty value.
                url += "?authToken=" + URLEncoder.encode(HSettings.getString(PREF_KEY_AUTH_TOKEN, ""), "UTF-8");
            }
            if (getParams != null && getParams.size() > 0) {
                for (Map.Entry<String, String> item : getParams.entrySet()) {
                    // Each parameter is joined with "&" once a "?" is present, and otherwise
                    // starts the query.
                    url += (url.contains("?") ? "&" : "?");
                    url += item.getKey() + "=" + (item.getValue() != null ? URLEncoder.encode(item.getValue(), "UTF-8") : "");
                }
            }
        } catch (Exception e) {
            // If encoding throws, the query built so far is kept and the device parameters are
            // still appended.
            Log.e(TAG, "apiUrl, exception: " + e);
        }

        // These device and app parameters are added to every URL, whatever the other options.
        url += (url.contains("?") ? "&" : "?");
        url += "uuid=" + App.getUUID() + "&appId=" + App.getAppContext().getPackageName() + "&appVersion=" + App.APP_VERSION;

        return url;
    }

}
