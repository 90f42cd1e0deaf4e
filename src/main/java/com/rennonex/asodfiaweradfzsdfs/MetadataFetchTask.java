/*
 * Works in two steps: the background step resolves the status page against the stream URL, fetches
 * it with a browser User-Agent and parses its body into StreamMetadata, recording the URL and an
 * error code in fields; onPostExecute then reads those fields and calls onError only when a code
 * was set. A code of 0, the field's default, means the values parsed.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's server metadata for the stream URL it is executed with (execute(url)):
 * the SHOUTcast status page "7.html" in the stream's folder (for http://host:port/;stream.mp3,
 * http://host:port/7.html), whose body holds seven comma-separated values: current listeners,
 * stream status (1 online), peak listeners, maximum listeners, unique listeners, bit rate and the
 * song title.
 * <p>
 * The listener gets {@link Listener#onMetadata} in every case but cancellation. When the page
 * could not be read, {@link Listener#onError} comes first with the stream URL and one of these
 * codes: -1 the page has no body, -3 its body is not the status values (either way the address
 * has no status page, and the metadata is {@link StreamMetadata#empty()}), -2 the page could not
 * be fetched (the metadata is null).
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    /** Receives the outcome of a {@link MetadataFetchTask}, on the main thread. */
    public interface Listener {

        /** @param metadata The stream's metadata; empty() or null when the status page could not be read. */
        void onMetadata(StreamMetadata metadata);

        /**
         * The status page could not be read; called before {@link #onMetadata}.
         *
         * @param url The stream URL that the task was executed with.
         * @param code -1 or -3 when the page there is not a status page, -2 when it could not be fetched.
         */
        void onError(String url, int code);
    }

    private static final int NO_BODY = -1;
    private static final int NOT_FETCHED = -2;
    private static final int NOT_STATUS = -3;

    /**
     * Non-greedy and across lines: takes the text between the first body start tag, in any case
     * and with any attributes, and the next closing tag, e.g. "<BODY class=x>12,1,...</BODY>"
     * gives "12,1,...".
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String url;
    private int error;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // A malformed URL and a failed request both raise IOException, so both end as
            // NOT_FETCHED with null metadata.
            page = fetch(new URL(new URL(url), "7.html"));
        } catch (IOException e) {
            error = NOT_FETCHED;
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            error = NO_BODY;
            return StreamMetadata.empty();
        }
        // The title comes last and may hold commas of its own.
        String[] values = body.group(1).split(",", 7);
        // E.g. "12,1,40,500,9,128,Band, The - Song" splits into seven values with "Band, The -
        // Song" kept whole as the title, while "12,1,40" gives three and counts as not a status
        // page.
        if (values.length < 7) {
            error = NOT_STATUS;
            return StreamMetadata.empty();
        }
        try {
            // Any of the first six values that is not a whole number, even an empty one, throws
            // and ends as NOT_STATUS; the title's HTML entities are decoded, so "&amp;" becomes
            // "&".
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                    Html.fromHtml(values[6]).toString());
        } catch (NumberFormatException e) {
            error = NOT_STATUS;
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // The error comes first so a listener knows why the metadata that follows is empty() or
        // null.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onMetadata(metadata);
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // A SHOUTcast server sends the status page to browsers only, and the stream to others.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // ISO-8859-1 maps each byte to exactly one char, so any bytes decode; entities in the
            // title are left for Html.fromHtml.
            return out.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }
}
