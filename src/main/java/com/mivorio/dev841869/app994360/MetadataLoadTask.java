/*
 * Turns a stream URL into listener statistics and the current song title by fetching the server's
 * status page off the main thread. doInBackground either builds a ResolvedItem or calls fail,
 * which stores a message and a code in fields and returns null. onPostExecute treats that null as
 * the failure signal and reads the stored fields to tell the listener what went wrong.
 */
package com.mivorio.dev841869.app994360;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast status page (/7.html on the stream's host and port) of a live stream and
 * reads it into a ResolvedItem. The page body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE and the
 * song title is everything after the sixth comma. On failure the listener gets onError and then
 * ResolvedItem.empty(); a cancelled task reports nothing.
 */
final class MetadataLoadTask extends TrackInfoTask<String, ResolvedItem> {

    /**
     * Receives the lookup outcome on the main thread.
     */
    interface MetadataLoadListener {
        void onResolved(ResolvedItem resolvedItem);

        /**
         * Codes: -1 the page could not be fetched, -2 the server answered with an error status,
         * -3 the answer is not a status page.
         */
        default void onError(String message, int code) {
        }
    }

    /**
     * DOTALL lets the body span several lines and the greedy group runs to the last closing tag;
     * CASE_INSENSITIVE also accepts <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final MetadataLoadListener listener;
    private String errorMessage;
    private int errorCode;

    MetadataLoadTask(MetadataLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedItem doInBackground(String... urls) {
        String page;
        try {
            URL streamUrl = new URL(urls[0]);
            // Keeps only the scheme, host and port of the stream URL; a URL without a port gives
            // -1, which leaves the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // Shoutcast servers send the stream itself, not the page, to clients that are not
                // browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int status = connection.getResponseCode();
                // Only 200 is accepted; any other status, other 2xx codes included, is reported
                // with code -2.
                if (status != HttpURLConnection.HTTP_OK) {
                    return fail(statusUrl + ": HTTP " + status, -2);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed URL as well, since MalformedURLException is an IOException.
            return fail(e.toString(), -1);
        }

        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps commas inside the title: "12,1,40,500,9,128,Artist - Song, Live"
        // gives values[6] = "Artist - Song, Live". A page without a body yields an empty array and
        // fails below.
        String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (values.length < 7) {
            return fail("Not a status page: " + page, -3);
        }
        try {
            // The six numbers are trimmed before parsing; the title is passed on as it stands.
            return new ResolvedItem(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return fail("Not a status page: " + page, -3);
        }
    }

    private ResolvedItem fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(ResolvedItem resolvedItem) {
        // Null is the failure signal set by fail, so the listener gets onError first and then an
        // empty item, never null.
        if (resolvedItem == null) {
            listener.onError(errorMessage, errorCode);
            resolvedItem = ResolvedItem.empty();
        }
        listener.onResolved(resolvedItem);
    }
}
