/*
 * Runs one JDK HttpServer per process, and gives each request a daemon thread from a cached pool,
 * so every open /live stream keeps its own thread until the client drops or the thread is
 * interrupted. The live handlers and the status page share the current, peak and per-address
 * counts under the object's monitor. stop() interrupts those threads through shutdownNow and
 * clears the singleton, so a later start() builds a new server.
 */
package com.obletra.elavemmusica;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio server the playlists point at, run in-process on 127.0.0.1 at
 * the port of R.string.stream_server_url. It serves
 * - /live: a live stream, an endless 440 Hz tone (8 kHz 8-bit mono WAV, sent in real time);
 * - /7.html: the Shoutcast-style status of /live, CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE,
 *   where the listeners are the open /live connections and the unique ones their client addresses;
 * - any other path: the app's asset of that path, as a remote file.
 */
final class StreamServer {

    private static final int RATE = 8000;
    private static StreamServer running;

    /** The MAX field of the status page. */
    volatile int maxListeners = 32;
    final String title = "Live tone";

    private final Context context;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StreamServer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    /** Starts the server, or returns the one already running. */
    static synchronized StreamServer start(Context context) throws IOException {
        if (running == null) running = new StreamServer(context.getApplicationContext());
        return running;
    }

    private StreamServer(Context context) throws IOException {
        this.context = context;
        int port = Uri.parse(context.getString(R.string.stream_server_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/live")) live(exchange);
                else if (path.equals("/7.html")) status(exchange);
                else asset(exchange, path.substring(1));
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (running == this) running = null;
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = current + ",1," + peak + "," + maxListeners + "," + listeners.size() + "," + (RATE * 8 / 1000) + "," + title;
        }
        send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void asset(HttpExchange exchange, String path) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(path)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) body.write(buffer, 0, read);
        } catch (IOException e) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, path.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream", body.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void live(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(client, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] second = new byte[RATE];
            for (int i = 0; i < RATE; i++) second[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / RATE));
            while (!Thread.currentThread().isInterrupted()) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // the server stopped
        } finally {
            synchronized (this) {
                current--;
                listeners.computeIfPresent(client, (address, count) -> count > 1 ? count - 1 : null);
            }
        }
    }

    /** A WAV header with the largest sizes, for a stream without end. */
    private static byte[] wavHeader() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }
}
