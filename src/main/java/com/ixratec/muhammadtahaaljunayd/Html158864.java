/*
 * Hosts a WebView that shows HTML pages bundled under the app's assets, or a start URL read from a
 * string resource, with a refresh menu item, back-key history and an ad area. onCreate configures
 * the WebView and picks the first page. InternalWebViewClient sends every navigation through
 * handleUrl, which passes phone, SMS, mail, map, store and video links to other apps and lets
 * ordinary pages load in place. ChromeClient answers geolocation prompts through the runtime
 * permission flow, which onRequestPermissionsResult finishes. The fields currentUrl, lastUrl,
 * pageLoading and resumed link the page callbacks to the menu, the retry dialog and the activity
 * lifecycle.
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
import java.lang.reflect.Method;

/**
 * An activity which wraps a WebView
 */
public class Html158864 extends AndromoActivity
{
    ///////////////////////////////////////////////////////////
    // fields
    ///////////////////////////////////////////////////////////
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                                               Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker instance serves every instance of this activity; it is only used by
     * isParentReachable.
     */
    private static MaterialThemeChecker parentChecker = new MaterialThemeChecker();
    WebView webView;
    private boolean resumed;
    /**
     * -1 means the color is not resolved yet; onCreate fills it from the theme only while it still
     * holds -1.
     */
    int windowColor = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it for null first.
     */
    MenuItem refreshItem;
    /**
     * URL of the last page whose load started, excluding about:blank; refresh and the retry dialog
     * reload it after an error has replaced the page.
     */
    private String currentUrl;

    private int pendingCode = -1;

    /**
     * When true, handleUrl opens any URL the WebView should not load itself in an external
     * browser, and sms/smsto links fall into that branch instead of getting their own handling.
     */
    private boolean externalUrlMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can
     * still show the progress view.
     */
    private boolean pageLoading = false;

