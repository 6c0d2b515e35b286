/*
 * Stand-in for a SHOUTcast-style stream server, which cannot be had here. It loops the bytes of an
 * audio file on /stream at its bitrate, and serves the status page /7.html computed from its own
 * state: current listeners (open /stream connections), status, peak, max, unique listeners
 * (distinct addresses among them), bitrate and the song title it plays.
 * Run: java stubs/streamserver/StreamServer.java <port> <audio file> [title] [kbit/s] [max listeners]
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] audio;
    private final String title;
    private final int bitrate;
    private final int maxListeners;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    private StreamServer(int port, byte[] audio, String title, int bitrate, int maxListeners)
            throws IOException {
        this.audio = audio;
        this.title = title;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.setExecutor(executor);
        server.start();
    }

    public static StreamServer start(int port, Path audio, String title, int bitrate,
            int maxListeners) throws IOException {
        return new StreamServer(port, Files.readAllBytes(audio), title, bitrate, maxListeners);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-name", title);
        // One tenth of a second of audio at a time, looping over the file.
        int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            for (int at = 0; ; at = (at + chunk) % audio.length) {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String values;
        synchronized (this) {
            // The stream status is always 1 here, since this server is its own source. A SHOUTcast
            // server reports 0 while no source is connected.
            values = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners).size() + "," + bitrate + "," + title;
        }
        byte[] page = ("<html><body>" + values + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    public static void main(String[] args) throws IOException {
        Path audio = Paths.get(args[1]);
        String name = audio.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        start(Integer.parseInt(args[0]), audio, args.length > 2 ? args[2] : name,
                args.length > 3 ? Integer.parseInt(args[3]) : 64,
                args.length > 4 ? Integer.parseInt(args[4]) : 32);
        System.out.println("Streaming " + audio + " on http://localhost:" + args[0] + "/stream");
    }
}
