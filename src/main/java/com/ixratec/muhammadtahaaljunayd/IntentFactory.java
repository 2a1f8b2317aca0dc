/*
 * Normalizes links before they go to other apps. buildUri lowers the scheme and, for any form but
 * AS_WRITTEN, strips a leading "//" from the scheme-specific part; toBrowserUri only lowers the
 * scheme.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.net.Uri;

/** Writes the URIs that a web-page screen hands to other apps. */
public final class IntentFactory {

    /** tel, sms, smsto, market: kept as written (market://details?id=... needs its "//"). */
    static final int AS_WRITTEN = 5432;
    /** mailto, geo: an address after the colon; a "//" written before it is dropped. */
    static final int ADDRESS = 5418;
    /** vnd.youtube: a video id after the colon; a "//" written before it is dropped. */
    static final int VIDEO_ID = 5383;

    private IntentFactory() {
    }

    /** The link in the given form (AS_WRITTEN, ADDRESS or VIDEO_ID), its scheme in lower case. */
    public static Uri buildUri(Uri uri, int form) {
        Uri link = uri.normalizeScheme();
        String part = link.getEncodedSchemeSpecificPart();
        // Only AS_WRITTEN keeps the "//"; any other form value takes the stripping path.
        if (form == AS_WRITTEN || part == null || !part.startsWith("//")) {
            return link;
        }
        String fragment = link.getEncodedFragment();
        return Uri.parse(link.getScheme() + ":" + part.substring(2) + (fragment == null ? "" : "#" + fragment));
    }

    /** A link for the browser: its scheme in lower case. A link without a scheme cannot be handed on. */
    public static Uri toBrowserUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("no scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
