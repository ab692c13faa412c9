/*
 * Tests MetadataLoadTask, which fetches a stream server's status page and calls its listener with
 * either a parsed ShoutcastInfo or an error code. Result counts every callback so each test can
 * show exactly one, or for a cancelled task none, was delivered. lookUp runs the task and pumps
 * the main looper until it reports FINISHED, because the fetch runs on a background thread while
 * the callbacks are delivered on the main looper. serve starts a JDK HttpServer that answers only
 * "/7.html" with a chosen body but hands back a "/stream" URI on the same port, so a successful
 * lookup shows the task asks for "/7.html" on the stream's host and port.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.evnotro.nickyjamnewsongs.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private MediaServer mediaServer;
    private HttpServer pageServer;
    /**
     * Holds one open connection to the live stream so the status page counts one listener;
     * tearDown disconnects it.
     */
    private HttpURLConnection listener;

    /** Records what the task delivered. */
    private static final class Result implements MetadataLoadTask.TrackLookupListener {
        ShoutcastInfo info;
        String html;
        int errorType;
        int calls;

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            this.info = info;
            calls++;
        }

        @Override
        public void onError(String html, int errorType) {
            this.html = html;
            this.errorType = errorType;
            calls++;
        }
    }

    @After
    public void tearDown() {
        if (listener != null) {
            listener.disconnect();
        }
        if (mediaServer != null) {
            mediaServer.stop();
        }
        if (pageServer != null) {
            pageServer.stop(0);
        }
    }

    /**
     * When cancel is true the task is cancelled right after execute; the loop then waits up to 10
     * seconds, idling the main looper and sleeping 10 ms so the background thread can progress,
     * and the assertion fails if the task never finished.
     */
    private static Result lookUp(String streamUri, boolean cancel) throws Exception {
        Result result = new Result();
        MetadataLoadTask task = new MetadataLoadTask(result);
        task.execute(new String[]{streamUri});
        if (cancel) {
            task.cancel(true);
        }
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        return result;
    }

    /** A server whose status page is the given body, sent after the given delay. */
    private String serve(final String page, final long delayMillis) throws Exception {
        pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pageServer.createContext("/7.html", exchange -> {
            try {
                // The delay holds the response back so the cancel test can cancel while the fetch
                // is still waiting.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // answer at once
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which HttpServer treats as no response body; 0
            // would mean a chunked reply.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        pageServer.start();
        return "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/stream";
    }

    @Test
    public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
        mediaServer = new MediaServer(0, new File("stubs/media"));
        mediaServer.start();
        String live = "http://127.0.0.1:" + mediaServer.getPort() + "/live";
        // one listener on the stream
        listener = (HttpURLConnection) new URL(live).openConnection();
        InputStream in = listener.getInputStream();
        // Reading some bytes makes sure the connection is open and counted before the lookup runs.
        assertTrue(in.read(new byte[1024]) > 0);

        Result result = lookUp(live, false);

        assertEquals(1, result.calls);
        ShoutcastInfo info = result.info;
        // These come from the server's page; current, peak and unique listeners are 1 because of
        // the single connection opened above.
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(1, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("remote1.wav", info.getSongTitle());
    }

    @Test
    public void songTitleKeepsItsCommas() {
        // Fields are taken by position: current listeners, server status, peak, max, unique
        // listeners, bitrate, and everything after the sixth comma is the song title.
        ShoutcastInfo info = MetadataLoadTask.parse("<html><body>3,0,5,10,2,64,Band, The - Song</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.serverStatus);
        assertEquals(64, info.bitrate);
        assertEquals("Band, The - Song", info.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusLineIsReportedWithItsStream() throws Exception {
        String stream = serve("<html><body>Stream not found</body></html>", 0);
        Result result = lookUp(stream, false);
        assertEquals(1, result.calls);
        assertNull(result.info);
        // A page that is not a status line gives error type -1, with the stream URI passed in the
        // html argument.
        assertEquals(-1, result.errorType);
        assertEquals(stream, result.html);
    }

    @Test
    public void emptyPageIsUnreadable() throws Exception {
        Result result = lookUp(serve("", 0), false);
        assertEquals(1, result.calls);
        // An empty body gives error type -3.
        assertEquals(-3, result.errorType);
    }

    @Test
    public void unreachableServerIsAnotherError() throws Exception {
        serve("", 0);
        int port = pageServer.getAddress().getPort();
        // The server is stopped after its port is read, so the lookup hits a closed port and gets
        // error type -2.
        pageServer.stop(0);
        pageServer = null;
        Result result = lookUp("http://127.0.0.1:" + port + "/stream", false);
        assertEquals(1, result.calls);
        assertEquals(-2, result.errorType);
    }

    @Test
    public void cancelledLookupDeliversNothing() throws Exception {
        // The 500 ms delay lets the cancel land while the page is still pending; a cancelled task
        // calls neither listener method.
        Result result = lookUp(serve("<html><body>1,1,1,32,1,128,Song</body></html>", 500), true);
        assertEquals(0, result.calls);
    }
}