    /**
     * While false, the WebView's geolocation setting is never switched on and every page's
     * location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback and origin while a permission request or rationale
     * dialog is open; onRequestPermissionsResult answers the callback and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    ///////////////////////////////////////////////////////////
    // helper methods
    ///////////////////////////////////////////////////////////
    private void callWebViewMethod(String methodName)
    {
        // webView becomes null after onRenderProcessGone destroys it, so lifecycle calls through
        // this helper turn into no-ops.
        if (webView != null)
        {
            try
            {
                // Looks up a public no-argument WebView method by name and calls it. Any lookup or
                // invocation failure is swallowed, so the lifecycle callbacks that use this helper
                // never throw from here.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ex)
            {
            }
            catch (IllegalAccessException ex)
            {
            }
            catch (InvocationTargetException ex)
            {
            }
        }
    }

    private static boolean hasParentSegment(String url)
    {
        // Uri.getPathSegments returns decoded segments, so an encoded dot or slash is checked in
        // its plain form. Each segment is also split on forward and back slashes: for
        // "/Html158864/a\..\b.html" one segment is "a\..\b.html", which splits into "a", "..",
        // "b.html" and so returns true.
        for (String segment : Uri.parse(url).getPathSegments())
        {
            for (String part : segment.split("[/\\\\]"))
            {
                if ("..".equals(part.trim()))
                {
                    // Any ".." part at all blocks the URL, even when it would resolve back inside
                    // the asset folder.
                    return true;
                }
            }
        }
        return false;
    }

    protected final void showLoadingIndicator()
    {
        if (refreshItem != null)
        {
            // Replaces the refresh icon with a progress layout; onPageFinished restores the icon
            // by clearing the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
    }

    ///////////////////////////////////////////////////////////
    // overridden methods
    ///////////////////////////////////////////////////////////
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html158864_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The up/parent navigation is only offered when the theme check for "material" passes.
        return parentChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }

    /**
     * Builds the page in a fixed order: clients and settings first, then the start page, then the
     * ad. The start page is chosen in three steps: a navigation page extra from the launching
     * intent wins even when the activity is being recreated; otherwise a saved WebView state is
     * restored; otherwise the URL from the content string resource loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (windowColor == -1)
        {
            windowColor = ThemeUtils.resolveWindowColor(this);
        }
        setToolbarTitle(R.string.Html158864_activity_title);
        String navigationPage = "";

        // CookieSyncManager.getInstance throws until createInstance has run, so this has to happen
        // here, before onResume and onPause call getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new InternalWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Stores WebView databases under this app's own databases folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView. Each one is offered to another app as a view
        // intent with the reported MIME type, and if no app takes that intent the URL is opened in
        // a browser instead.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                    return;
                }
                catch (ActivityNotFoundException ex)
                {
                    IntentLauncher.openInBrowser(webView.getContext(), url);
                    return;
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is missing, which is why the check below
            // tests for null as well as for the empty string.
            navigationPage = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !(navigationPage.equals(""))
            && !hasParentSegment("file:///android_asset/Html158864" + navigationPage))
        {
            String url = "file:///android_asset/Html158864" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // Restores the back/forward list that onSaveInstanceState stored in the bundle.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html158864_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Checks pageLoading because a page load can start before the menu exists; otherwise that
        // load would show no progress indicator.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
        {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        callWebViewMethod("destroy");
        super.onDestroy();
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key steps through the WebView's history first; the activity only handles the
        // key when there is no earlier page or the WebView is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.refresh:
        {
            if (webView != null)
            {
                // currentUrl is used instead of reload because, after a connection error, the
                // WebView is showing about:blank and reload would only reload the blank page.
                if (currentUrl != null)
                {
                    webView.loadUrl(currentUrl);
                }
                else
                {
                    webView.reload();
                }
            }

            return true;
        }
        default:
        {
            return super.onOptionsItemSelected(item);
        }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        callWebViewMethod("onPause");

        // Cookie syncing runs only while the activity is in the foreground: it stops here and
        // onResume starts it again.
        CookieSyncManager.getInstance().stopSync();

        // Cleared after the WebView is paused so that showConnectionError stops opening dialogs
        // while the activity is in the background.
        resumed = false;

        return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 is the only code passed to requestPermissions in this file. Any other
        // result, or a result that arrives with no pending callback, goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
        {
            boolean allGranted = true;
            // An empty result array, as delivered for an interrupted request, counts as a denial.
            // Otherwise a single non-granted entry is enough to deny.
            if (grantResults.length > 0)
            {
                for (int r : grantResults)
                {
                    if (r != PackageManager.PERMISSION_GRANTED)
                    {
                        allGranted = false;
                        break;
                    }
                }
            }
            else
            {
                allGranted = false;
            }

            // The last argument is false, so the WebView does not remember this answer and asks
            // again on the next prompt.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);

            // Cleared so that a later result with code 1 cannot answer a callback a second time.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;

        return;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Saves the WebView's history into the same bundle that onCreate later passes to
            // restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        return;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        return;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    ///////////////////////////////////////////////////////////
    // inner classes
    ///////////////////////////////////////////////////////////
    final class ChromeClient extends WebChromeClient
    {

        ChromeClient()
        {
        }

        /**
         * ChromeClient handles database quota requests and geolocation prompts for pages in the
         * WebView. Here each quota request is answered with twice the estimated size, so a page
         * estimating 5 MB is given 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater)
        {
            updater.updateQuota(estimatedSize * 2);
        }

        /**
         * Decides a page's location request in one of three ways. If geolocation is off, the
         * request is denied. If both location permissions are already held, it is allowed.
         * Otherwise the callback is parked in the pending fields and the user is asked, either
         * directly or after a rationale dialog; the answer comes back through
         * onRequestPermissionsResult.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html158864.this,
                                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html158864.this,
                                                   Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The rationale dialog is shown only when the system says an explanation is
                    // due for either permission; in the usual first-time case the permission
                    // request is made directly.
                    if (!ActivityCompat
                            .shouldShowRequestPermissionRationale(Html158864.this,
                                                                  Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat
                            .shouldShowRequestPermissionRationale(Html158864.this,
                                                                  Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        ActivityCompat.requestPermissions(Html158864.this, locationPermissions, 1);
                    }
                    else
                    {
                        String locationPermissionObtain = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Html158864.this, locationPermissions, 1);
                                    break;
                                }
                                // Cancel denies the page at once without asking for the
                                // permission. The pending fields keep their values until the next
                                // prompt replaces them.
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                }
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap counts as a denial,
                        // the same as the Cancel button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html158864.this);
                        alertDialogBuilder.setMessage(locationPermissionObtain).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener);
                        alertDialogBuilder.create().show();
                    }
                }
                else
                {
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
    };

    /**
     * InternalWebViewClient routes navigations, tracks load progress for the menu and turns load
     * failures into a retry dialog. The class and the activity share currentUrl and pageLoading.
     */
    final class InternalWebViewClient extends WebViewClient
    {
        /**
         * Last URL that handleUrl or a launch helper dealt with, whether it loaded in place or
         * went to another app; an about:blank navigation replays it.
         */
        String lastUrl = "";

