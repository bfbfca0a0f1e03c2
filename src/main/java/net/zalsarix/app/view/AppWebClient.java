package net.zalsarix.app.view;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

/**
 * Shared WebViewClient for AppWebView instances. Every callback casts the view to AppWebView, so
 * it must only be attached to AppWebView.
 */
public class AppWebClient extends WebViewClient {

    private static final String TAG = "AppWebClient";
    private static AppWebClient instance;

    public static AppWebClient getInstance() {
        if ( instance == null )
            instance = new AppWebClient();
        return instance;
    }

    /**
     * Every URL that any view started as a page, without duplicates. It is static, so all views
     * share it. load404IfNeeded only acts on errors for URLs in this list, so failing
     * sub-resources such as images or scripts, which never reach onPageStarted, do not replace the
     * page.
     */
    private static List<String> urlsStarted;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Created on the first page start, so load404IfNeeded returns early until some page has
        // started.
        if ( urlsStarted == null )
            urlsStarted = new ArrayList<>();
        if ( !urlsStarted.contains(url) )
            urlsStarted.add(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Forwards to AppWebView so its pageFinished flag and listener are updated.
        AppWebView appWebView = (AppWebView) view;
        appWebView.onPageFinished();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ( url.startsWith("nina://") ) {
            // urls starting with "nina://" will always be handled internally
            Log.v(TAG, "shouldOverrideUrlLoading:  " + url + ", nina, " + view.getTag());
            // The view tag becomes the request's string identifier. An untagged view yields
            // "null".
            NinaRequest ninaRequest = new NinaRequest(view.getTag() + "");
            if ( ninaRequest.parse(url) ) {
                AppWebView appWebView = (AppWebView) view;
                appWebView.onWebNinaRequest(ninaRequest);
            } else
                Log.e(TAG, "shouldOverrideUrlLoading, parse nina url error, " + view.getTag());
            return true; // if parse was successful or not, return true
        }
        // interception of special links: mailto:, tel:, intent:// and android-app://
        if ( url.startsWith("mailto:") || url.startsWith("tel:")
                || url.startsWith("intent://") || url.startsWith("android-app://") ) {
            // this special schemes will always use the request intent, ignore the following setting...
            // first sent broadcast, then return true
            Log.v(TAG, "shouldOverrideUrlLoading, specific url type: " + url + ", fallback to external open, " + view.getTag());
            // Hands the link off through a broadcast with action "open" and the original URL as
            // the "url" param.
            NinaRequest ninaRequest = new NinaRequest(view.getTag() + "");
            ninaRequest.setAction("open");
            ninaRequest.addParam("url", url);
            ninaRequest.sendBroadcast();
            return true;
        }
        AppWebView appWebView = (AppWebView) view;
        // Only http(s), protocol-relative and other URLs reach here. With overriding disabled, all
        // of them load inside the view.
        if ( appWebView.isOverrideUrlDisabled() ) {
            // any other calls, like local assets, can be loaded by the web view anyway
            // if this is disabled, the following url handling should be ignored, return false
            Log.v(TAG, "shouldOverrideUrlLoading:  " + url + ", isOverrideUrlDisabled, ignore, " + view.getTag());
            return false;
        }
        // Protocol-relative "//" links are treated like http and also opened externally.
        if ( url.startsWith("http://") || url.startsWith("https://") || url.startsWith("//") ) {
            // url of type: http, send broadcast to open it externally
            Log.v(TAG, "shouldOverrideUrlLoading, standard http url: " + url + ", fallback to external open, " + view.getTag());
            NinaRequest ninaRequest = new NinaRequest(view.getTag() + "");
            ninaRequest.setAction("open");
            ninaRequest.addParam("url", url);
            ninaRequest.sendBroadcast();
            return true;
        }
        return false; // any other (local) urls/files can be opened anyway
    }

    /**
     * Older callback form. Newer platform versions call the WebResourceRequest overload instead,
     * and every form ends in load404IfNeeded.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "onReceivedError: failingUrl: " + failingUrl
                + ", code: " + errorCode + ", desc: " + description + ", " + view.getTag());
        super.onReceivedError(view, errorCode, description, failingUrl);
        load404IfNeeded(view, failingUrl, errorCode);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.e(TAG, "onReceivedHttpError: request url: " + request.getUrl()
                + ", status code: " + errorResponse.getStatusCode()
                + ", reason: " + errorResponse.getReasonPhrase() + ", " + view.getTag());
        super.onReceivedHttpError(view, request, errorResponse);

        // The HTTP status, such as 404 or 500, is passed as the error code and is only logged.
        load404IfNeeded(view, request.getUrl().toString(), errorResponse.getStatusCode());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, "onReceivedError: request url: " + request.getUrl()
                + ", code: " + error.getErrorCode()
                + ", desc: " + error.getDescription() + ", " + view.getTag());
        super.onReceivedError(view, request, error);

        // super passes main-frame errors on to the older form, which loads the error page itself.
        if (!request.isForMainFrame()) load404IfNeeded(view, request.getUrl().toString(), error.getErrorCode());
    }

    /**
     * Bundled asset shown for any tracked page load failure.
     */
    private static final String URL_404 = "file:///android_asset/view/404.html";

    /**
     * Replaces the view content with URL_404 only when the failing URL was started as a page. The
     * match is by exact string equality, and any error or HTTP status triggers it, not only 404.
     */
    private static void load404IfNeeded(WebView view, String errorUrl, int errorCode) {
        if ( urlsStarted == null ) return;
        if ( view == null ) return;
        if ( errorUrl == null ) return;
        // URL_404 itself gets tracked once it starts, hence the loop check below.
        if ( !urlsStarted.contains(errorUrl) ) return;

        // do not show the not found page, if error occurred for 404 file (loop)
        if ( URL_404.equals(errorUrl) ) return;

        Log.e(TAG, "load404IfNeeded, url: " + errorUrl + " has error: " + errorCode + ", load 404");
        // Stop the failing load first, so it does not go on over the error page.
        view.stopLoading();
        view.loadUrl(URL_404);
    }

}
