/*
 * Fetches the status page from a live stream's server and turns its status line into
 * TrackMetadata. doInBackground stores the stream uri, and fetchStatusPage stores the HTTP code,
 * in fields that onPostExecute reports to the callback with the result. Any failure yields
 * TrackMetadata.empty() rather than null: responseCode is NO_RESPONSE when no page came and
 * BAD_RESPONSE when the page held no status line.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its Shoutcast server: the server's /7.html page holds one
 * line "current listeners,stream status,peak listeners,max listeners,unique listeners,bit rate,
 * song title". Executed with the stream's uri.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackMetadata> {

    /** The status page could not be fetched. */
    public static final int NO_RESPONSE = -1;
    /** A page came back that held no status line. */
    public static final int BAD_RESPONSE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Reading stops once 16384 bytes are held, but the check runs before each read, so up to one
     * 4096-byte buffer more can be kept.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Callback callback;
    private String uri;
    /**
     * Stays NO_RESPONSE unless a page with code 200 has been read.
     */
    private int responseCode = NO_RESPONSE;

    public ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first uri is used; with none, uri stays null and the fetch ends as NO_RESPONSE.
        uri = uris.length > 0 ? uris[0] : null;
        String page = fetchStatusPage(uri);
        if (page == null) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            responseCode = BAD_RESPONSE;
            return TrackMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // onResponse runs before onComplete, so a listener can record a failing uri before the
        // result is shown.
        callback.onResponse(uri, responseCode);
        callback.onComplete(metadata);
    }

    /** Null when the page cannot be had; responseCode then stays NO_RESPONSE. */
    private String fetchStatusPage(String streamUri) {
        Uri stream = streamUri != null ? Uri.parse(streamUri) : null;
        if (stream == null || stream.getScheme() == null || stream.getAuthority() == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(stream.getScheme() + "://" + stream.getAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server answers a non-browser client with the audio stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reading also stops when the task is cancelled, and the partial page is still parsed.
            while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1) {
                page.write(buffer, 0, read);
            }
            in.close();
            responseCode = code;
            // ISO-8859-1 maps every byte to a char, so decoding never fails on unexpected bytes.
            return page.toString("ISO-8859-1");
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Null when the page holds no status line. */
    static TrackMetadata parse(String page) {
        String text = page;
        // Everything before <body> is dropped, found without regard to case; with no <body>, the
        // whole page is used.
        int body = text.toLowerCase(Locale.US).indexOf("<body>");
        if (body >= 0) {
            text = text.substring(body + "<body>".length());
        }
        // Tags are stripped, and the limit of 7 keeps the song title's commas in the last field:
        // 12,1,40,100,9,128,Song, Live gives the title "Song, Live".
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // All six counts must parse as integers, or the page counts as a bad response; HTML
            // entities in the title are decoded.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
