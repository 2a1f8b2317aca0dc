/*
 * Shows bundled HTML pages in a WebView inside an activity with a toolbar, a refresh menu item and
 * a banner ad. onCreate configures the view and attaches two clients. The chrome client handles
 * storage quota and location prompts, and the view client handles link routing, the loading
 * spinner and the connection error dialog. It then loads one of three things: an asset page named
 * by the launch intent, a saved view state, or a default resource URL. The inner clients share
 * activity fields: currentUrl is set on page start and used by refresh and the retry dialog,
 * pageLoading and refreshMenuItem drive the spinner, resumed gates dialogs, and
 * geoCallback/geoOrigin hold a pending location prompt until onRequestPermissionsResult answers
 * it. Lifecycle callbacks forward pause, resume and destroy to the view and start or stop cookie
 * syncing.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.Manifest;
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

/**
 * Holds the WebView and the state its two inner clients read and write, and answers the parent's
 * hooks for title, analytics, theme, toolbar and layout.
 */
public class Html157951 extends AndromoActivity {
	/**
	 * Answers page requests for storage quota and location access; the location path may defer its
	 * answer until the runtime permission result arrives.
	 */
	final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Request twice the estimated database size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		/**
		 * Answers at once when geolocation is off or both location permissions are held; otherwise
		 * it stores the callback and answers later, either from the dialog's Cancel and cancel
		 * paths or from onRequestPermissionsResult.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Handle geolocation if enabled
			if (geolocationEnabled) {
				// Location permissions may have to be requested at runtime.
				if ((ContextCompat.checkSelfPermission(Html157951.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(Html157951.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					// We don't have required permission(s).
					geoCallback = callback;
					// These are single shared fields, so a second prompt arriving before the first
					// is answered replaces the stored pair.
					geoOrigin = origin;
					
					// Check to see if we need to display a permission explanation before trying to request permissions.
					// This will return true if the user has denied the permission before.
					if ((ActivityCompat.shouldShowRequestPermissionRationale(Html157951.this, Manifest.permission.ACCESS_FINE_LOCATION)) || ActivityCompat.shouldShowRequestPermissionRationale(Html157951.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Display an explanation to the user once for this permission request, then request permissions.
						final String locationPermissionRequest = getString(R.string.location_permission_request);
						// One listener serves both buttons: OK starts the system request with code
						// 1, which onRequestPermissionsResult matches, and Cancel denies without
						// retaining the decision (third argument false).
						final DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html157951.this, locationPermissions, 1);
										
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog by Back or an outside touch is treated the same as
						// pressing Cancel.
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html157951.this)
							.setMessage(locationPermissionRequest)
							.setPositiveButton(android.R.string.ok, permissionListener)
							.setNegativeButton(android.R.string.cancel, permissionListener)
							.setOnCancelListener(cancelListener)
							.create().show();
					}
					else {
						// Geolocation permission not granted and no explanation needs to be displayed. Request permissions.
						ActivityCompat.requestPermissions(Html157951.this, locationPermissions, 1);
					}
				}
				else {
					// We have required permission(s). Invoke callback to allow geolocation.
					callback.invoke(origin, true, false);
				}
			}
			else {
				// Geolocation is disabled, deny it
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Routes link clicks by scheme, records the last URL it handled in lastLoadedUrl, drives the
	 * refresh spinner and offers a retry dialog when the current page fails.
	 */
	final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Last URL taken by link routing or sent to an external intent; the about:blank branch of
		 * handleUrlOverride replays it. Starts empty.
		 */
		String lastLoadedUrl = "";
		
