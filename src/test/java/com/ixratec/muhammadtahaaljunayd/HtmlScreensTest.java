/*
 * Robolectric tests for the four web-page activities, each loaded by class name from SCREENS.
 * Every test runs the same checks on all four: it builds the activity with open, then drives its
 * WebView through the installed WebViewClient, download listener, options menu or Back key. It
 * then checks the URL the view last loaded, the intent the activity started, or the toast or
 * dialog shown. Resource names and asset folders are built from the screen's own name, so a new
 * screen needs matching resources before it can join SCREENS.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four web-page screens: each is opened and driven through its own WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

    /**
     * Each entry is an activity class name, a prefix for its string resources (for example
     * Html149188_activity_title) and the name of its asset folder.
     */
    private static final String[] SCREENS = {"Html149188", "Html157950", "Html157951", "Html158864"};

    /**
     * Resolving the class by name lets every test loop over SCREENS with one code path; a null
     * intent gives a plain launch, and setup() runs create, start and resume.
     */
    private static Activity open(String screen, Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName("com.ixratec.muhammadtahaaljunayd." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Work posted to the main looper during setup, such as the first page load, has to run
        // before callers check the loaded URL.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    /**
     * The client comes from the shadow's record of what the activity installed, so tests call the
     * activity's own callbacks directly.
     */
    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * Looks the resource up by a name built at run time; an unknown name gives id 0, and getString
     * then throws instead of returning text.
     */
    private static String string(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    private static String asset(String path) throws Exception {
        // The \A delimiter makes next() return the whole stream as one token; an empty asset would
        // make next() throw rather than return.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    @Test
    public void eachScreenOpensWithItsTitleAndItsPage() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            assertEquals(string(activity, screen + "_activity_title"), activity.getTitle().toString());
            String page = string(activity, screen + "_webview_content");
            // The default page comes from the screen's webview_content string resource, and it
            // must be the first URL loaded.
            assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());
            // Removing the asset-URL prefix leaves a path that AssetManager can open, such as
            // Html149188/index.html.
            String path = page.replace("file:///android_asset/", "");
            assertTrue(asset(path).contains("href=\"second.html\""));
            // This assumes the default page ends in index.html, so its sibling second.html can be
            // found by text replacement.
            assertTrue(asset(path.replace("index.html", "second.html")).contains("<h1>"));
        }
    }

    @Test
    public void anAppLinkOpensTheNamedScreenOnItsPage() throws Exception {
        Activity from = open("Html149188", null);
        for (String screen : SCREENS) {
            // An app-scheme link names a screen as its host and a page as its path; the client
            // must consume it (return true) and start that screen.
            assertTrue(client(from).shouldOverrideUrlLoading(webView(from), UriUtils.APP_SCHEME + "://" + screen + "/second.html"));
            Intent sent = shadowOf(from).getNextStartedActivity();
            assertEquals("com.ixratec.muhammadtahaaljunayd." + screen, sent.getComponent().getClassName());
            // The started intent is fed back into a new activity so the test can check which page
            // that screen loads from its own asset folder.
            Activity opened = open(screen, sent);
            assertEquals("file:///android_asset/" + screen + "/second.html", shadowOf(webView(opened)).getLastLoadedUrl());
        }

        // A screen the app lacks is not started, and the toast names the link.
        assertTrue(client(from).shouldOverrideUrlLoading(webView(from), UriUtils.APP_SCHEME + "://Nowhere/x.html"));
        // An unknown host must start nothing; the toast text is the failed_to_open_url format with
        // the whole link as its argument.
        assertNull(shadowOf(from).getNextStartedActivity());
        assertEquals(from.getString(R.string.failed_to_open_url, UriUtils.APP_SCHEME + "://Nowhere/x.html"), ShadowToast.getTextOfLatestToast());

        // A page outside the screen's folder is refused by the two screens that check it.
        for (String screen : new String[] {"Html157950", "Html158864"}) {
            // The page extra climbs out of the screen's folder with "/..", so a checking screen
            // must fall back to its default page.
            Intent escape = new Intent().putExtra(IntentLauncher.EXTRA_NAVIGATION_PAGE, "/../Html149188/index.html");
            Activity opened = open(screen, escape);
            assertEquals(string(opened, screen + "_webview_content"), shadowOf(webView(opened)).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsThePageAndSpinsWhileItLoads() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView view = webView(activity);
            String second = "file:///android_asset/" + screen + "/second.html";
            // A page in the screen's own folder is not consumed, so the WebView loads it itself.
            assertFalse(client(activity).shouldOverrideUrlLoading(view, second));
            // Between onPageStarted and onPageFinished, the refresh item's action view is a
            // spinner; finishing the page removes it again.
            client(activity).onPageStarted(view, second, null);
            MenuItem refresh = refreshItem(activity);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client(activity).onPageFinished(view, second);
            assertNull(refresh.getActionView());

            // Loading another URL first means the next check only passes if refresh reloads the
            // page the client last reported, not whatever the view shows now.
            view.loadUrl("about:blank");
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(second, shadowOf(view).getLastLoadedUrl());
        }
    }

    /**
     * The screens name their refresh field differently (Html157951 uses refreshMenuItem). Any
     * activity not listed falls through to the Html158864 cast and throws ClassCastException.
     */
    private static MenuItem refreshItem(Activity activity) {
        if (activity instanceof Html149188) {
            return ((Html149188) activity).refreshItem;
        } else if (activity instanceof Html157950) {
            return ((Html157950) activity).refreshItem;
        } else if (activity instanceof Html157951) {
            return ((Html157951) activity).refreshMenuItem;
        }
        return ((Html158864) activity).refreshItem;
    }

    @Test
    public void backStepsThroughVisitedPagesBeforeLeaving() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            ShadowWebView view = shadowOf(webView(activity));
            String first = "file:///android_asset/" + screen + "/index.html";
            // Two history entries let the first Back press go back one page, which proves Back
            // uses history before leaving.
            view.pushEntryToHistory(first);
            view.pushEntryToHistory("file:///android_asset/" + screen + "/second.html");

            pressBack(activity);
            assertEquals(first, webView(activity).getUrl());
            assertFalse(activity.isFinishing());

            pressBack(activity);
            // The count stays at 1, so the second press finished the activity instead of calling
            // goBack again with no history left.
            assertEquals(1, view.getGoBackInvocations());
            assertTrue(activity.isFinishing());

            // After the page's renderer died, Back leaves the screen.
            Activity lost = open(screen, null);
            // The detail argument is null, so the screens' handler must not read it; returning
            // true marks the renderer loss as handled.
            assertTrue(client(lost).onRenderProcessGone(webView(lost), null));
            pressBack(lost);
            assertTrue(lost.isFinishing());
        }
    }

    private static void pressBack(Activity activity) {
        // Sends both the down and the up event, so handling on either one is exercised.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void appLinksStartTheirIntentOrShowTheirToast() throws Exception {
        String[][] links = {
            // link, action, data handed on, toast when no app takes it
            {"tel:+15551234", Intent.ACTION_DIAL, "tel:+15551234", "dialer_not_available"},
            {"tel://5551234", Intent.ACTION_DIAL, "tel:5551234", "dialer_not_available"},
            {"mailto:someone@example.org?subject=Hi", Intent.ACTION_VIEW, "mailto:someone@example.org?subject=Hi", "no_email_clients_configured"},
            {"geo:48.85,2.35", Intent.ACTION_VIEW, "geo:48.85,2.35", "no_app_found_to_open_map_location"},
            {"market://details?id=org.example", Intent.ACTION_VIEW, "market://details?id=org.example", "no_app_found_to_open_market_link"},
            {"vnd.youtube://abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123", "no_app_found_to_open_url"},
        };
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            for (String[] link : links) {
                // With resolution checks off, startActivity succeeds even though no app handles
                // the intent, so the started intent can be read back.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(screen + " " + link[0], link[1], started.getAction());
                assertEquals(screen + " " + link[0], link[2], started.getData().toString());

                // With checks on, the same link finds no handler, which drives the screen into its
                // toast branch for that link type.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
                // Clears earlier toasts so the text read below belongs to this link alone.
                ShadowToast.reset();
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                assertEquals(screen + " " + link[0], string(activity, link[3]), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void anSmsLinkWritesAMessageWithItsBody() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            // The query's body parameter is percent-decoded into the sms_body extra, and only the
            // number stays in the sms: data URI.
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "sms:+15551234?body=Hi%20there"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, started.getAction());
            assertEquals(Uri.fromParts("sms", "+15551234", null), started.getData());
            assertEquals("Hi there", started.getStringExtra("sms_body"));
        }
    }

    @Test
    public void aWebLinkStaysInTheWebView() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            // An ordinary https link is not consumed and starts no activity, so it opens inside
            // the WebView.
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.org/page.html"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aDownloadIsViewedWithItsMimeType() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            // The arguments are URL, user agent, content disposition, MIME type and length; the
            // screen must view the URL with the reported MIME type set on the intent.
            shadowOf(webView(activity)).getDownloadListener()
                    .onDownloadStart("https://example.org/book.pdf", "agent", "attachment", "application/pdf", 1024);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("https://example.org/book.pdf", started.getDataString());
            assertEquals("application/pdf", started.getType());
        }
    }

    @Test
    public void aFailedPageShowsTheConnectionDialogWhoseRetryLoadsItAgain() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView view = webView(activity);
            String page = string(activity, screen + "_webview_content");
            // The page has to be reported as started first, because the client compares a failing
            // URL against the current page.
            client(activity).onPageStarted(view, page, null);

            // A failed part of the page (another address) is passed over.
            ShadowDialog.reset();
            // An error for any other URL is treated as a failed sub-resource, so no dialog
            // appears.
            client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/a.png");
            assertNull(ShadowDialog.getLatestDialog());

            client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            // An error for the page itself blanks the view, so no browser error page stays visible
            // behind the dialog.
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            AlertDialog alert = (AlertDialog) dialog;
            // The positive button text is compared as a literal, so this check depends on the
            // default-locale strings.
            assertEquals("Retry", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Retry's reload is posted, so the looper must run before the reloaded URL can be
            // seen.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
        }
    }
}
