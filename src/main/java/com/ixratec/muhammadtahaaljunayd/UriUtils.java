/*
 * Static helpers that sort a link by scheme, either into the app's own links or into the links a
 * WebView loads itself, and that rewrite links for display or for the dialer. The two scheme
 * checks differ: isAppUri compares exactly and is case-sensitive, while isWebViewUri ignores case
 * and returns false for a relative link that has no scheme.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.net.Uri;

/** Tests and display forms of the links a web-page screen meets. */
public final class UriUtils {

    /** The scheme of the app's own links, which open one of its screens. */
    static final String APP_SCHEME = "andromo";

    private UriUtils() {
    }

    /** True for the app's own links, APP_SCHEME://SCREEN/PAGE. */
    public static boolean isAppUri(Uri uri) {
        // Calling equals on the constant makes a null scheme give false instead of throwing.
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** True for a link the WebView shows itself: a web page, a local file, a data or blank page. */
    public static boolean isWebViewUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("about")
                || scheme.equalsIgnoreCase("data"));
    }

    /** The link as a reader would write it: percent escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a web address for a message: without http:// or https:// and a trailing slash. */
    public static String formatDisplayUrl(String url) {
        String text = url.replaceFirst("(?i)^https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /** A tel: link in the form the dialer takes: tel:NUMBER, without a "//" written after the colon. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.parse("tel:" + number);
    }
}
