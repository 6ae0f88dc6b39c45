package edu.buffalo.cse.phonelab.smartphonesexposed;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 that plays the servers that the app posts to: it keeps each request's
 * path and body.
 */
public class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

    public LocalServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
            requests.add(new String[] {exchange.getRequestURI().getPath(), body.toString("UTF-8")});
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The next request as {path, body}; fails after 20 seconds without one.
     */
    public String[] next() throws Exception {
        String[] request = requests.poll(20, TimeUnit.SECONDS);
        if (request == null) {
            throw new AssertionError("No request");
        }
        return request;
    }

    /**
     * How many requests have come and not yet been taken by next().
     */
    public int waiting() {
        return requests.size();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
