/*
 * connect follows redirects itself and returns the final connection. download checks that
 * connection for a 2xx code and an acceptable MIME type, then copies the body into the ".part"
 * file, reporting progress to the listener in steps of its buffer size. Only a complete copy is
 * renamed onto the target; any failure or stop deletes the part file in the finally block.
 */
package com.mivorio.dev783800.app1072122;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP(S). The body is written to a ".part" file beside the target, which
 * becomes the target only when the whole body has arrived, so no partial file is left behind.
 */
public class HttpDownloader {

    /**
     * At most five redirects are followed; a sixth 3xx answer is returned as it is, and download
     * rejects it as not 2xx.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told the size and the progress of a download.
     */
    public interface DownloadListener {
        /** Bytes between progress reports. */
        int getBufferSize();

        /** The body's length, or 0 if the server did not give it. */
        void setTotalBytes(long totalBytes);

        /** Told the bytes so far; returns true to stop the download. */
        boolean onProgress(long bytes);
    }

    /**
     * GETs the uri, following redirects, into target. A non-2xx answer or one of the unacceptable
     * MIME types throws an IOException. A download the listener stops returns normally, with no
     * file.
     */
    public static void download(String uri, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = connect(uri, acceptHeader);
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=binary" becomes
                // "audio/mpeg"; the set must hold bare lower-case types.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLength gives -1 when the length is unknown, which is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int reportEvery = listener.getBufferSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports come at least reportEvery bytes apart: with 65536 and full 8192-byte
                    // reads, every eighth read reports.
                    if (bytes - reported >= reportEvery) {
                        reported = bytes;
                        // When the listener returns true, the download stops here: the inner
                        // finally closes the streams, complete stays false, and the part file is
                        // deleted.
                        if (listener.onProgress(bytes))
                            return;
                    }
                }
                // The tail since the last step gets one more report, so the final count is
                // reported even when it falls short of a step, and the listener can still stop
                // before the rename.
                if (bytes != reported && listener.onProgress(bytes))
                    return;
            } finally {
                out.close();
                in.close();
            }
            // An existing target is deleted first, as renameTo may not replace it; if either step
            // fails, this throws.
            if (target.exists() && !target.delete() || !part.renameTo(target))
                throw new IOException("Unable to write " + target);
            complete = true;
        } finally {
            connection.disconnect();
            // Runs on every early exit, whether an HTTP error, a bad type, a stop or an exception,
            // so no part file is left behind.
            if (!complete)
                part.delete();
        }
    }

    private static HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so each hop is counted and the Accept header is sent
            // again; on its own, HttpURLConnection also does not follow a redirect between http
            // and https.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Returns on a non-3xx code, on a 3xx answer without a Location header, or at the
            // redirect limit.
            if (code < 300 || code > 399 || location == null || redirects == MAX_REDIRECTS)
                return connection;
            connection.disconnect();
            // A relative Location is resolved against the current URL.
            url = new URL(url, location);
        }
    }
}
