package com.evnotro.nickyjamnewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Looks up the status of a live stream. Executed with the stream's uri (http://host:port/path),
 * it reads the server's status page http://host:port/7.html, whose body is one line
 * CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE, and delivers it as a ShoutcastInfo
 * on the main thread. Nothing is delivered after cancel.
 */
public class MetadataLoadTask extends MetadataTask<String> {

    /** The page was read but is not a status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached, or answered with an HTTP error. */
    static final int ERROR_CONNECTION = -2;
    /** The page was empty or could not be read. */
    static final int ERROR_UNREADABLE = -3;

    private static final int TIMEOUT_MS = 10000;

    public interface TrackLookupListener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * @param html the stream whose status page was bad (-1, -3), which the screens keep as
         *        their last bad page and do not look up again; "" for -2
         * @param errorType -1 for a page that is not a status line, -3 for an empty or unreadable
         *        page, -2 when the server could not be reached
         */
        void onError(String html, int errorType);
    }

    private final TrackLookupListener listener;

    public MetadataLoadTask(TrackLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        URL statusUrl;
        try {
            URI stream = new URI(uris[0]);
            statusUrl = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (Exception e) {
            return new Failure("", ERROR_CONNECTION);
        }
        String html;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Failure("", ERROR_CONNECTION);
            }
            InputStream in = connection.getInputStream();
            try {
                html = read(in);
            } catch (IOException e) {
                return new Failure(uris[0], ERROR_UNREADABLE);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new Failure("", ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (html.trim().isEmpty()) {
            return new Failure(uris[0], ERROR_UNREADABLE);
        }
        ShoutcastInfo info = parse(html);
        return info != null ? info : new Failure(uris[0], ERROR_BAD_PAGE);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onShoutcastInfo((ShoutcastInfo) result);
        } else {
            Failure failure = (Failure) result;
            listener.onError(failure.stream, failure.errorType);
        }
    }

    /**
     * The status line is the text of the body with the tags stripped. The song title is the rest
     * of the line after the sixth comma, so it may hold commas itself. Null when the page is not
     * a status line.
     */
    static ShoutcastInfo parse(String html) {
        String body = html;
        int start = html.toLowerCase().indexOf("<body");
        if (start >= 0) {
            start = html.indexOf('>', start);
            int end = html.toLowerCase().indexOf("</body>", start);
            body = html.substring(start + 1, end >= 0 ? end : html.length());
        }
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("ISO-8859-1");
    }

    private static final class Failure {
        final String stream;
        final int errorType;

        Failure(String stream, int errorType) {
            this.stream = stream;
            this.errorType = errorType;
        }
    }
}
