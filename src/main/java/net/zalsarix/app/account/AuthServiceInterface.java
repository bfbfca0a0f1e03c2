/*
 * Contract for an auth backend with login, logout and access-list calls, each reporting
 * asynchronously through a success or failure callback carrying a code and data.
 */
package net.zalsarix.app.account;

import java.util.List;
import java.util.Map;

public interface AuthServiceInterface {

    String MSG_UNAUTHORIZED = "Unauthorized";
    int CODE_UNAUTHORIZED = 401;

    String MSG_NO_CREDENTIALS = "No credentials";
    /**
     * This negative code lies outside the HTTP status range used for CODE_UNAUTHORIZED.
     */
    int CODE_NO_CREDENTIALS = -5;

    void login(String login, String pass, OnLoginResult signInCallback);
    void logout();
    void getAccess(String login, String pass, OnAccessResult onAccessCallback);


    interface OnLoginResult {
        void onSuccess();
        void onFailure(int errorCode, Object errorData);
    }

    interface OnAccessResult {
        void onSuccess(List<Map<String, Object>> listComplete);
        void onFailure(int errorCode, Object errorData);
    }
}
