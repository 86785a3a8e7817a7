/*
 * Static helper that streams an HTTP response body into a file in one blocking call. download()
 * checks the status and the content type before it creates the file. It then copies in 16 KiB
 * chunks, calling the Listener on the caller's thread for the length, the progress and a stop
 * request. The connection is disconnected in the finally block on every outcome.
 */
package com.NorriRix.healty.chudev;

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
 * Downloads a URL over HTTP into a local file, reporting the content length and then the progress
 * every listener interval (and at the end). A stopped or failed download leaves no partial file
 * behind.
 */
public final class HttpDownloader {
    private HttpDownloader() {
    }

    /**
     * Sends acceptHeader as Accept (if not null). Throws an IOException for an HTTP error status, a
     * response type listed in unacceptedMimeTypes, or any transfer failure. Returns localFile when
     * the download is complete, and also when the listener stopped it (the file is then deleted).
     */
    public static File download(String url, File localFile, String acceptHeader,
                                Collection<String> unacceptedMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode() sends the request, so the Accept header has to be set before this
            // point.
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails before the local file is created or truncated.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptedMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are not part of the MIME type.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                // For example, "Text/HTML; charset=utf-8" becomes "text/html" and matches an
                // unaccepted entry "text/html" in any letter case.
                for (String unaccepted : unacceptedMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unaccepted)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                    }
                }
            }
            if (listener != null) {
                // An unknown length (-1) is reported as 0.
                listener.onContentLength(Math.max(connection.getContentLengthLong(), 0));
            }
            // Set when the listener asks to stop. It ends the copy loop before the next read and
            // makes the file be deleted afterwards.
            boolean stopped = false;
            // Opening the FileOutputStream creates or truncates localFile. Both streams are closed
            // when this block is left, before either delete below.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(localFile)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0, reported = 0, reportedAt = System.currentTimeMillis();
                int count;
                while (!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Progress goes out every interval bytes, and at least once a second while
                    // bytes arrive, so a stop is seen soon on a slow link too.
                    long now = System.currentTimeMillis();
                    if (listener != null &&
                            (total - reported >= listener.getProgressInterval() || now - reportedAt >= 1000)) {
                        // reported holds the byte count of the last report. With a 64 KiB interval
                        // and every read filling the 16 KiB buffer, onProgress fires at 65536,
                        // 131072 and so on.
                        reported = total;
                        reportedAt = now;
                        stopped = listener.onProgress(total);
                    }
                }
                // The last bytes are reported too.
                if (listener != null && !stopped && total > reported) {
                    // A stop returned by this final call still counts, so the listener can discard
                    // a file that arrived complete.
                    stopped = listener.onProgress(total);
                }
            } catch (IOException e) {
                // A failed transfer removes the partial file, then rethrows so the caller sees the
                // original error.
                localFile.delete();
                throw e;
            }
            // A stop is not treated as an error. The file is deleted but the same File is
            // returned, so exists() tells the caller whether the data is there.
            if (stopped) {
                localFile.delete();
            }
            return localFile;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Called synchronously on the thread running download(). getProgressInterval is asked again
     * after every chunk read.
     */
    public interface Listener {
        int getProgressInterval();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long currentBytes);

        /**
         * Called once, before any onProgress.
         */
        void onContentLength(long totalBytes);
    }
}
