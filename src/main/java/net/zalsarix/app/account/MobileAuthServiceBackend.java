/*
 * Sends HTTP requests to the mobile authentication service and turns its XML replies into plain
 * maps. call builds an OkHttp request from the URL, method and params, passes the builder through
 * addCookies, and hands the Call to a MobileAuthServiceBackendTask on the thread pool. The task
 * runs the call synchronously in the background. It stores the status code, the raw body and the
 * parsed map in inherited fields, and records a failure in the inherited exception field.
 * parseResponse accepts a result element only when its httpResponseCode starts with "2", and then
 * extracts the auth token and the list of entitlements.
 */
package net.zalsarix.app.account;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.HXML;
import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MobileAuthServiceBackend extends Backend {

    /**
     * A plain GET with no params and no caching.
     */
    public static Call call(String url, BackendCallback callback) {
        return call(url, "GET", null, callback, false);
    }

    public static Call call(String url, String method, Map<String, Object> params, BackendCallback callback){
        return call(url, method, params, callback, false);
    }

    /**
     * With a null URL nothing starts and null is returned. Otherwise the returned Call is already
     * handed to a background task, and the caller can use it to cancel that task. A null method
     * falls back to GET.
     */
    public static Call call(String urlString, String method, Map<String, Object> params, BackendCallback callback, boolean cache){
        if (urlString == null) {
            return null;
        }

        OkHttpClient client = getClient();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlString);
        if (method == null) method = "GET";
        RequestBody requestBody = Backend.createRequestBody(params);
        // OkHttp's method() throws if GET gets a non-null body or POST gets a null one, so the
        // params must suit the method.
        requestBuilder.method(method, requestBody);

        addCookies(requestBuilder, urlString);

        Call call = client.newCall(requestBuilder.build());

        // The thread pool executor lets several requests run at once instead of waiting in
        // AsyncTask's serial queue.
        new MobileAuthServiceBackendTask(call, callback, cache).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return call;
    }

    /**
     * Background half of call: it fills response, code, bodyAsString, bodyAsMap and exception,
     * which the Backend.BackendTask base class owns.
     */
    static class MobileAuthServiceBackendTask extends Backend.BackendTask {
        private static final String TAG = "MobileAuthServiceBackend > MobileAuthServiceBackendTask";

        public MobileAuthServiceBackendTask(Call call, BackendCallback callback, boolean useCache) {
            super(call, callback, useCache);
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

            } catch (IOException e) {
                exception = e;
                return null;
            }

            // The status code is stored before the body is checked, so later failures still carry
            // it.
            code = response.code();
            String bodyString;
            try {
                ResponseBody body = response.body();
                // A missing body becomes an IOException for a non-2xx status and a plain Exception
                // for a successful one.
                if (body == null) {
                    if (!response.isSuccessful()) {
                        exception = new IOException("Unexpected response/code: " + response);
                    } else {
                        exception = new Exception("Response body is null: " + response);
                    }
                    return null;
                }
                bodyString = body.string();
                if (bodyString == null) {
                    exception = new Exception("Body string is null");
                    return null;
                }
                bodyAsString = bodyString;
                // Received cookies are parsed only after the body has been read and parsed. An
                // IOException while reading the body skips both steps.
                bodyAsMap = parseResponse(bodyString);
                parseReceivedCookies();
            } catch (IOException e) {
                exception = e;
            }
            return null;
        }

        /**
         * Example: result httpResponseCode="200" holding authToken "t" and entitlements with one
         * productId "p" (since "a", bezper "b") gives {authToken=t, entitlements=[{since=a,
         * bezper=b, value=p}]}. Rejected input returns null instead of a map.
         */
        private Map<String, Object> parseResponse(String bodyString) {
            if (bodyString == null) {
                exception = new Exception("Response body string is null (parseResponse)");
                return null;
            }

            NodeList xmlNodes = HXML.getRootNode(bodyString);
            if (xmlNodes == null) {
                Log.e(TAG, "onResponse: root node is null");
                return null;
            }
            Node resultNode = HXML.getNode("result", xmlNodes);
            if (resultNode == null) {
                exception = new Exception("Missing 'result' in xml (parseResponse)");
                return null;
            }
            // <result httpResponseCode="..."> holds <authToken> and <entitlements>
            String httpResponseCode = HXML.getNodeAttr("httpResponseCode", resultNode);
            if ("".equals(httpResponseCode)) {
                exception = new Exception("Missing 'httpResponseCode' attr in 'result' (parseResponse)");
                return null;
            }
            // Any code not starting with "2" fails. For example, "401" copies the errorCode
            // attribute into errorMsg and returns null, while "204" passes.
            if (!httpResponseCode.startsWith("2")) {
                errorMsg = HXML.getNodeAttr("errorCode", resultNode);
                exception = new Exception("httpResponseCode: " + httpResponseCode + ", errorCode: '" + errorMsg + "', (it is not 200) (parseResponse)");
                return null;
            }

            Map<String, Object> result = new HashMap<>();
            NodeList resultChildren = resultNode.getChildNodes();
            if (resultChildren == null) {
                // A result element with no children still succeeds, with an empty map.
                return result;
            }

            Node authTokenNode = HXML.getNode("authToken", resultChildren);
            if (authTokenNode != null) {
                result.put("authToken", HXML.getNodeValue(authTokenNode));
            }

            Node entitlementsNode = HXML.getNode("entitlements", resultChildren);
            if (entitlementsNode != null) {
                List<Map<String, Object>> aEntitlements = new ArrayList<>();
                NodeList entitlementsChildren = entitlementsNode.getChildNodes();
                // Child nodes can include whitespace text nodes, so only elements named productId,
                // in any letter case, become entries. An entitlements element without any gives an
                // empty list under the key, not a missing key.
                if (entitlementsChildren != null && entitlementsChildren.getLength() > 0) {
                    for (int i = 0; i < entitlementsChildren.getLength(); i++) {
                        // <productId since="..." bezper="...">value</productId>
                        Node productIdNode = entitlementsChildren.item(i);
                        String name = productIdNode.getNodeName();
                        if (name.equalsIgnoreCase("productId")) {
                            Map<String, Object> entitlementModel = new HashMap<>();
                            entitlementModel.put("since", HXML.getNodeAttr("since", productIdNode));
                            entitlementModel.put("bezper", HXML.getNodeAttr("bezper", productIdNode));
                            entitlementModel.put("value", HXML.getNodeValue(productIdNode));
                            aEntitlements.add(entitlementModel);
                        }
                    }
                }
                result.put("entitlements", aEntitlements);
            }
            return result;
        }
    }
}
