package net.zalsarix.app.util;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON backend over one shared OkHttpClient. Requests run on AsyncTask's thread pool and the
 * callback is always called on the main thread. Cookies are shared with the WebViews through
 * CookieManager.
 */
public class Backend {

    private static final String TAG = "Backend";
    private static OkHttpClient client;

    public interface BackendCallback {
        void onResponse(Call call, Response response, Map<String, Object> data, String body);
        /**
         * code is the HTTP status, or 0 when no response arrived. data is the error message, the
         * parsed JSON body (map or list) or the raw body, in that order of preference.
         */
        void onFailure(Call call, int code, Object data, Exception e);
    }

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static Call call(String url, BackendCallback callback) {
        return call(url, "GET", null, callback);
    }

    /**
     * Returns null without starting anything when the URL is null. A request that cannot be built
     * (bad URL, body not allowed for the method) is reported through onFailure.
     */
    public static Call call(String url, String method, Map<String, Object> params, BackendCallback callback) {
        if (url == null) {
            return null;
        }
        Call call = null;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method(method == null ? "GET" : method, createRequestBody(params));
            addCookies(requestBuilder, url);
            call = getClient().newCall(requestBuilder.build());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "call, bad request: " + method + " " + url + ", exception: " + e);
        }
        new BackendTask(call, callback, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return call;
    }

    /**
     * Form body of the params, values as text (null as ""). null params give no body.
     */
    public static RequestBody createRequestBody(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
        }
        return formBuilder.build();
    }

    /**
     * Sends the cookies the WebViews hold for this URL.
     */
    public static void addCookies(Request.Builder requestBuilder, String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null && !"".equals(cookies)) {
            requestBuilder.addHeader("Cookie", cookies);
        }
    }

    public static class BackendTask extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "Backend > BackendTask";

        protected Call call;
        protected Response response;
        protected int code;
        protected Exception exception;
        protected String bodyAsString;
        protected Map<String, Object> bodyAsMap;
        protected String errorMsg;
        private final BackendCallback callback;
        /**
         * The JSON body as map or list, when it parses.
         */
        private Object bodyAsData;

        /**
         * No answer is cached: every caller passes false for useCache.
         */
        public BackendTask(Call call, BackendCallback callback, boolean useCache) {
            this.call = call;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.v(TAG, "doInBackground: " + getCallRequestString());
            if (call == null) {
                exception = new Exception("Call is null");
                return null;
            }
            try {
                response = call.execute();
                code = response.code();
                ResponseBody body = response.body();
                bodyAsString = body != null ? body.string() : null;
            } catch (IOException e) {
                exception = e;
                return null;
            }
            parseReceivedCookies();
            bodyAsData = parseJson(bodyAsString);
            if (bodyAsData instanceof Map) {
                //noinspection unchecked
                bodyAsMap = (Map<String, Object>) bodyAsData;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            boolean success = exception == null && response != null && response.isSuccessful() && bodyAsMap != null;
            if (!success) {
                Log.e(TAG, "onPostExecute, failure: " + getCallRequestString() + ", code: " + code + ", exception: " + exception);
            }
            if (callback == null) {
                return;
            }
            if (success) {
                callback.onResponse(call, response, bodyAsMap, bodyAsString);
                return;
            }
            Object data = errorMsg != null ? errorMsg : (bodyAsData != null ? bodyAsData : bodyAsString);
            callback.onFailure(call, code, data, exception);
        }

        protected String getCallRequestString() {
            if (call == null) {
                return "null";
            }
            return call.request().method() + " " + call.request().url();
        }

        /**
         * Hands the Set-Cookie headers of the response to CookieManager, so later requests and the
         * WebViews send them.
         */
        protected void parseReceivedCookies() {
            if (response == null) {
                return;
            }
            String url = response.request().url().toString();
            for (String cookie : response.headers("Set-Cookie")) {
                CookieManager.getInstance().setCookie(url, cookie);
            }
        }

        /**
         * A JSON object gives a map and an array a list; anything else gives null.
         */
        private static Object parseJson(String body) {
            if (body == null) {
                return null;
            }
            try {
                Object json = new JSONTokener(body).nextValue();
                if (json instanceof JSONObject || json instanceof JSONArray) {
                    return HJSON.fromJson(json);
                }
            } catch (Exception e) {
                Log.e(TAG, "parseJson, exception: " + e);
            }
            return null;
        }
    }
}