        private void showConnectionError(final WebView view, String failingUrl)
        {
            // The failing URL must match the page whose load started last. Errors for other URLs,
            // such as failed subresources reported by the request-based onReceivedError, are
            // ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                // Replaces the WebView's error page with a blank page. currentUrl keeps the failed
                // URL because onPageStarted skips about:blank.
                view.loadUrl("about:blank");

                // The dialog is skipped when the activity is paused or finishing, so it only
                // appears while the activity is in the foreground and still open.
                if (resumed)
                {
                    if (!isFinishing())
                    {
                        String connection_error_message = "Please check your connection and try again.";
                        String connection_error = "No Internet connection";
                        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (currentUrl != null)
                                {
                                    // Retry reloads the stored page URL instead of the blank page
                                    // that is now on screen.
                                    view.loadUrl(currentUrl);
                                }
                            }
                        };
                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                            Html158864.this);
                        builder.setTitle(connection_error);
                        builder.setMessage(connection_error_message);
                        builder.setPositiveButton("Retry", retryListener);
                        builder.setNegativeButton("Cancel", cancelListener);

                        builder.create().show();
                    }
                }
            }
        }

        /**
         * Records lastUrl before trying, so the link can be replayed even if the launch fails. Any
         * exception from building or starting the intent becomes a toast and a false result.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentLauncher.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                               Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI, because it was handed to another
         * app or refused, and false to let the WebView load it. The checks run in this order: app
         * URIs, tel, sms/smsto (only when externalUrlMode is off), mailto, geo, market,
         * vnd.youtube, then the external-mode branch, then standard handling. For example,
         * "tel:555" opens the dialer and returns true.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();

            String url = uri.toString();

            if (UriUtils.isAppUri(uri))
            {
                if (!IntentLauncher.openAppUri(Html158864.this, uri))
                {
                    Toast
                        .makeText(getApplicationContext(),
                                                     getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                                                     Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                // Returns true even when opening failed, so the WebView never tries to load an app
                // URI itself.
                return true;
            }

            if ("tel".equals(scheme))
            {
                // Show the telephone call option to the user
                startActionWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri),
                                                                                             IntentFactory.AS_WRITTEN),
                                        R.string.dialer_not_available);

                // The dialer intent only shows the number to the user; no call is placed.
                return true;
            }
            else if ((!externalUrlMode)
                     && ("sms".equals(scheme) || "smsto"
                         .equals(scheme)))
            {
                // SMS or SMSTO
                launchIntentForScheme(IntentFactory.buildUri(uri, IntentFactory.AS_WRITTEN),
                                      scheme);
                // Returns true whatever launchIntentForScheme reports, so a failed SMS launch
                // still keeps the WebView from loading the link.
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // Show the email option to the user
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,
                                                                                             IntentFactory.ADDRESS),
                                        R.string.no_email_clients_configured);

                return true;
            }
            else if ("geo".equals(scheme))
            {
                // Show the map application option to the user
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,
                                                                                             IntentFactory.ADDRESS),
                                        R.string.no_app_found_to_open_map_location);

                return true;
            }
            else if ("market".equals(scheme))
            {
                // Show the app store option to the user
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,
                                                                                             IntentFactory.AS_WRITTEN),
                                        R.string.no_app_found_to_open_market_link);

                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                // Show the youtube option to the user
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,
                                                                                             IntentFactory.VIDEO_ID),
                                        R.string.no_app_found_to_open_url);

                return true;
            }
            // external browsing
            else if (externalUrlMode)
            {
                // These track how far the browser hand-off got, so the failure toasts below can
                // show the most specific URL available.
                Uri launchUri = null;
                String launchUrl = null;
                boolean converted = false;

                try
                {
                    // let the WebView load it itself
                    if (UriUtils.isWebViewUri(uri))
                    {
                        lastUrl = url;
                        // URIs the WebView can load stay in the app even in external mode.
                        return false;
                    }

                    launchUri = IntentFactory.toBrowserUri(uri);
                    launchUrl = launchUri.toString();
                    converted = true;
                }
                catch (Exception ex)
                {

                }

                if (converted)
                {
                    try
                    {
                        try
                        {
                            // A missing browser only raises a toast. The navigation still counts
                            // as handled and lastUrl takes the converted URL.
                            IntentLauncher.openInBrowser(view.getContext(), launchUrl);
                        }
                        catch (android.content.ActivityNotFoundException e)
                        {
                            Toast.makeText(getApplicationContext(),
                                                         R.string.no_app_found_to_open_url,
                                                         Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = launchUrl;

                        return true;
                    }
                    catch (Exception ex)
                    {

                    }
                }

                // opening the URL failed
                if (UriUtils.isWebViewUri(uri))
                {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url,
                                             UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
                                   Toast.LENGTH_SHORT).show();
                }
                else if (launchUri != null)
                {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(launchUri)),
                                   Toast.LENGTH_SHORT).show();
                    lastUrl = launchUrl;
                    return true;
                }
                else
                {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                                   Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;

                return true;
            }
            else
            {
                // Handle standard URL schemes
                if ("file:///android_asset/webkit/".equals(url))
                {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(url))
                {
                    // reload the last URL, or hand it to its app when it
                    // used a custom scheme
                    Uri lastUri = Uri.parse(lastUrl);

                    if (lastUri != null)
                    {
                        scheme = lastUri.getScheme();

                        boolean customScheme = false;

                        if ("andromo".equals(scheme) || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme) || "smsto".equals(scheme))
                        {
                            customScheme = true;
                        }

                        if (customScheme)
                        {
                            handleUrl(view, lastUri);
                        }
                        else
                        {
                            view.loadUrl(lastUrl);
                        }
                    }

                    // The blank page itself is never loaded by this path.
                    return true;
                }
                else
                {
                    // Ordinary URLs, http(s) and file alike, load in place and become the replay
                    // target for about:blank.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * An errorMessageId of 0 suppresses the toast when no activity accepts the intent.
         */
        private boolean startActionWithFallback(String action, Uri uri, int errorMessageId)
        {
            // Set before the attempt, the same as in launchIntentForScheme, so an about:blank
            // replay reaches this link even after the launch failed.
            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                // Any exception, not only a missing activity, leads here and returns false.
                if (errorMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageId,
                                   Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
            return;
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Clearing the action view brings back the plain refresh icon that
            // showLoadingIndicator replaced.
            pageLoading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Sync cookies
            CookieSyncManager.getInstance().sync();

            // After an error has swapped in about:blank, clearing the history stops the back key
            // from stepping back to pages loaded before the blank one.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }

            return;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so currentUrl keeps pointing at the real page that refresh
            // and Retry should reload.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }

            pageLoading = true;
            showLoadingIndicator();

            return;
        }

        /**
         * Older callback that only reports failures of the main page. It shares the connection
         * dialog with the request-based overload below.
         */
        @SuppressWarnings({"deprecation"})
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            showConnectionError(view, failingUrl);
        }

        /**
         * This overload is also called for subresources; showConnectionError filters out those
         * whose URL differs from currentUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the system the crash was handled, so the app process keeps running.
         * The destroyed WebView is set to null, and every later use checks for that.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based entry point. It shares handleUrl with the string overload, so both routes
         * follow the same rules.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is swallowed: returning true means the WebView loads nothing.
            if ((url == null) || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

    }

}
