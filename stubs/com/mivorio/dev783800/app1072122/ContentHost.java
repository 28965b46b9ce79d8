package com.mivorio.dev783800.app1072122;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote hosts of the sample content (podcast feeds, audio files, live stream
 * status pages), which can't be reached here: a small HTTP server on this machine that serves
 * the files of one folder, stubs/content by default. Its port is the setting "content.port"
 * (a system property, 8765 by default; 0 picks a free one).
 */
public class ContentHost {

    public static final int DEFAULT_PORT = Integer.getInteger("content.port", 8765);

    private final HttpServer server;

    public ContentHost(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(body);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Serves stubs/content on the default port. */
    public static ContentHost start() throws IOException {
        return new ContentHost(new File("stubs/content"), DEFAULT_PORT);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }
}
