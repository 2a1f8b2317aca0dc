/*
 * Shows HTML pages in a WebView, either bundled assets or a configured address, and routes links
 * with app-related schemes (tel, sms, mailto, geo, market, vnd.youtube and app URIs) to other apps
 * through intents. When externalHandling is on, links that are not WebView URIs go to a browser
 * instead. onCreate configures the WebView and installs a chrome client for geolocation prompts
 * and storage quota, plus a view client that decides each navigation, tracks the current URL and
 * loading state, and shows a retry dialog on errors. A geolocation prompt parks its callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it under
 * request code 1. Lifecycle methods forward pause, resume and destroy to the WebView and start or
 * stop cookie sync.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html149188 extends AndromoActivity
{
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" theme is
	 * supported.
	 */
	private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();
	/**
	 * -1 marks the color as not yet resolved, so onCreate resolves it only once per instance.
	 */
	int windowColor = -1;
	private int secondaryColor = -1;

	/**
	 * Requested together under request code 1; onRequestPermissionsResult counts the request as
	 * granted only if every entry is granted.
	 */
	private static String[] locationPermissions = {
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"
	};

	/**
	 * True between onResume and onPause; showErrorDialog opens its dialog only while this is true.
	 */
	private boolean resumed;
	WebView webView;
	/**
	 * The last page that started loading, other than about:blank; refresh, Retry and the
	 * failing-URL match in showErrorDialog all rely on it.
	 */
	private String currentUrl;
	/**
	 * Starts false; when true, handleUrl lets sms links fall through and sends links that are not
	 * WebView URIs to a browser.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restart
	 * the spinner if the menu is built mid-load.
	 */
	private boolean loading = false;
	/**
	 * Null until onCreateOptionsMenu runs, so every spinner update checks it first.
	 */
	MenuItem refreshItem;
	/**
	 * Starts false; while false, onCreate leaves WebView geolocation off and every page prompt is
	 * denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's prompt across the asynchronous rationale dialog and permission request;
	 * only onRequestPermissionsResult clears it, and a later prompt arriving first replaces it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; does nothing when
	 * webView is null, as after onRenderProcessGone, and swallows lookup and invocation errors so
	 * lifecycle forwarding never throws.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// ignore
			}
		}
	}

	final class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate, e.g. an estimated 5,000,000 bytes yields a quota
			// of 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Check if we already have location permissions
				boolean hasFinePermission = ContextCompat.checkSelfPermission(Html149188.this,
						android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				boolean hasCoarsePermission = ContextCompat.checkSelfPermission(Html149188.this,
						android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

				// Both permissions must already be held to answer at once; holding only the coarse
				// one still leads to a request.
				if (hasFinePermission && hasCoarsePermission) {
					// Already granted, allow immediately
					callback.invoke(origin, true, false);
					return;
				}

				// Need to request permissions from the user
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// Check if we should show a rationale first
				boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html149188.this,
						android.Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html149188.this,
								android.Manifest.permission.ACCESS_COARSE_LOCATION);

				// A rationale is shown if either permission calls for one.
				if (shouldShowRationale) {
					// Show rationale dialog first
					String rationaleMessage = getString(com.ixratec.muhammadtahaaljunayd.R.string.location_permission_request);
					// OK goes on to the system request, whose answer arrives in
					// onRequestPermissionsResult; Cancel denies the parked prompt directly.
					android.content.DialogInterface.OnClickListener rationaleListener = new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							switch (which) {
								case android.content.DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html149188.this, locationPermissions, 1);
									break;
								case android.content.DialogInterface.BUTTON_NEGATIVE:
									// User denied in rationale, deny geolocation request
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					// Dismissing the dialog by back or an outside tap also denies, so the page
					// gets an answer.
					android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(android.content.DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					new android.support.v7.app.AlertDialog.Builder(Html149188.this)
							.setMessage(rationaleMessage)
							.setPositiveButton(android.R.string.ok, rationaleListener)
							.setNegativeButton(android.R.string.cancel, rationaleListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
				} else {
					// Request permission directly
					ActivityCompat.requestPermissions(Html149188.this, locationPermissions, 1);
				}
			} else {
				// Denies without asking the WebView to retain the decision.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client handled, dispatched or let load; an about:blank navigation is
		 * redirected back to it.
		 */
		String lastLoadedUrl = "";

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24+ overload passes the request's URI straight to handleUrl; older devices
			// use the string overload below.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			boolean handled = false;
			// A null or empty URL is recorded and reported handled, so the WebView loads nothing.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				handled = handleUrl(view, uri);
			} else {
				lastLoadedUrl = url;
				handled = true;
			}

			return handled;
		}

		/**
		 * Returns true when the app dealt with the URL itself (an intent, a browser or a redirect)
		 * and false to let the WebView load it. Checks run in order: app URIs, tel, sms and smsto
		 * (only without external handling), mailto, geo, market, vnd.youtube, then the external or
		 * internal split.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			String url = uri.toString();
			String scheme = uri.getScheme();

			// Links that are handed to another app
			if (UriUtils.isAppUri(uri)) {
				// The URL is recorded whether or not another app could open it; failure only adds
				// a toast.
				if (!IntentLauncher.openAppUri(Html149188.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			}

			// Handle tel: scheme
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing a
				// call; true is returned even if no dialer exists, since launchActivity shows its
				// own toast.
				launchActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), IntentFactory.AS_WRITTEN), R.string.dialer_not_available);
				return true;
			}

			// Handle sms: or smsto: schemes when not in external mode
			if (!externalHandling) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchIntent(IntentFactory.buildUri(uri, IntentFactory.AS_WRITTEN), scheme);
					return true;
				}
			}

			// Handle mailto: scheme
			if ("mailto".equals(scheme)) {
				// mailto and geo both rebuild the URI in ADDRESS form before launching.
				launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, IntentFactory.ADDRESS), R.string.no_email_clients_configured);
				return true;
			}

			// Handle geo: scheme
			if ("geo".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, IntentFactory.ADDRESS), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Handle market: scheme
			if ("market".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, IntentFactory.AS_WRITTEN), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// Handle vnd.youtube: scheme
			if ("vnd.youtube".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, IntentFactory.VIDEO_ID), R.string.no_app_found_to_open_url);
				return true;
			}

			// Open in external browser
			if (externalHandling) {
				String externalUrl = null;
				Uri browserUri = null;
				try {
					if (UriUtils.isWebViewUri(uri)) {
						lastLoadedUrl = url;
						return false;
					}

					// Open in external browser
					browserUri = IntentFactory.toBrowserUri(uri);
					externalUrl = browserUri.toString();
					try {
						IntentLauncher.openInBrowser(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = externalUrl;
					return true;
				} catch (Exception e) {
					// ignore
				}

				// The toast depends on how far the try block got. A non-null browserUri means the
				// external URI was built before the failure.
				if (UriUtils.isWebViewUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (browserUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = externalUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				// After a failure the original URL is recorded and true is still returned, so the
				// WebView does not load it.
				lastLoadedUrl = url;
				return true;
			} else {
				// Without external handling, this asset URL and ordinary links load in the
				// WebView, while about:blank is redirected.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// If the last URL was dispatched to another app, e.g. a mailto link, it is
					// dispatched again through handleUrl; otherwise the WebView reloads it.
					boolean useLastUrl = false;
					Uri lastUri = Uri.parse(lastLoadedUrl);
					if (lastUri != null) {
						scheme = lastUri.getScheme();
						useLastUrl |= "andromo".equals(scheme);
						useLastUrl |= "tel".equals(scheme);
						useLastUrl |= "mailto".equals(scheme);
						useLastUrl |= "geo".equals(scheme);
						useLastUrl |= "market".equals(scheme);
						useLastUrl |= "vnd.youtube".equals(scheme);
						useLastUrl |= "sms".equals(scheme);
						useLastUrl |= "smsto".equals(scheme);
					}

					if (useLastUrl) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastLoadedUrl);
					}

					return true;
				}

				// return false to try opening in web view
				lastLoadedUrl = url;
				return false;
			}
		}

		/**
		 * Records the URI before trying, so the about:blank redirect can find it even when the
		 * launch fails. Any exception leads to the toast, skipped when errorMessage is 0; the
		 * false result is ignored by callers.
		 */
		private boolean launchActivity(String action, Uri uri, int errorMessage) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// ignore or show error message
			}

			if (errorMessage != 0) {
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Same pattern as launchActivity, but the intent comes from
		 * IntentLauncher.createSchemeIntent and a failure always toasts.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createSchemeIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// ignore
			}

			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Passes every request through to the default behavior.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				// Avoid overwriting currentUrl by about:blank, otherwise activities will reload that instead of real URL
				currentUrl = url;
			}
			// Marks the page as loading and swaps the refresh item for a progress view;
			// onPageFinished reverses both.
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				// Clearing the action view restores the plain refresh icon.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Flushes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();

			// After the blank page used on errors finishes, history is cleared, so the back key in
			// onKeyDown has nothing to return to and falls through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The pre-API 23 error callback; both overloads end in showErrorDialog.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();

			String failingUrl = request.getUrl().toString();
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys and drops the crashed WebView; callWebViewMethod, onKeyDown, refresh and
			// onSaveInstanceState all check webView for null afterwards.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			// Return true so application does not crash
			return true;
		}

		private void showErrorDialog(final WebView view, String failingUrl) {
			// Only a failure of the main page, whose URL equals currentUrl, is handled; e.g. a
			// failing image URL differs and is ignored. Because onPageStarted never stores
			// about:blank, Retry still reloads the real page.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// The dialog is skipped while the activity is paused or finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html149188.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertBuilder.create().show();
				}
			}
		}
	}

	/**
	 * Replaces the refresh icon with the progress layout; before the menu exists this does
	 * nothing, and onCreateOptionsMenu catches up using loading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html149188_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable only when the material theme is supported.
		return themeChecker.isThemeSupported(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (windowColor == -1) {
			windowColor = ThemeUtils.resolveWindowColor(this);
		}

		setToolbarTitle(R.string.Html149188_activity_title);

		// Creates the CookieSyncManager that onResume, onPause and onPageFinished later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);			// Support for window.open
		webView.getSettings().setLightTouchEnabled(true);			// Support for touch events
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// Lollipop and later also get mixed-content compatibility and third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view its URL and MIME type; if none exists,
		// the URL goes to a browser.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals("")) {
			webView.loadUrl("file:///android_asset/Html149188" + page);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html149188_webview_content));
		}

		// Loads an ad into the content ad layout; onDelayedAdLoad repeats this.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so page callbacks can swap its action view during loads.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// Destroys the WebView before the activity itself; a no-op if the render process crash
		// already dropped it.
		callWebViewMethod("destroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key walks the WebView's history first and reaches the activity only when none
		// is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.refresh) {
			// currentUrl is reloaded rather than calling reload(), since after an error the
			// WebView shows about:blank and reload() would repeat the blank page.
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView and cookie sync; clearing resumed suppresses error dialogs until
		// onResume.
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a parked prompt is handled here; every other result goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// Geolocation permission result
			boolean granted = true;

			// Check if all permissions were granted
			if (grantResults.length > 0) {
				// Any single denial denies the whole prompt, e.g. fine granted but coarse denied
				// gives false; an empty array, as from a cancelled request, also counts as denial.
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}

			// Invoke the callback to allow or deny geolocation
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Clearing the parked prompt stops it from being answered twice and lets a later
			// prompt start fresh.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes the WebView and restarts cookie sync; resumed lets error dialogs show again.
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			// Saves the WebView's back and forward list into the bundle; onCreate restores it only
			// when no navigation page extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The webview_main layout must contain the webView1 and contentAdLayout views that
		// onCreate and onDelayedAdLoad look up.
		setContentView(R.layout.webview_main);
	}
}
