package net.zalsarix.app.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class AppWebView extends WebView {

    private static final String TAG = "AppWebView";

    private boolean overrideUrlDisabled;

    public AppWebView(Context context) {
        super(context);
    }
    public AppWebView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedX is true once a horizontal scroll hits the content edge, so the parent may then
        // intercept and take over the gesture; while the page can still scroll sideways, the
        // parent is kept out.
        getParent().requestDisallowInterceptTouchEvent(!clampedX);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every intercept check blocks the parent again, so only an overscroll that clamps X hands
        // a gesture back to it.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Log.v(TAG, "loadDataWithBaseURL, mimeType: " + mimeType
                + ", encoding: " + encoding
                + ", data " + ((data == null) ? "= null" : "length: " + data.length())
                + ", " + getTag());
        // The chrome client is installed here rather than in the constructors, so load calls that
        // are not overridden here, such as loadData, do not install it.
        checkIfInitialized();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        Log.v(TAG, "loadUrl: " + url + ", " + getTag());
        checkIfInitialized();
        super.loadUrl(url);
    }

    public void setDisableOverrideUrl(boolean disableOverrideUrl) {
        this.overrideUrlDisabled = disableOverrideUrl;
    }

    public boolean isOverrideUrlDisabled() {
        return overrideUrlDisabled;
    }

    // called by web view, if a url has partly or fully loaded
    private boolean pageFinished;

    public interface OnPageFinishedListener {
        void onPageFinished();
    }

    private OnPageFinishedListener onPageFinishedListener;

    public void onPageFinished() {
        // Stays true once set; nothing in this class clears it when another page is loaded.
        pageFinished = true;
        if (onPageFinishedListener != null)
            onPageFinishedListener.onPageFinished();
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        this.onPageFinishedListener = listener;
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    public interface OnWebNinaRequestListener {
        void onWebNinaRequest(NinaRequest request);
    }

    private OnWebNinaRequestListener onWebNinaRequestListener;

    public void setOnWebNinaRequestListener(OnWebNinaRequestListener listener) {
        this.onWebNinaRequestListener = listener;
    }

    public void onWebNinaRequest(NinaRequest ninaRequest) {
        if (onWebNinaRequestListener != null)
            onWebNinaRequestListener.onWebNinaRequest(ninaRequest);
    }

    /**
     * Runs the code in the current page and drops its result, since no callback is passed; WebView
     * expects this call on the UI thread.
     */
    public void js(String jsCode) {
        Log.v(TAG, "JS: " + jsCode + ", " + getTag());
        evaluateJavascript(jsCode, null);
    }

    private WebChromeClient chromeClient;

    /**
     * Runs only once: later calls see the stored client and change nothing.
     */
    private void checkIfInitialized() {
        if ( chromeClient == null ) {
            chromeClient = new AppWebChromeClient();
            setWebChromeClient(chromeClient);
        }
    }

    /**
     * Inner, not static, so getTag() inside it reads the tag of the enclosing AppWebView.
     */
    class AppWebChromeClient extends WebChromeClient {

        private static final String TAG = "AppWebChromeClient";

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Only ERROR and LOG levels are written out and other levels are dropped; returning
            // true marks every message as handled.
            if ( consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR ) {
                Log.e(TAG, "onConsoleMessage: " + consoleMessage.message() + ", sourceId: "
                        + consoleMessage.sourceId() + ", line: " + consoleMessage.lineNumber()
                        + ", " + getTag());
            } else if ( consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG ) {
                Log.v(TAG, "onConsoleMessage: " + consoleMessage.message() + ", " + getTag());
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
            Log.v(TAG, "onJsConfirm: " + message + ", " + getTag());
            // Returning true makes the page wait until a button calls result.confirm() or
            // result.cancel(); dismissing the dialog by back or an outside tap cancels too.
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton("Ja",new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton("Nein",new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .create()
                    .show();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message);
            // closes the dialog and lets the page's script go on
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            // Not cancelable, so neither back nor an outside tap can dismiss the dialog, and the
            // page stays blocked until OK is pressed.
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }
    }

}
