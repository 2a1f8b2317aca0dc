/*
 * Shows pages from this activity's asset folder or a start URL from resources in a WebView with
 * JavaScript, DOM storage, database storage and cookies on. onCreate configures the view and picks
 * the first page. ChromeClient answers storage-quota and geolocation prompts. WebClient decides
 * for each navigation whether the WebView loads it or an outside app gets an intent. Page
 * callbacks write currentUrl, isPageLoading and isResumed, which the refresh item, error dialog
 * and refresh action read. A geolocation grant waits out an asynchronous permission request in
 * geoCallback and geoOrigin, which onRequestPermissionsResult consumes and clears.
 */
package com.ixratec.muhammadtahaaljunayd;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

public class Html157950 extends AndromoActivity
{
    /**
     * ChromeClient checks these two permissions one at a time and requests them together with
     * request code 1, the code onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    private static AndromoActivity.MaterialThemeChecker themeChecker = new AndromoActivity.MaterialThemeChecker();

    int savedIndex = -1;
    private int pendingIndex = -1;
    /**
     * Last non-blank URL whose load started. The refresh action reloads it, and handleLoadError
     * compares each failing URL against it, so a failure whose URL differs from it shows no
     * dialog.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is built only while this
     * holds.
     */
    private boolean isResumed;
    /**
     * When true, links that UriUtils does not classify as WebView URIs go to the browser instead
     * of loading here, and sms or smsto links skip their own branch and take that browser path.
     */
    private boolean useExternalHandlers = false;
    /**
     * Kept because onCreateOptionsMenu can run after onPageStarted; the menu then applies the
     * progress view itself.
     */
    private boolean isPageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every prompt in ChromeClient;
     * while false each prompt is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings together in onCreate; the on-screen zoom
     * buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer held while the permission request or rationale dialog is open;
     * set together with geoOrigin and cleared together once a result arrives.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    WebView webView;
    MenuItem refreshItem;

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String methodName)
    {
        if (this.webView != null)
        {
            try
            {
                // getMethod finds only public methods with no parameters, and each failure is
                // swallowed below, so the lifecycle calls that use this cannot throw from here.
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (NoSuchMethodException ignored)
            {
            }
            catch (IllegalAccessException ignored)
            {
            }
            catch (InvocationTargetException ignored)
            {
            }
        }
    }

    // Returns whether the given file URL resolves to a page inside this activity's asset folder.
    private static boolean isAssetPage(String url)
    {
        String path = Uri.parse(url).getPath();
        if (path == null)
        {
            return false;
        }
        try
        {
            // Backslashes become slashes and dot segments are resolved before the prefix test, so
            // "/android_asset/Html157950/../x" normalizes to "/android_asset/x" and is refused. A
            // path the URI constructor rejects also counts as outside.
            String normalized = new URI(null, null, path.replace('\\', '/'), null).normalize().getPath();
            return normalized != null && normalized.startsWith("/android_asset/Html157950");
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished puts the icon back by
     * clearing the action view.
     */
    protected final void updateRefreshItem()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.webview_refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Html157950_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        // Up navigation to the parent is offered only when the material theme is supported.
        return themeChecker.isThemeSupported(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressWarnings("TooBroadScope")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Html157950_activity_title);

        // Must run before onResume and onPause, which fetch the sync manager with
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = ((WebView)this.findViewById(R.id.webView1));
        // The chrome client goes in before the geolocation setting and the web client; neither
        // order matters to the other settings below.
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled)
        {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database storage path inside the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // From API 21 on, secure pages may load insecure content in compatibility mode, and
        // third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener()
        {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // A download is offered to any app that handles its URL and MIME type. If none
                // exists, the URL is passed to IntentLauncher.openInBrowser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    Html157950.this.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentLauncher.openInBrowser(Html157950.this.webView.getContext(), url);
                }
            }
        });

        String urlToLoad = "";
        Intent intent = this.getIntent();
        if (intent != null)
        {
            urlToLoad = intent.getStringExtra("com.ixratec.muhammadtahaaljunayd.NAVIGATION_PAGE");
        }
        if (urlToLoad == null || urlToLoad.equals(""))
        {
            if (savedInstanceState != null)
            {
                this.webView.restoreState(savedInstanceState);
            }
            else
            {
                this.webView.loadUrl(this.getString(R.string.Html157950_webview_content));
            }
        }
        else
        {
            String assetUrl = "file:///android_asset/Html157950" + urlToLoad;
            // An extra whose normalized path leaves the asset folder falls back to the start page
            // instead of loading.
            if (isAssetPage(assetUrl))
            {
                this.webView.loadUrl(assetUrl);
            }
            else
            {
                this.webView.loadUrl(this.getString(R.string.Html157950_webview_content));
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can toggle its progress view; if a load started before the menu
        // existed, the progress view is applied now.
        this.refreshItem = menu.findItem(com.ixratec.muhammadtahaaljunayd.R.id.refresh);
        if (this.isPageLoading)
        {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    }

    public void onDestroy()
    {
        // Goes through callWebViewMethod, which does nothing when onRenderProcessGone has already
        // set webView to null.
        this.callWebViewMethod("destroy");
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first; only at the first entry does the activity
        // handle it. After an error, about:blank clears history, so back then leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack())
        {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == com.ixratec.muhammadtahaaljunayd.R.id.refresh)
        {
            if (this.webView != null)
            {
                // Loads currentUrl instead of calling reload(). After handleLoadError has replaced
                // the page with about:blank, refresh returns to the failed page instead of
                // reloading the blank one.
                if (this.currentUrl != null)
                {
                    this.webView.loadUrl(this.currentUrl);
                }
                else
                {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        super.onPause();
        // Pauses the WebView after the activity, then stops cookie syncing until onResume starts
        // it again.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }

    @SuppressWarnings("ParameterNotUsedDoc")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handles only request code 1 while a geolocation prompt is pending; every other result
        // goes to the superclass.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null)
        {
            boolean allGranted = true;
            // An empty result array, as when the request is interrupted, counts as denial;
            // otherwise a single non-granted entry denies.
            if (grantResults.length > 0)
            {
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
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

            // The final false asks the WebView not to keep the decision, so the next prompt for
            // this origin asks again. Clearing both fields stops a later result from reusing a
            // spent callback.
            this.geoCallback.invoke(this.geoOrigin, allGranted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume()
    {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.webView != null)
        {
            // Writes the back/forward list into the bundle, which onCreate restores when no page
            // extra is given.
            this.webView.saveState(outState);
        }
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    protected void setContentView()
    {
        this.setContentView(R.layout.webview_main);
    }

    /*package*/ final class ChromeClient extends WebChromeClient
    {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size regardless of the current quota; an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // An immediate grant needs both permissions; if either is missing, the callback is
                // stored and permission is requested.
                if (ContextCompat.checkSelfPermission(Html157950.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html157950.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    Html157950.this.geoCallback = callback;
                    Html157950.this.geoOrigin = origin;

                    // When the system says an explanation is due for either permission, a dialog
                    // comes first: OK sends the request, Cancel or dismissing the dialog denies at
                    // once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html157950.this, locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Html157950.this, locationPermissions[1]))
                    {
                        String message = Html157950.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html157950.this.geoCallback.invoke(Html157950.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html157950.this, Html157950.locationPermissions, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                Html157950.this.geoCallback.invoke(Html157950.this.geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html157950.this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(cancel).create().show();
                    }
                    else
                    {
                        // The answer arrives in onRequestPermissionsResult, which reads the
                        // callback and origin stored above.
                        ActivityCompat.requestPermissions(Html157950.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                // With geolocation off, every origin is refused and the choice is not kept.
                callback.invoke(origin, false, false);
            }
        }
    }

    /*package*/ final class WebClient extends WebViewClient
    {
        /**
         * Last URL loaded here or sent to another app. When a navigation asks for about:blank,
         * handleUrlOverride re-routes or reloads this URL.
         */
        String lastUrl = "";

        private void handleLoadError(final WebView view, String url)
        {
            // Acts only when the failure is the current page. Loading about:blank hides the error
            // page and, through onPageFinished, clears history. onPageStarted skips about:blank,
            // so currentUrl keeps the failed URL for Retry.
            if (Html157950.this.currentUrl != null && Html157950.this.currentUrl.equals(url))
            {
                view.loadUrl("about:blank");

                // The dialog is shown only while the activity is in front and not finishing;
                // otherwise the error page is just blanked.
                if (Html157950.this.isResumed && !Html157950.this.isFinishing())
                {
                    String title = "No Internet connection";
                    String message = "Please check your connection and try again.";

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html157950.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            if (Html157950.this.currentUrl != null)
                            {
                                view.loadUrl(Html157950.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private boolean openExternalUri(Uri uri, String scheme)
        {
            // lastUrl is recorded before trying, so a later about:blank navigation can route this
            // URI again. Any exception building or starting the intent shows a toast and returns
            // false.
            this.lastUrl = uri.toString();
            try
            {
                Intent intent = IntentLauncher.createSchemeIntent(uri, scheme);
                Html157950.this.startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(Html157950.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself. Checks run in order: app
         * URIs, tel, sms, mailto, geo, market, vnd.youtube, external-handler mode, the webkit
         * asset URL, about:blank, then everything else. For "tel:123" a dial intent starts and
         * true is returned even when no dialer exists, after a toast.
         */
        private boolean handleUrlOverride(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri))
            {
                if (!IntentLauncher.openAppUri(Html157950.this, uri))
                {
                    Toast.makeText(Html157950.this.getApplicationContext(), Html157950.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme))
            {
                this.startIntentAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), IntentFactory.AS_WRITTEN), R.string.dialer_not_available);
                return true;
            }
            if (!Html157950.this.useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                this.openExternalUri(IntentFactory.buildUri(uri, IntentFactory.AS_WRITTEN), scheme);
                return true;
            }
            if ("mailto".equals(scheme))
            {
                this.startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, IntentFactory.ADDRESS), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme))
            {
                this.startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, IntentFactory.ADDRESS), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme))
            {
                this.startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, IntentFactory.AS_WRITTEN), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme))
            {
                this.startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, IntentFactory.VIDEO_ID), R.string.no_app_found_to_open_url);
                return true;
            }
            // WebView-type URIs still load here. Others are converted by
            // IntentFactory.toBrowserUri and handed to the browser, and a missing browser only
            // adds a toast.
            if (Html157950.this.useExternalHandlers)
            {
                Uri intentUri = null;
                String webUrl = null;
                try
                {
                    if (UriUtils.isWebViewUri(uri))
                    {
                        this.lastUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toBrowserUri(uri);
                    webUrl = intentUri.toString();
                    try
                    {
                        IntentLauncher.openInBrowser(view.getContext(), webUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(Html157950.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = webUrl;
                    return true;
                }
                catch (Exception e)
                {
                    if (UriUtils.isWebViewUri(uri))
                    {
                        Toast.makeText(Html157950.this.getApplicationContext(), Html157950.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (intentUri != null)
                    {
                        String formattedUrl = UriUtils.getDisplayUrl(intentUri);
                        Toast.makeText(Html157950.this.getApplicationContext(), Html157950.this.getString(R.string.failed_to_open_url, formattedUrl), Toast.LENGTH_SHORT).show();
                        this.lastUrl = webUrl;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(Html157950.this.getApplicationContext(), Html157950.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = url;
                    return true;
                }
            }
            // This exact URL is loaded by the WebView itself and not recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            // A navigation to about:blank is replaced by lastUrl. If lastUrl uses one of the
            // schemes the branches above send to other apps, it is routed through this method
            // again; otherwise the WebView loads it.
            if ("about:blank".equalsIgnoreCase(url))
            {
                uri = Uri.parse(this.lastUrl);
                boolean handleLastUrl;
                if (uri != null)
                {
                    scheme = uri.getScheme();
                    handleLastUrl = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }
                else
                {
                    handleLastUrl = false;
                }

                if (handleLastUrl)
                {
                    this.handleUrlOverride(view, uri);
                }
                else
                {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Every other URL is recorded and left to the WebView by returning false.
            this.lastUrl = url;
            return false;
        }

        /**
         * Records the URI in lastUrl, then starts the action. A failure shows the given message
         * unless its id is 0 and returns false.
         */
        private boolean startIntentAction(String action, Uri uri, int notFoundMessageId)
        {
            this.lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                Html157950.this.startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (notFoundMessageId != 0)
                {
                    Toast.makeText(Html157950.this.getApplicationContext(), notFoundMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url)
        {
        }

        public final void onPageFinished(WebView view, String url)
        {
            // Clears the progress view set in onPageStarted and flushes cookies to storage. On
            // about:blank, history is cleared so back does not step onto the blank or failed page.
            Html157950.this.isPageLoading = false;
            if (Html157950.this.refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(Html157950.this.refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is not recorded, so after an error currentUrl still names the page that
            // failed, for Retry and refresh.
            if (!url.equals("about:blank"))
            {
                Html157950.this.currentUrl = url;
            }

            Html157950.this.isPageLoading = true;
            Html157950.this.updateRefreshItem();
        }

        /**
         * Older callback; it and the newer overload both pass the failing URL to handleLoadError.
         */
        @SuppressWarnings("deprecation")
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            this.handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            String url = request.getUrl().toString();
            this.handleLoadError(view, url);
        }

        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Destroys the crashed view and nulls the field, which the back key, refresh, state
            // saving and callWebViewMethod each check. Returning true tells the system the crash
            // was handled here.
            if (Html157950.this.webView != null)
            {
                Html157950.this.webView.destroy();
                Html157950.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both overloads share handleUrlOverride, so routing rules live in one place.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return this.handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is treated as handled: nothing loads, and the value is stored as
            // lastUrl.
            if (url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                return this.handleUrlOverride(view, uri);
            }
            this.lastUrl = url;
            return true;
        }
    }
}
