/*
 * Logs in and checks access against the app's "auth" endpoint through Backend.call, reporting the
 * outcome to the caller's callbacks. Each request POSTs an action, the credentials and the device
 * UUID. The server's "authv" value is stored in the "auth_v" setting when present, and that
 * setting is cleared on failure. login maps the "logged" flag to success or a 401 failure.
 * getAccess maps the "access" flag to a one-entry product list or to null.
 */
package net.zalsarix.app.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.Response;

public class ZalsarixAuthService implements AuthServiceInterface {

    private static final String TAG = "ZalsarixAuthService";

    @Override
    public void login(final String login, final String password, final OnLoginResult signInCallback) {
        Log.v(TAG, "login, login: " + login);

        Map<String, Object> params = new HashMap<>();
        params.put("action", "login");
        params.put("login", login);
        params.put("pass", password);
        params.put("uuid", App.getUUID());

        // A null result map ends the handler without calling signInCallback, so the caller gets no
        // answer in that case.
        Backend.call(App.buildUri("auth", null), "POST", params, new Backend.BackendCallback() {
            @Override
            public void onResponse(Call call, Response response, Map<String, Object> result, String bodyString) {
                Log.v(TAG, "login, onResponse: " + result);
                if (result == null) {
                    return;
                }
                Object authVer = result.get("authv");
                if (authVer != null) {
                    // The value is stored as text whatever its type; for example, a number 3
                    // becomes "3".
                    HSettings.putString("auth_v", "" + authVer);
                }

                if (signInCallback != null) {
                    // The flag must be the string "1". Any other value or a missing key, including
                    // a numeric 1, counts as unauthorized.
                    if ("1".equals(result.get("logged"))) {
                        signInCallback.onSuccess();
                    } else {
                        signInCallback.onFailure(401, "Unauthorized");
                    }
                }
            }

            @Override
            public void onFailure(Call call, int code, Object error, Exception e) {
                Log.e(TAG, "login, onFailure: code: " + code + ", msg: " + error + ", " + e);
                HSettings.putString("auth_v", "");
                if (signInCallback != null) {
                    signInCallback.onFailure(code, error);
                }
            }
        });
    }

    @Override
    public void getAccess(final String login, final String password, final OnAccessResult getAccessCallback) {
        Log.v(TAG, "getAccess");

        // Null or empty credentials fail at once with code -5, and no request is sent.
        if (login == null || "".equals(login) || password == null || "".equals(password)) {
            if (getAccessCallback != null) {
                getAccessCallback.onFailure(-5, "No credentials");
            }
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("action", "access");
        params.put("login", login);
        params.put("pass", password);
        params.put("uuid", App.getUUID());

        Backend.call(App.buildUri("auth", null), "POST", params, new Backend.BackendCallback() {
            @Override
            public void onResponse(Call call, Response response, Map<String, Object> access_result, String bodyString) {
                Log.v(TAG, "getAccess, onResponse: " + access_result);
                // As in login, a null map returns without calling the callback.
                if (access_result == null) {
                    return;
                }
                Object authVer = access_result.get("authv");
                if (authVer != null) {
                    HSettings.putString("auth_v", "" + authVer);
                }

                if (getAccessCallback != null) {
                    List<Map<String, Object>> products = null;
                    // Granted access yields a list holding one map {access=1}. Otherwise onSuccess
                    // still fires, with null, meaning no access.
                    if ("1".equals(access_result.get("access"))) {
                        products = new ArrayList<>();
                        Map<String, Object> product = new HashMap<>();
                        product.put("access", "1");
                        products.add(product);
                    }
                    getAccessCallback.onSuccess(products);
                }
            }

            @Override
            public void onFailure(Call call, int code, Object error, Exception e) {
                Log.e(TAG, "getAccess, onFailure: code: " + code + ", msg: " + error + ", " + e);
                HSettings.putString("auth_v", "");
                if (getAccessCallback != null) {
                    // A positive code is reported like denied access, as onSuccess with null. Only
                    // zero or negative codes reach onFailure.
                    if (code > 0) {
                        getAccessCallback.onSuccess(null);
                    } else {
                        getAccessCallback.onFailure(code, error);
                    }
                }
            }
        });
    }

    /**
     * Nothing is cleared here; the auth_v setting keeps its last value.
     */
    @Override
    public void logout() {
    }


}
