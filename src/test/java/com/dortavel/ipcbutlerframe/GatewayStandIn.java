/*
 * Serves in-memory bodies over HTTP on a free loopback port for tests that download from a
 * gateway. serve registers or replaces a path's body, url builds its full address, and close stops
 * the server and its threads.
 */
package com.dortavel.ipcbutlerframe;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * The platform's HTTP gateway on a loopback port: it answers GET of each path given with its
 * body (with an ETag), the bodies of paths ending in ".slow" in 64 KiB pieces 20 ms apart.
 */
public final class GatewayStandIn implements AutoCloseable {

    private final HttpServer server;

    /**
     * A concurrent map lets tests add bodies while handler threads read them.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    private final ExecutorService threads = Executors.newFixedThreadPool(4);

    public GatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // Unknown paths get 404 with length -1, which sends no body; the exchange is
                // closed here because no response stream is opened.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The ETag depends only on the body length, so two bodies of equal size share the same
            // one.
            exchange.getResponseHeaders().add("ETag", "\"etag-" + body.length + "\"");
            exchange.sendResponseHeaders(200, body.length);
            boolean slow = exchange.getRequestURI().getPath().endsWith(".slow");
            try (OutputStream out = exchange.getResponseBody()) {
                // Pieces are 65536 bytes with a shorter last piece: a 150000 byte body goes out as
                // 65536, 65536 and 18928 bytes.
                for (int i = 0; i < body.length; i += 65536) {
                    out.write(body, i, Math.min(65536, body.length - i));
                    // Only slow paths flush each piece and pause, which spreads a 1 MiB body over
                    // 16 pieces and about 320 ms.
                    if (slow) {
                        out.flush();
                        Thread.sleep(20);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a cancelled download)
            }
        });
        server.setExecutor(threads);
        server.start();
    }

    /**
     * Returns this so that several paths can be chained.
     */
    public GatewayStandIn serve(String path, byte[] body) {
        bodies.put(path, body);
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}
