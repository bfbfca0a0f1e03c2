/*
 * Reads and stores a password login through the Google Play services credential client for the
 * given activity. request asks for a password credential tagged with an account type built from
 * the app's package name and hands any credential found to the callback. When the service needs
 * the user to choose or confirm, request and save launch a resolution screen under RC_READ or
 * RC_SAVE; its result comes back through the activity's own result callback, not through this
 * class. Each call builds a new client with the save dialog forced on, so no state is kept between
 * calls.
 */
package net.zalsarix.app.util;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.zalsarix.app.App;

public class HSmartLock {
    public interface OnCredentialRetrieved { void onCredentialRetrieved(Credential cred); }

    private static final String TAG = "HSmartLock";
    /**
     * Request codes passed to startResolutionForResult; the activity tells read and save results
     * apart by them, so they must not clash with its other request codes.
     */
    public static final int RC_READ = 1410;
    public static final int RC_SAVE = 1411;

    private static CredentialsClient getClient(Activity activity) {
        // A new client is built on every call and nothing is cached, so these options apply to
        // each request, save and disable call alike.
        CredentialsOptions options = new CredentialsOptions.Builder().forceEnableSaveDialog().build();
        return Credentials.getClient(activity, options);
    }

    public static void request(final Activity activity, final OnCredentialRetrieved credentialCallback) {
        Log.v(TAG, "request");
        CredentialRequest req = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setAccountTypes("//" + App.getAppContext().getPackageName())
                .build();
        getClient(activity).request(req).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
            @Override
            public void onComplete(Task<CredentialRequestResponse> task) {
                if (task.isSuccessful()) {
                    // The callback is optional, and a successful task with a null result reaches
                    // no one.
                    if (credentialCallback != null && task.getResult() != null) {
                        credentialCallback.onCredentialRetrieved(task.getResult().getCredential());
                    }
                    return;
                }

                Exception e = task.getException();
                Log.v(TAG, "request, exception: " + e);
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    // Only RESOLUTION_REQUIRED opens the chooser; any other failure is just
                    // logged, and the callback never hears of it.
                    if (rae.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // A credential chosen here arrives in the activity's result for
                            // RC_READ rather than through credentialCallback.
                            rae.startResolutionForResult(activity, RC_READ);
                        } catch (IntentSender.SendIntentException sendException) {
                            Log.e(TAG, "request, Failed to send resolution: " + sendException);
                        }
                    }
                }
            }
        });
    }

    public static void save(final Activity activity, String id, String pass) {
        Credential credential = new Credential.Builder(id).setPassword(pass).build();
        getClient(activity).save(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "save: OK, Credentials saved");
                } else {
                    Exception e = task.getException();
                    // Unlike request, any resolvable failure is resolved whatever its status code.
                    if (e instanceof ResolvableApiException) {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        try {
                            resolvable.startResolutionForResult(activity, RC_SAVE);
                        } catch (IntentSender.SendIntentException sendException) {
                            Log.e(TAG, "save, Failed to send resolution: " + sendException);
                        }
                    } else {
                        Log.e(TAG, "save, Request has no resolution: " + e);
                    }
                }
            }
        });
    }

    public static void disableAutoSignIn(final Activity activity) {
        // The returned task is not observed.
        getClient(activity).disableAutoSignIn();
    }
}
