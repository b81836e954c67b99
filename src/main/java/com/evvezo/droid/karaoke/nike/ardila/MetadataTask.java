/*
 * Builds the status page's URL from the stream's scheme, host and port. It fetches the page with a
 * browser user agent and 10-second connect and read timeouts, then parses the text between the
 * body tags into a StreamInfo. Every failure goes through fail, which records a code and returns
 * the shared empty StreamInfo. onPostExecute recognises that instance and reports the code before
 * delivering it. streamUri and error are written in the background step and read in onPostExecute.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast v1 stream's status page, scheme://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On error the listener gets onError(streamUri, code), then StreamInfo.empty().
 */
public class MetadataTask extends TrackInfoTask<String, StreamInfo> {
    /** Page fetched, but it holds no status line (not Shoutcast v1). */
    static final int ERROR_NO_STATUS = -1;
    /** Connect, read or timeout failure. */
    private static final int ERROR_IO = -2;
    /** HTTP status other than 200, or non-numeric fields. */
    static final int ERROR_HTML = -3;

    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String uri, int code);
    }

    private final Listener listener;
    private String streamUri;
    private int error;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            URL stream = new URL(streamUri);
            // A stream URL without a port gives -1 here, so the page URL uses the protocol's
            // default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder html = new StringBuilder();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return fail(ERROR_HTML);
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null; )
                    html.append(line);
                in.close();
            } finally {
                connection.disconnect();
            }
            // Parsing works on the collected text after the connection is closed.
            return parse(html.toString());
        } catch (IOException e) {
            return fail(ERROR_IO);
        }
    }

    private StreamInfo parse(String html) {
        // The tags are found case-insensitively; start + 6 skips the six characters of "<body>".
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start)
            return fail(ERROR_NO_STATUS);
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,Artist, Live" gives
        // the title "Artist, Live".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
            return fail(ERROR_NO_STATUS);
        try {
            // The title is the seventh field, trimmed; the six numbers before it are read in the
            // page's order.
            StreamInfo info = new StreamInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return fail(ERROR_HTML);
        }
    }

    private StreamInfo fail(int code) {
        error = code;
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // The identity check works because fail always returns the same empty instance, while a
        // parsed page is always a new StreamInfo.
        if (info == StreamInfo.empty())
            listener.onError(streamUri, error);
        listener.onStreamInfo(info);
    }
}
