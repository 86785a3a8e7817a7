/*
 * Fetches and parses a live stream's status page in the background. doInBackground derives the
 * page URL from the stream uri, checks the answer, reads the body into memory and hands it to
 * parse. Failures set errorCode and return null. onPostExecute then reports through the
 * ResultListener, with uri and errorCode carried from the worker thread in fields.
 */
package com.NorriRix.healty.chudev;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's figures from the SHOUTCAST v1 status page at the stream's host, /7.html:
 * {@code <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>}.
 */
public class MetadataLoadTask extends BaseFetchTask<String, LoadResult> {

    /**
     * onError comes first on a failure, then onResult with null, so the dialog still opens. For
     * codes -1 (no status page there) and -3 (a page not in the status format), uri is the
     * stream's uri, which asking again would not change.
     */
    public interface ResultListener {
        void onResult(LoadResult result);

        void onError(String uri, int code);
    }

    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached; a later try may work. */
    private static final int ERROR_NETWORK = -2;
    static final int ERROR_BAD_STATUS_PAGE = -3;

    private final ResultListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask orders the two calls, so the
     * value is seen on the main thread.
     */
    private String uri;
    private int errorCode;

    public MetadataLoadTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            connection = (HttpURLConnection) new URL(streamUrl, "/7.html").openConnection();
            // A SHOUTCAST v1 server sends the stream itself, not the page, unless a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getContentType() already sends the request and reads the headers; getResponseCode()
            // then reads the same response.
            String contentType = connection.getContentType();
            // A non-200 answer, or anything that is not HTML, counts as no status page rather than
            // as a network fault.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || contentType == null || !contentType.startsWith("text/html")) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            // The body is decoded only once it is complete, so a multi-byte character split across
            // two reads stays intact.
            LoadResult result = parse(page.toString("UTF-8"));
            if (result == null) {
                errorCode = ERROR_BAD_STATUS_PAGE;
            }
            return result;
        } catch (IOException e) {
            // A malformed uri also lands here, since MalformedURLException is an IOException, so
            // it is reported as ERROR_NETWORK.
            e.printStackTrace();
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null when the page does not hold the seven comma-separated fields. The song title, last,
     * may itself hold commas and HTML entities.
     */
    private static LoadResult parse(String page) {
        // Tags are searched for in a lower-cased copy so that <BODY> matches too. The fields are
        // cut from the original so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start makes the closing tag one that comes after the opening tag.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 keeps every comma after the sixth inside the title: "5,1,9,100,4,128,A, B"
        // gives the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Entities such as &amp; are turned into text, and surrounding spaces are cut.
        result.songTitle = Html.fromHtml(fields[6], Html.FROM_HTML_MODE_LEGACY).toString().trim();
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(uri, errorCode);
        }
        listener.onResult(result);
    }
}
