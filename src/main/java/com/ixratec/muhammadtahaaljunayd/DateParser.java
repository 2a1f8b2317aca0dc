/*
 * Turns feed date text into a Date by trying fixed SimpleDateFormat patterns in order and taking
 * the first that consumes the whole trimmed string.
 */
package com.ixratec.muhammadtahaaljunayd;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates feeds give their episodes: RFC 822 ("Tue, 08 Dec 2020 10:00:00 +0000", with or
 * without the day name or the seconds, zone as offset or name) and ISO 8601 ("2020-12-08T10:00:00Z").
 */
public final class DateParser {

    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /** Null when the text is null or in none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.length() > 10 && trimmed.charAt(10) == 'T') {
            // ISO zones "Z" and "+01:00" in the form pattern letter Z reads: "+0000", "+0100".
            trimmed = trimmed.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String pattern : PATTERNS) {
            // A fresh US-locale format per try, so English day and month names parse in any device
            // language; non-lenient rejects values such as month 13.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // Requiring the index at the end rejects prefix matches: "yyyy-MM-dd" reads the first
            // 10 characters of a full timestamp but stops there, so only a bare date passes it.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
