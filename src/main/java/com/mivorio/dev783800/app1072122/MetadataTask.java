/*
 * Turns a stream url into its server's status. run derives the status page url, fetch downloads
 * its body with time limits and a browser user agent, and parse strips markup and splits the line
 * into a StreamInfo. Every failure becomes a StatusException whose code separates a timeout, which
 * may clear, from an unreachable server or a page with no usable status line, which will not.
 */
package com.mivorio.dev783800.app1072122;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page, the stream url + "/7.html",
 * whose body is one line: current listeners, status, peak, max, unique listeners, bitrate, song
 * title. The result is a StreamInfo; on failure it is null and the exception a StatusException
 * with the stream url and one of the ERROR_ codes.
 */
public class MetadataTask extends BlinkTask<String> {

    /** The server could not be reached: the url is no use for status lookups. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server did not answer in time; it may answer later. */
    public static final int ERROR_TIMEOUT = -2;
    /** The server answered without a status line: the url is no use for status lookups. */
    public static final int ERROR_NO_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    public MetadataTask(BlinkListener listener) {
        super(listener);
    }

    @Override
    protected Object run(String streamUrl) throws StatusException {
        String page;
        try {
            page = fetch(streamUrl + (streamUrl.endsWith("/") ? "7.html" : "/7.html"));
        } catch (SocketTimeoutException e) {
            throw new StatusException(streamUrl, ERROR_TIMEOUT, e);
        } catch (IOException e) {
            throw new StatusException(streamUrl, ERROR_UNREACHABLE, e);
        }
        // A non-200 answer (a null page) and an unparsable body both end as ERROR_NO_STATUS.
        StreamInfo info = page != null ? parse(page) : null;
        if (info == null) {
            throw new StatusException(streamUrl, ERROR_NO_STATUS, null);
        }
        return info;
    }

    /** The page's body, or null when the server answers with an error status. */
    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers answer other clients with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request, so a refused connection throws here and becomes
            // ERROR_UNREACHABLE in run.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // The whole body is collected before decoding, so a multi-byte UTF-8 character
                // split across two reads is still decoded whole.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The status line of a 7.html page, or null when the page holds none. */
    static StreamInfo parse(String page) {
        // Tags go before splitting, and the limit of 7 keeps commas in the title within the last
        // field: "<body>3,1,10,100,2,128,Song, Live</body>" gives the title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty page, or a page with six or fewer comma-separated fields, holds no status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed before parsing; the title is kept exactly as split,
            // surrounding spaces included.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // One non-integer number field, an empty one included, rejects the whole line.
            return null;
        }
    }

    /** Why a status lookup failed: the stream url and an ERROR_ code. */
    public static class StatusException extends IOException {

        public final String url;
        public final int code;

        StatusException(String url, int code, IOException cause) {
            super("No status for " + url + " (" + code + ")", cause);
            this.url = url;
            this.code = code;
        }
    }
}
