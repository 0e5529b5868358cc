/*
 * Stand-in for the remote media servers and the Shoutcast server the app plays from; used by the
 * tests and the start. An HTTP server on 127.0.0.1 (port: system property stub.port, default 8765)
 * that serves the files of its media folder stubs/server/media, a live stream at /stream and a
 * Shoutcast v1 status page at /stream/7.html computed from its own state.
 *
 * The media folder holds short sine tones made with sox (22050 Hz mono, 32 kbit/s mp3):
 * tone-a.mp3 (2 s, 440 Hz), tone-b.mp3 (2 s, 660 Hz), stream.mp3 (1 s, 550 Hz, looped by /stream);
 * playlist.m3u (extended M3U naming tone-a and tone-b by their http://localhost:8765/ URLs) and
 * page.html (a page of a MIME type the app must refuse as audio).
 *
 * Run it alone with: java -cp target/test-classes com.Valrotro.DJ.Aisyah.Super.Bass.stub.StubServer
 */
package com.Valrotro.DJ.Aisyah.Super.Bass.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static StubServer instance;

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 32;
    private static final String SONG_TITLE = "Tone Stream";

    private final HttpServer server;
    private final Path media;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    private StubServer(int port, Path media) throws IOException {
        this.media = media.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
    }

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                StubServer s = new StubServer(Integer.getInteger("stub.port", 8765),
                        Paths.get("stubs/server/media"));
                // The dispatcher thread takes its daemon flag from the thread that starts it.
                Thread starter = new Thread(s.server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                instance = s;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return instance;
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void serveFile(HttpExchange ex) throws IOException {
        Path file = media.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(media) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private void serveStream(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/7.html")) {
            send(ex, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!path.equals("/stream")) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // An Icy-MetaData request header is ignored, so no song titles are interleaved into the
        // audio.
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        byte[] loop = Files.readAllBytes(media.resolve("stream.mp3"));
        ex.sendResponseHeaders(200, 0);
        // No listener cap is enforced, unlike a Shoutcast server, which turns away listeners
        // beyond its maximum.
        listenerJoined(ex.getRemoteAddress().getAddress().getHostAddress());
        // Endless body paced at the bitrate: a chunk of 1/4 s of audio, then a pause of 1/4 s.
        int chunk = BITRATE * 1000 / 8 / 4;
        try (OutputStream out = ex.getResponseBody()) {
            int pos = 0;
            while (true) {
                for (int n = 0; n < chunk; ) {
                    int len = Math.min(chunk - n, loop.length - pos);
                    out.write(loop, pos, len);
                    n += len;
                    pos = (pos + len) % loop.length;
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listenerLeft();
        }
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerLeft() {
        currentListeners--;
    }

    /** The classic Shoutcast v1 7.html line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    private synchronized String status() {
        // Stream status is always 1 and the title is fixed here, while a Shoutcast server reports
        // 0 with no source connected.
        return "<html><body>" + currentListeners + ",1," + peakListeners + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + SONG_TITLE
                + "</body></html>";
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server on " + instance.getUrl());
        Thread.currentThread().join();
    }
}
