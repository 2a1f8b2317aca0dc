/*
 * Turns links into started activities. openAppUri maps an app link's host to an activity class in
 * the app's package and confirms it exists before starting it. openInBrowser starts a browsable
 * view, and createSchemeIntent builds a message-compose intent from a number and an optional body.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Starts what a web-page screen's links ask for: one of the app's screens, the browser, a text message. */
public final class IntentLauncher {

    /** The page a web-page screen opens: a path in its asset folder, starting with "/". */
    static final String EXTRA_NAVIGATION_PAGE = "com.ixratec.muhammadtahaaljunayd.NAVIGATION_PAGE";

    private IntentLauncher() {
    }

    /**
     * Opens an app link, APP_SCHEME://SCREEN/PAGE: the app's screen SCREEN, on PAGE when the link
     * names one. False when the app has no such screen.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        // The host is read as a class name inside the package, so host "MainActivity" gives the
        // package name plus ".MainActivity"; the link's scheme is not checked here.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (uri.getPath() != null && !uri.getPath().isEmpty()) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
        }
        try {
            // Resolving the component first turns an unknown screen into a false result instead of
            // an ActivityNotFoundException from startActivity.
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /** Opens the address in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** The intent that writes a text message for an sms: or smsto: link, NUMBER?body=TEXT. */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        // The query is split off by hand because a link like sms:123?body=Hi is opaque, and Uri's
        // query getters do not apply to it. The number is decoded and a leading "//" dropped.
        int query = part.indexOf('?');
        String number = Uri.decode(query < 0 ? part : part.substring(0, query));
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts(scheme, number.startsWith("//") ? number.substring(2) : number, null));
        if (query >= 0) {
            // Parsing the query text through a Builder decodes the body, so "body=Hi%20there"
            // gives "Hi there".
            String body = new Uri.Builder().encodedQuery(part.substring(query + 1)).build().getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }
}
