/*
 * Drives the login screen, a local web page shown over other content. When the page is ready, the
 * stored login, password and base URL are pushed to it. A 'login' request from the page starts
 * Account.login behind a waiting overlay, and the result either closes all views or sends an error
 * list back to the page. In the 'dev' environment it also uses Smart Lock: a successful login
 * saves the credentials, and on start a stored credential can trigger the same login path.
 */
package net.zalsarix.app.fragment;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.Credential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.account.Account;
import net.zalsarix.app.account.AuthServiceInterface;
import net.zalsarix.app.util.HDevice;
import net.zalsarix.app.util.HSmartLock;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class FrgScreenLogin extends FrgScreenTransparent {
    private final static String TAG = "FrgScreenLogin";

    /**
     * Sets the title, loads the bundled login page, and flags the screen for removal when it
     * closes.
     */
    public FrgScreenLogin() {
        this.title = App.getAppContext().getString(R.string.menu_user_login);
        this.url = "file:///android_asset/view/login.html";
        this.shouldBeRemovedOnClose = true;
    }

    @Override
    protected void ready() {
        super.ready();
        // Pushes the current account credentials and the base URL to the page in one send, so the
        // page receives both keys together.
        Map<String, String> user = new HashMap<>();
        user.put("login", Account.getLogin());
        user.put("pass", Account.getPass());
        contentDataPut("user", user);
        contentDataPut("baseurl", App.getBaseUrl());
        contentDataSend();

        // Credential lookup is limited to the 'dev' environment, and checkSmartLock also requires
        // that no login is stored.
        if ("dev".equals(App.ENV)) {
            checkSmartLock();
        }
    }

    @Override
    public void onWebNinaRequest(final NinaRequest ninaRequest) {
        log("onWebNinaRequest: " + ninaRequest);

        // Only 'login' is handled here; every other action goes to the parent class.
        switch (ninaRequest.getAction()) {
            case "login":
                // This request, tagged with this screen, is reused inside the callbacks to close
                // views and hide the overlay, which is why it is final.
                final NinaRequest request = new NinaRequest(TAG);
                request.setAction("waiting-show");
                request.addParam("text", getString(R.string.logging_in));
                request.sendBroadcast();

                final String login = ninaRequest.getParam("login");
                final String pass = ninaRequest.getParam("pass");

                Account.login(login, pass, new AuthServiceInterface.OnLoginResult() {
                    @Override
                    public void onSuccess() {
                        // Clears any error left by an earlier failed attempt before the views are
                        // closed.
                        contentDataPut("error", null);
                        contentDataSend();

                        // Closes every view with leaveStartAccess set to '0', then removes the
                        // waiting overlay.
                        request.setAction("view-close-all");
                        request.addParam("leaveStartAccess", "0");
                        request.sendBroadcast();

                        request.setAction("waiting-hide").sendBroadcast();

                        // The callback may arrive after the fragment is detached or its activity
                        // is finishing, and in that case the toast and the credential save are
                        // skipped.
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            Toast.makeText(activity, activity.getString(R.string.toast_logged_success), Toast.LENGTH_LONG).show();

                            if ("dev".equals(App.ENV)) {
                                HSmartLock.save(activity, login, pass);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, Object errorData) {
                        // The overlay is hidden first, on every failure path.
                        request.setAction("waiting-hide").sendBroadcast();

                        // Error rules: with no network, a "no_net" message; with network but a
                        // code other than 401 or 200, one "internal" entry; with 401 or 200, the
                        // server payload in errorData decides the entries. Example: code 500
                        // online gives [{type: internal}].
                        boolean networkConnected = HDevice.isNetworkConnected();
                        boolean isError = true;
                        if (networkConnected && (code == 401 || code == 200)) {
                            isError = false;
                        }

                        List<Map<String, String>> error = new ArrayList<>();
                        if (!networkConnected) {
                            Map<String, String> msg = new HashMap<>();
                            msg.put("type", "message");
                            msg.put("message", App.getAppContext().getString(R.string.no_net));
                            error.add(msg);

                        } else if (isError) {
                            Map<String, String> err = new HashMap<>();
                            err.put("type", "internal");
                            error.add(err);

                        } else {
                            // A list payload yields one 'message' entry for each map holding a
                            // 'text' key, and all other items are dropped, so a list with no such
                            // maps sends an empty error list. Example: [{text: 'Bad password'},
                            // {code: 3}] gives [{type: message, message: 'Bad password'}]. The
                            // string concatenation turns a null text into 'null'.
                            if (errorData instanceof List) {
                                Map<String, String> msg;
                                for (Object o : (List) errorData) {
                                    if (o instanceof Map && ((Map<String, String>) o).containsKey("text")) {
                                        msg = new HashMap<>();
                                        msg.put("type", "message");
                                        msg.put("message", "" + ((Map<String, String>) o).get("text"));
                                        error.add(msg);
                                    }
                                }

                            } else if (errorData instanceof String) {
                                Map<String, String> err = new HashMap<>();
                                err.put("type", "invalid");
                                err.put("message", (String) errorData);
                                error.add(err);

                            } else {
                                Map<String, String> err = new HashMap<>();
                                err.put("type", "invalid");
                                error.add(err);
                            }
                        }

                        contentDataClear();
                        contentDataPut("error", error);
                        contentDataSend();
                    }
                });

                break;

            default:
                super.onWebNinaRequest(ninaRequest);
        }
    }

    @Override
    protected void executeNinaRequest(final NinaRequest ninaRequest) {
        switch (ninaRequest.getAction()) {
            // On 'account-updated' the page gets fresh login and password values. The action still
            // falls through to the parent handler below, as every other action does.
            case "account-updated":
                log("executeNinaRequest: " + ninaRequest);

                contentDataClear();
                Map<String, String> user = new HashMap<>();
                user.put("login", Account.getLogin());
                user.put("pass", Account.getPass());
                contentDataPut("user", user);
                contentDataSend();

                break;
        }

        super.executeNinaRequest(ninaRequest);
    }

    /**
     * Runs only when no login is stored and Account reports no access. A retrieved credential with
     * a null account type, which the Credentials API uses for password-based credentials, becomes
     * a synthetic 'login' request passed to onWebNinaRequest. It then follows exactly the path a
     * login from the page takes.
     */
    private void checkSmartLock() {
        String login = Account.getLogin();
        if (login == null || "".equals(login)) {
            Account.hasAccess(false, new Account.OnAccessResult() {
                @Override
                public void onAccess() {
                    Log.v(TAG, "checkSmartLock, hasAccess, onAccess");
                }

                @Override
                public void onNoAccess() {
                    Log.v(TAG, "checkSmartLock, hasAccess, onNoAccess");
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        HSmartLock.request(activity, new HSmartLock.OnCredentialRetrieved() {
                            @Override
                            public void onCredentialRetrieved(Credential credential) {
                                if (credential.getAccountType() == null) {
                                    NinaRequest request = new NinaRequest(TAG);
                                    request.setAction("login");
                                    request.addParam("login", credential.getId());
                                    request.addParam("pass", credential.getPassword());
                                    onWebNinaRequest(request);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
