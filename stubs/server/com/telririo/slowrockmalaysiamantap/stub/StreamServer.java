package com.telririo.slowrockmalaysiamantap.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio and the web servers the playlists name, for runs and tests on
 * 127.0.0.1 (port 8765 unless told otherwise). It serves:
 * - /stream and any path under /live/: a live stream, endless bytes at the set bitrate for as
 *   long as the listener stays connected;
 * - /7.html (also under a stream path): the Shoutcast status line of that stream, counted from
 *   its own open stream connections and its fixed max listeners, bitrate and song title;
 * - any other path: a plain file from the folder it is given (a podcast feed, remote tracks).
 */
public final class StreamServer
{
    public static final int DEFAULT_PORT = 8765;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    // The address of each open stream connection.
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile boolean running;

    private final int maxListeners = 32;
    // In kbit/s: reported in the status line and the pace of the stream's bytes.
    private final int bitrate = 128;
    private final String songTitle = "";


    public StreamServer(File folder) throws IOException
    {
        this(folder, DEFAULT_PORT);
    }


    // Port 0 takes any free port; getPort() tells which.
    public StreamServer(File folder, int port) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
    }


    public StreamServer start()
    {
        running = true;
        server.start();
        return this;
    }


    public void stop()
    {
        running = false;
        server.stop(0);
        threads.shutdownNow();
    }


    public int getPort()
    {
        return server.getAddress().getPort();
    }


    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/7.html"))
                sendStatus(exchange);
            else if (path.equals("/stream") || path.startsWith("/live/"))
                sendStream(exchange);
            else
                sendFile(exchange, path);
        }
        finally
        {
            exchange.close();
        }
    }


    private void sendStatus(HttpExchange exchange) throws IOException
    {
        String line;
        synchronized (listeners)
        {
            // Stream status is always 1, and max listeners, bitrate and song title are fixed
            // fields, while a real Shoutcast server reports its configured and current values.
            line = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
        }
        send(exchange, 200, "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + line + "</body></html>");
    }


    private void sendStream(HttpExchange exchange) throws IOException
    {
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (listeners)
        {
            if (listeners.size() >= maxListeners)
            {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A tenth of a second of silence at a time, until the listener leaves or the server stops.
            while (running)
            {
                // The bytes are zeros sent as audio/mpeg, not encoded audio as a real stream
                // sends; at 128 kbit/s each write is 128 * 1000 / 8 / 10 = 1600 bytes.
                out.write(new byte[bitrate * 1000 / 8 / 10]);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener left, or the server is stopping.
        }
        finally
        {
            synchronized (listeners)
            {
                listeners.remove(listener);
            }
        }
    }


    private void sendFile(HttpExchange exchange, String path) throws IOException
    {
        File file = new File(folder, path).getCanonicalFile();
        // Only files inside the folder are served.
        if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator))
        {
            send(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), exchange.getResponseBody());
    }


    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
