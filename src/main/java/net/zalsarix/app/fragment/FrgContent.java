/*
 * Fragment that shows a page in an AppWebView. It resolves the URL from its arguments, a "go"
 * request or the publication model, and loads it once when resumed, optionally after a delay. The
 * view starts hidden and fades in when the page finishes or the page sends "ready". Requests from
 * the page are handled here or passed to request.sendBroadcast(), and broadcast requests received
 * between onStart and onStop go to executeNinaRequest. View statistics are sent on each resume
 * unless the title is a placeholder, and contentData can be pushed to the page's script.
 */
package net.zalsarix.app.fragment;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.stat.HStatAtInternet;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;
import net.zalsarix.app.view.AppWebClient;
import net.zalsarix.app.view.AppWebView;

import org.json.JSONException;

public class FrgContent extends FrgBase implements AppWebView.OnPageFinishedListener, AppWebView.OnWebNinaRequestListener {
	private static final String TAG = "FrgContent";
	protected AppWebView webContent;
	protected String url, statsSentOrigin;
	protected long loadStartTime, delayResumedLoadUrl, lastRefreshWas;
	protected boolean webContentIsPaused, overrideUrlDisabled, loadUrlExplicit, webViewShown, loadStarted, statsWasSent;
	protected PublicationModel publicationModel;
	protected ProgressBar pbContentLoading;
	protected Map<String, Object> contentData;

	/**
	 * The URL is resolved in order: the "url" argument, then the url parameter of a "go" request,
	 * then a lookup by id in publicationModel. The id lookup only works if setPublicationModel ran
	 * before this method, which onCreate in the base class calls.
	 */
	@Override
	public void setParamsFromBundle(Bundle bundle) {
		super.setParamsFromBundle(bundle);

		if (args != null) {
			if (args.containsKey("url")) {
                url = bundle.getString("url");
            }
			if (args.containsKey("loadUrlExplicit")) {
                loadUrlExplicit = bundle.getBoolean("loadUrlExplicit");
            }
		}

		if (url == null && request != null) {
			if ("go".equals(request.getAction()) && request.getParam("url") != null) {
				url = request.getParam("url");
			}
		}
		// A single leading slash means a path relative to the app's base URL, so "/news/1" becomes
		// the base URL plus "news/1". A "//" protocol-relative URL is left unchanged.
		if (url != null && url.startsWith("/") && !url.startsWith("//")) {
			url = App.getBaseUrl() + url.substring(1);
		}
		if (url == null && id != null && publicationModel != null) {
			url = publicationModel.getUrlForId(id);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View newView = inflater.inflate(R.layout.frg_content, container, false);
		// Leaves room for the header only on "page" level fragments with a non-zero number.
		if (iNum != 0 && "page".equals(level)) {
			newView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.header_height), 0, 0);
		}
		initWebContent(newView);