		/**
		 * Acts only when the failure is for the page being shown; errors for other URLs, such as
		 * sub-resources, are ignored.
		 */
		private void showConnectionError(final WebView view, final String failedUrl) {
			if ((currentUrl != null) && currentUrl.equals(failedUrl)) {
				// Blanks the view to hide the error page; onPageStarted leaves currentUrl
				// unchanged for about:blank, so Retry still reloads the failed page.
				view.loadUrl("about:blank");
				
				// The dialog is shown only while the activity is resumed and not finishing;
				// otherwise the page stays blank with no prompt.
				if (resumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html157951.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});
					alertBuilder.create().show();
				}
			}
		}
		
		/**
		 * Returns true when an activity was started; on any exception it shows a toast and returns
		 * false, with the URI already recorded.
		 */
		private boolean openExternalIntent(final Uri intentUri, final String scheme) {
			lastLoadedUrl = intentUri.toString();
			
			try {
				// Attempt to create and launch the intent
				final Intent intent = IntentLauncher.createSchemeIntent(intentUri, scheme);
				startActivity(intent);
				return true;
			}
			catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Returns true when the link is consumed here (sent to another app, replaced or refused)
		 * and false when the WebView should load it itself. Branch order matters: app URIs and the
		 * fixed schemes are checked before the handleIntentSchemes catch-all, so those keep their
		 * own intents even when it is on.
		 */
		private boolean handleUrlOverride(final WebView view, final Uri url) {
			final String scheme = url.getScheme();
			final String urlString = url.toString();
			
			// Disallow anything other than web URLs and certain supported schemes
			if (UriUtils.isAppUri(url)) {
				if (IntentLauncher.openAppUri(Html157951.this, url)) {
					lastLoadedUrl = url.toString();
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url.toString();
				}
				
				// The link counts as handled whether or not an app opened it; only the toast
				// differs.
				return true;
			}
			else if ("tel".equals(scheme)) {
				// Dial number
				openIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(url), IntentFactory.AS_WRITTEN), R.string.dialer_not_available);
				return true;
			}
			else if (!handleIntentSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Text message URI. Try to handle it properly.
				openExternalIntent(IntentFactory.buildUri(url, IntentFactory.AS_WRITTEN), scheme);
				// When handleIntentSchemes is set, sms and smsto skip this branch and fall to the
				// generic handling below.
				return true;
			}
			else if ("mailto".equals(scheme)) {
				// E-mail URL. Let mail app handle it
				openIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(url, IntentFactory.ADDRESS), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				// Maps URL. Let maps app handle it.
				openIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(url, IntentFactory.ADDRESS), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				// Android market URL. Let market app handle it.
				openIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(url, IntentFactory.AS_WRITTEN), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				// YouTube URL. Let an external app handle it.
				openIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(url, IntentFactory.VIDEO_ID), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleIntentSchemes) {
				// Declared outside the try so the catch can report the normalized form if
				// normalization got that far. Example: if toBrowserUri succeeds but opening throws
				// something other than ActivityNotFoundException, the toast shows the normalized
				// URI.
				String normalizedUrlString = null;
				Uri normalizedUri = null;
				
				// Handle other schemes (if allowed)
				try {
					if (UriUtils.isWebViewUri(url)) {
						// Web URIs are loaded in the web view
						lastLoadedUrl = urlString;
						return false;
					}
					else {
						// Try to normalize the URI to a form that we can understand
						normalizedUri = IntentFactory.toBrowserUri(url);
						normalizedUrlString = normalizedUri.toString();
						
						// Attempt to create and launch the intent
						try {
							// A missing handler only produces a toast; the link still counts as
							// handled and its normalized form is recorded.
							IntentLauncher.openInBrowser(view.getContext(), normalizedUrlString);
						}
						catch (final ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						
						lastLoadedUrl = normalizedUrlString;
						return true;
					}
				}
				catch (final Exception e) {
					// Inform the user
					if (UriUtils.isWebViewUri(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = urlString;
					}
					else if (normalizedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(normalizedUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = normalizedUrlString;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = urlString;
					}
					
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString)) {
				// This exact asset address is loaded by the view itself, and lastLoadedUrl is left
				// untouched.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Handle or reload the last URL instead of the blank page
				final Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean handleLastUrl;
				
				if (lastUri == null) {
					handleLastUrl = false;
				}
				else {
					final String lastScheme = lastUri.getScheme();
					
					handleLastUrl = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
				}
				
				if (handleLastUrl) {
					// Last URL has a handled scheme, so handle it
					handleUrlOverride(view, lastUri);
				}
				else {
					// Otherwise reload it
					view.loadUrl(lastLoadedUrl);
				}
				
				// The blank page itself is never loaded through this branch.
				return true;
			}
			else {
				// Remaining links, such as http and https while handleIntentSchemes is off, load
				// in the view and become the last URL.
				lastLoadedUrl = urlString;
				return false;
			}
		}
		
		/**
		 * Records the URI before trying, so a later about:blank navigation replays it even when no
		 * app could open it. An errorMessage of 0 suppresses the toast.
		 */
		private boolean openIntentOrToast(final String action, final Uri uri, final int errorMessage) {
			lastLoadedUrl = uri.toString();
			
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (final Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}
		
		@Override
		public void onLoadResource(final WebView view, final String url) {
			// Don't do anything
		}
		
		/**
		 * Clears the spinner and saves cookies, because each finished page may have set new ones.
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Cancel progress indicator.
			pageLoading = false;
			
			// A null action view removes the progress layout set by showLoadingIndicator and
			// restores the plain refresh icon.
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
			}
			
			// Cookie support
			CookieSyncManager.getInstance().sync();
			
			// Emptying the history after about:blank makes canGoBack false, so the Back key falls
			// through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// about:blank is excluded so currentUrl keeps the real page that the retry dialog and
			// refresh item reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			// Start progress indicator.
			pageLoading = true;
			// Has no effect before the menu exists; onCreateOptionsMenu checks pageLoading and
			// shows the spinner then.
			showLoadingIndicator();
		}
		
		/**
		 * Both error overloads feed showConnectionError, which filters by URL.
		 */
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			showConnectionError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();
			
			showConnectionError(view, request.getUrl().toString());
		}
		
		/**
		 * Destroys the dead view and returns true to report the crash as handled. Afterwards
		 * webView is null, which invokeWebViewMethod, onKeyDown, refresh and onSaveInstanceState
		 * check for.
		 */
		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			
			return true;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Both overloads end in handleUrlOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed without loading and stored as the last URL.
			if ((url != null) && !url.equals("")) {
				return handleUrlOverride(view, Uri.parse(url));
			}
			else {
				lastLoadedUrl = url;
				return true;
			}
		}
	}
	
	/**
	 * Requested together; onRequestPermissionsResult treats the request as granted only if every
	 * result is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();
	/**
	 * URL from the latest page start other than about:blank; null until the first page starts.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; gates the connection dialog.
	 */
	private boolean resumed;
	WebView webView;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme.
	 */
	int windowColor = -1;
	
	private int lastIndex = -1;
	MenuItem refreshMenuItem;
	/**
	 * When true, URLs not caught by the earlier branches of handleUrlOverride reach the generic
	 * branch: web URIs load in the view and others are normalized and opened externally.
	 */
	private boolean handleIntentSchemes = false;
	private boolean pageLoading = false;
	/**
	 * When false, every location prompt is denied and the view's geolocation setting is never
	 * switched on.
	 */
	private boolean geolocationEnabled = false;
	
	/**
	 * Drives all four zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	// Variables needed for storing data between the webView and geolocation permissions response
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Looks up a public no-argument method by name at run time, so a name the platform lacks is
	 * ignored; exceptions thrown inside the method are swallowed too. Example: "onPause" calls
	 * webView.onPause().
	 */
	private void invokeWebViewMethod(final String methodName) {
		// Invokes webView.methodName() via reflection.
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Could not invoke method. Do not do anything
			}
		}
	}
	
	/**
	 * Replaces the refresh icon with a progress layout; onPageFinished puts the icon back.
	 */
	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.webview_refresh_progress);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html157951_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Up navigation to the parent is offered only when the checker reports the material theme as
	 * supported.
	 */
	@Override
	protected boolean isParentReachable() {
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
	
	/**
	 * The clients and settings are installed before any loadUrl or restoreState, so the first load
	 * already uses them.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Call parent implementation
		super.onCreate(savedInstanceState);
		
		if (windowColor == -1) {
			windowColor = ThemeUtils.resolveWindowColor(this);
		}
		
		setToolbarTitle(R.string.Html157951_activity_title);
		
		// Cookie Support
		CookieSyncManager.createInstance(this);
		
		// Setup web view
		webView = (WebView) findViewById(R.id.webView1);
		
		// Define Chrome client
		webView.setWebChromeClient(new HtmlChromeClient());
		
		// Enable geolocation if allowed
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		// Define web view client
		webView.setWebViewClient(new HtmlWebViewClient());
		
		// Configure settings for web view
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		// Database and DOM storage
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Cookie support
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieManager.setAcceptFileSchemeCookies(true);
		
		// Mixed-content mode and third-party cookie settings exist only from Lollipop, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		
		// Allow plug-ins if they are installed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// With zoomEnabled true, pinch zoom works without on-screen buttons, and pages open zoomed
		// out to fit a wide viewport.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Handle downloads
		webView.setDownloadListener(new DownloadListener() {
			// Hands the download to any app that views this MIME type, and falls back to the
			// browser when none is found.
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
				downloadIntent.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(downloadIntent);
				}
				catch (final ActivityNotFoundException e) {
					// Open in web browser
					IntentLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String navigationPage = "";
		final Intent launchIntent = this.getIntent();
		
		if (launchIntent != null) {
			navigationPage = launchIntent.getStringExtra("com.ixratec.muhammadtahaaljunayd.NAVIGATION_PAGE");
		}
		
		// Load file from assets folder into web view.
		if ((navigationPage == null) || navigationPage.equals("")) {
			// Select appropriate resource file based on whether we restored a previous state.
			if (savedInstanceState != null) {
				// Restore WebView state
				webView.restoreState(savedInstanceState);
			}
			else {
				// On a fresh start with no extra, loads the URL stored in the string resource.
				webView.loadUrl(getString(R.string.Html157951_webview_content));
			}
		}
		else {
			final String assetFile = "file:///android_asset/Html157951" + navigationPage;
			webView.loadUrl(assetFile);
		}
		
		// Load banner ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * refreshMenuItem is only known after inflation, so a load that started earlier gets its
	 * spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// Notify user that page is loading.
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		if (pageLoading) {
			showLoadingIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Loads the banner into the same container again when the parent signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Load banner ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Destroys the view before the parent's teardown; this does nothing once a crashed renderer
	 * has cleared webView.
	 */
	@Override
	public void onDestroy() {
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}
	
	/**
	 * Back steps through the page history first and reaches the activity only when there is none.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Loading currentUrl rather than calling reload() returns to the real page even when
			// an error has left about:blank showing.
			case R.id.refresh:
				if (this.webView != null) {
					if (this.currentUrl != null) {
						this.webView.loadUrl(this.currentUrl);
					}
					else {
						this.webView.reload();
					}
				}
				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Web view cleanup
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Cleared after the view is paused, so a load error arriving from now on shows no dialog.
		resumed = false;
	}
	
	/**
	 * Request code 1 with a pending callback is the location request from HtmlChromeClient;
	 * anything else goes to the parent.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Handle web view geolocation permission request result.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean permissionGranted = false;
			
			// An empty result array, which the platform returns when the request is interrupted,
			// counts as denied. Example: [GRANTED, DENIED] stops at index 1 with false.
			if (grantResults.length > 0) {
				// All requested permissions must be granted
				permissionGranted = true;
				int i = 0;
				
				while ((i < grantResults.length) && permissionGranted) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
					}
					
					++i;
				}
			}
			
			geoCallback.invoke(geoOrigin, permissionGranted, false);
			// Clearing the pending pair sends a later duplicate result to the parent instead of
			// invoking the callback twice.
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			// Code was not for web view. Pass it off to other subclasses for further handling if needed.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Web view cleanup
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// Set after the view resumes, so the retry dialog can be shown again.
		resumed = true;
	}
	
	/**
	 * The saved view state is what onCreate restores when the activity is rebuilt without a
	 * navigation extra.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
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
	
	/**
	 * onCreate looks up webView1 and contentAdLayout in this layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
