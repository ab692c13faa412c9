/*
 * Stand-in for the remote audio host and the live stream's Shoutcast server: a small local HTTP
 * server (com.sun.net.httpserver) for the playlist entries at http://127.0.0.1:<port>/.
 *
 *   GET /<name>   a file of the root folder (audio/mpeg for .mp3, audio/x-wav for .wav,
 *                 audio/x-mpegurl for .m3u), 404 if there is none
 *   GET /live     an endless audio stream (audio/mpeg): the bytes of the root's first audio file
 *                 (by name, .mp3 before .wav) sent over and over at 128 kbit/s
 *   GET /7.html   Shoutcast-style status page of /live:
 *                 <html><body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *                 from the server's own state (open /live connections, status 1, the most seen at
 *                 once, the setting media.server.max.listeners (default 32), distinct client
 *                 addresses, 128, the name of the looped file)
 *
 * main() reads the port from the system property media.server.port (default 8089, the port the
 * playlist arrays name) and the folder from media.server.root (default stubs/media).
 */
package com.evnotro.nickyjamnewsongs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {

    private static final int BITRATE_KBPS = 128;
    /** Bytes sent every 250 ms, for BITRATE_KBPS. */
    private static final int LIVE_CHUNK = BITRATE_KBPS * 1000 / 8 / 4;

    private final int port;
    private final File root;
    private final int maxListeners = Integer.getInteger("media.server.max.listeners", 32);
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    public MediaServer(int port, File root) {
        this.port = port;
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = new MediaServer(Integer.getInteger("media.server.port", 8089),
                new File(System.getProperty("media.server.root", "stubs/media")));
        server.start();
        System.out.println("MediaServer: serving " + server.root.getAbsolutePath() + " at http://127.0.0.1:"
                + server.getPort() + "/");
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * The port listened on (the one chosen by the system when 0 was given).
     */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
        } else if ("/live".equals(path)) {
            serveLive(exchange);
        } else if ("/7.html".equals(path)) {
            String page;
            synchronized (this) {
                File song = liveFile();
                page = "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                        + uniqueListeners.size() + "," + BITRATE_KBPS + "," + (song != null ? song.getName() : "")
                        + "</body></html>";
            }
            send(exchange, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else {
            String name = path.substring(1);
            File file = new File(root, name);
            if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                send(exchange, contentType(name), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        File song = liveFile();
        if (song == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(song.toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", song.getName());
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int offset = 0;
            while (running && bytes.length > 0) {
                int count = Math.min(LIVE_CHUNK, bytes.length - offset);
                out.write(bytes, offset, count);
                out.flush();
                offset = (offset + count) % bytes.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    // The file looped by /live: the first .mp3 of the root by name, else the first .wav.
    private File liveFile() {
        File[] files = root.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (String extension : new String[] {".mp3", ".wav"}) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(extension)) {
                    return file;
                }
            }
        }
        return null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