		return newView;
	}

	/**
	 * Adds an app marker, the app version and the stored "auth_v" setting to the user agent.
	 * Visibility is restored from webViewShown, so a view rebuilt after the page was already shown
	 * appears at once. Otherwise it stays GONE at alpha 0 until hideLoadingShowWebview fades it
	 * in.
	 */
	public void initWebContent(View view) {
		webContent = view.findViewById(R.id.webView);

		webContent.setBackgroundColor(Color.TRANSPARENT);
		webContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		String ua = webContent.getSettings().getUserAgentString();
		ua += " ;acoma,android,2"
				+ "," + App.APP_VERSION
				+ "," + HSettings.getString("auth_v", "");
		webContent.getSettings().setUserAgentString(ua);

		webContent.getSettings().setUseWideViewPort(false);
		webContent.getSettings().setJavaScriptEnabled(true);
		webContent.getSettings().setAllowFileAccess(true);
		webContent.getSettings().setBuiltInZoomControls(false);
		webContent.getSettings().setSupportZoom(false);
		webContent.getSettings().setDomStorageEnabled(true);
		webContent.getSettings().setDatabaseEnabled(true);
		webContent.setDisableOverrideUrl(overrideUrlDisabled);
		webContent.setOnPageFinishedListener(this);

		webContent.setWebViewClient(AppWebClient.getInstance());

		webContent.setOnWebNinaRequestListener(this);
		webContent.setTag(getLogTag(null));
		webContent.requestFocus(View.FOCUS_DOWN);

		if ("dev".equals(App.ENV)) {
			// This static switch applies to every WebView in the process, not only this one.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// The mixed content setting only exists from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

		pbContentLoading = view.findViewById(R.id.pbContentLoading);

		if (webViewShown) {
			webContent.setVisibility(View.VISIBLE);
			webContent.setAlpha(1.0f);
			if (pbContentLoading != null) {
				pbContentLoading.setVisibility(View.GONE);
			}
		} else {
			webContent.setVisibility(View.GONE);
			webContent.setAlpha(0.0f);
		}
	}

	/**
	 * The receiver is registered on the activity, not exported, and is removed again in onStop.
	 */
	@Override
	public void onStart() {
		log("onStart");
		super.onStart();
		if (getActivity() != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(NinaRequest.ACTION_NINA_REQUEST);
			ContextCompat.registerReceiver(getActivity(), actionReceiver, filter,
					ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	/**
	 * Loads the URL immediately, or after delayResumedLoadUrl milliseconds when that is positive.
	 * loadUrl's loadStarted guard keeps repeated resumes from reloading the page.
	 */
	@Override
	public void onResume() {
		log("onResume");
		super.onResume();
		if (webContent != null) {
			webContent.onResume();
			webContentIsPaused = false;
			if (delayResumedLoadUrl > 0) {
				webContent.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								loadUrl();
							}
						}, delayResumedLoadUrl
				);
			} else {
				loadUrl();
			}
		}

		sendStatsIfAllowed("onResume");
	}

	protected final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			switch (action) {
				case NinaRequest.ACTION_NINA_REQUEST: {
					NinaRequest request = intent.getParcelableExtra("request");
					if (request != null) {
						executeNinaRequest(request);
					}
					break;
				}
			}
		}
	};


	/**
	 * Returns false before the web view exists, whatever the flag holds.
	 */
	public boolean shouldLoadUrlExplicit() {
		if (webContent == null) {
			Log.e(TAG, "shouldLoadUrlExplicit, TOO EARLY!");
			return false;
		}
		return loadUrlExplicit;
	}

	/**
	 * Loads at most once. loadStarted stays true until a "refresh" request clears it. With a null
	 * URL nothing happens and loadStarted stays false, so a later call can still load.
	 */
	public void loadUrl() {
		if (webContent != null && !loadStarted) {
			log("loadUrl: " + url);
			if (url != null) {
				loadStarted = true;
				loadStartTime = System.currentTimeMillis();
				webContent.loadUrl(url);
			}
		}
	}

	protected void ready() {
		long timeLoading = System.currentTimeMillis() - loadStartTime;
		// Logged at error level when loading took over 1000 ms. If no load was started,
		// loadStartTime is 0, and the timing is omitted and never counted as slow.
		log("ready" + (loadStartTime != 0 ? ", after: " + timeLoading + " ms" : ""), loadStartTime != 0 && timeLoading > 1000L);

		hideLoadingShowWebview();
	}

	@Override
	public void onPageFinished() {
		long timeLoading = System.currentTimeMillis() - loadStartTime;
		log("onPageFinished" + (loadStartTime != 0 ? ", after: " + timeLoading + " ms" : ""), loadStartTime != 0 && timeLoading > 1000L);

		hideLoadingShowWebview();
	}

	/**
	 * Runs only once because of webViewShown. The flag is set even when there is no view yet, so a
	 * view created later by initWebContent shows immediately. The fade goes from alpha 0 to 1 over
	 * 500 ms.
	 */
	protected void hideLoadingShowWebview() {
		if (webViewShown) {
			return;
		}
		webViewShown = true;

		if (getView() != null) {
			log("hideLoadingShowWebview");
			if (pbContentLoading != null) {
				pbContentLoading.setVisibility(View.GONE);
			}
			if (webContent != null) {
				webContent.setVisibility(View.VISIBLE);

				ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						webContent.setAlpha((float) animation.getAnimatedValue());
					}
				});
				anim.setDuration(500L);
				anim.start();
			}
		}
	}

	public void sendStatsIfAllowed(String origin) {
		Log.v("HStatAtInternet", "sendStatsIfAllowed. SEND."
				+ " origin: " + origin
				+ ", level: " + level
				+ ", iNum: " + iNum
				+ ", id: " + id
				+ ", title: " + title
				+ ", url: " + url
				+ ", publicationModel: " + publicationModel
		);

		// placeholder titles block sending, except when called from onShow
		if ("onShow".equals(origin)) {
		} else
			if (title != null && title.equals(App.getAppContext().getString(R.string.menu_user_bookmarks))) {
				return;
			} else
			if (title != null && title.equals(App.getAppContext().getString(R.string.no_access))) {
				return;
			} else
			if (title != null && title.equals(App.getAppContext().getString(R.string.startaccess))) {
				return;
			}

		HStatAtInternet.sendView(getActivity(), level, iNum, id, title, url, publicationModel);
	}

	@Override
	public void onPause() {
		log("onPause");
		super.onPause();

		// Loading is stopped but loadStarted is not reset, so the next onResume does not load the
		// URL again.
		if (webContent != null) {
			webContent.stopLoading();
			webContent.onPause();
			webContentIsPaused = true;
		}
	}

	/**
	 * The webContentIsPaused guard keeps onPause and onResume from being called twice on the web
	 * view.
	 */
	public void pauseWebContent() {
		if (webContent != null && !webContentIsPaused) {
			log("pauseWebContent");
			webContent.onPause();
			webContentIsPaused = true;
		}
	}

	public void resumeWebContent() {
		if (webContent != null && webContentIsPaused) {
			log("resumeWebContent");
			webContent.onResume();
			webContentIsPaused = false;
		}
	}

	@Override
	public void onHide() {
		log("onHide");
		super.onHide();
		statsWasSent = false;
	}

	@Override
	public void onStop() {
		log("onStop");
		// unregisterReceiver throws when the receiver is not registered, for example when
		// getActivity() was null in onStart, so the exception is only logged.
		try {
			if (getActivity() != null) {
				getActivity().unregisterReceiver(actionReceiver);
			}
		} catch (Exception e) {
			Log.e(TAG, "onStop, unregisterReceiver exception: " + e.getMessage());
		}
		super.onStop();
	}


	@Override
	public void onWebNinaRequest(NinaRequest request) {
		log("onWebNinaRequest: " + request);

		switch (request.getAction()) {
			case "ready":
				ready();
				break;
			// A refresh within 1000 ms of the last accepted one is ignored. With lastRefreshWas
			// 10000, a request at 10600 is dropped and one at 11001 is accepted. Clearing
			// loadStarted forces loadUrl to load the page again.
			case "refresh":
				long currentTime = System.currentTimeMillis();
				if (lastRefreshWas + 1000L > currentTime) {
					Log.w(TAG, "onWebNinaRequest, refresh TOO FAST, cancel");
					break;
				}
				loadStarted = false;
				loadUrl();
				lastRefreshWas = currentTime;
				break;
			default:
				// Any action not handled here goes to request.sendBroadcast().
				request.sendBroadcast();
		}
	}

	/**
	 * Empty here; actionReceiver calls it for each request broadcast while the fragment is
	 * started.
	 */
	protected void executeNinaRequest(NinaRequest request) {
	}

	/**
	 * The map is created on the first put. contentDataClear sets it to null, so contentDataSend
	 * does nothing until the next put.
	 */
	protected void contentDataPut(String key, Object value) {
		if (contentData == null) {
			contentData = new HashMap<>();
		}
		contentData.put(key, value);
	}

	protected void contentDataClear() {
		contentData = null;
	}

	/**
	 * Turns the map into JSON with HJSON and passes it to the page's nina.update function. Nothing
	 * is sent when the map or the web view is missing.
	 */
	protected void contentDataSend() {
		if (contentData == null || webContent == null) {
			log("contentDataSend, webContent or contentData is null, CANCEL");
			return;
		}
		try {
			webContent.js("nina.update(" + HJSON.toJSON(contentData).toString() + ");");
		} catch (JSONException e) {
			Log.e(TAG, "contentDataSend, " + this.getClass().getSimpleName() + ", exception: " + e.getMessage());
		}
	}

	public void setPublicationModel(PublicationModel publicationModel) {
		this.publicationModel = publicationModel;
	}


	/**
	 * These overloads always attach the current URL to the log line.
	 */
	protected void log(String origin) {
		log(origin, false);
	}

	protected void log(String origin, boolean isException) {
		log(origin, url, isException);
	}
}
