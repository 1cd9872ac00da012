/*
 * Serves text from memory over HTTP on a loopback port that the system picks, and builds small RSS
 * documents for tests to serve. put and serveFeed fill a path-to-body map that the handler reads
 * for every request, and url builds addresses from the port actually bound. Once constructed the
 * server is already running, so close() must be called when the test ends. resetDatabase clears a
 * static field of the app's database helper so that the next test does not get the previous one.
 */
package com.lanrelio.audionews.library;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: an HTTP server on 127.0.0.1 serving the files put into it (404 for others), and the
 * reset of the app's database singleton between Robolectric tests.
 */
public class FeedServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * A concurrent map, because the server's dispatcher thread reads it while the test thread adds
     * files.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();

    public FeedServer() throws IOException {
        // Port 0 makes the system pick a free port, which url() reads back after binding; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath leaves out the query string, so a request for /a.xml?x=1 is answered with
            // the body stored under /a.xml.
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Only paths ending in .html are sent as HTML; every other path, including unknown
            // ones, is labelled XML.
            String type = exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "application/xml";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // A length of -1 tells the server there is no body, so a missing path gets 404 with
            // nothing sent, and a path put with "" gets 200 and no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Serves a feed file of src/test/resources/feeds at /name and returns its URL. */
    public String serveFeed(String name) throws IOException {
        // The name must exist under /feeds on the test classpath.
        try (java.io.InputStream in = FeedServer.class.getResourceAsStream("/feeds/" + name)) {
            return put("/" + name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Serves the text at the path and returns its URL. */
    public String put(String path, String body) {
        files.put(path, body);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static String rss(String title, String... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
                .append(title).append("</title><link>http://example.org/</link><language>en</language>");
        for (int i = 0; i < items.length; i++) {
            sb.append("<item><title>").append(items[i]).append("</title><link>http://127.0.0.1/")
                    .append(title.replace(' ', '_')).append('/').append(i)
                    .append(".html</link><description>About ").append(items[i])
                    .append(".</description><pubDate>Tue, 15 Dec 2026 10:0").append(i).append(":00 GMT</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Robolectric gives each test a new application and data folder, so the open helper goes. */
    public static void resetDatabase() throws Exception {
        Class<?> helper = Class.forName("com.lanrelio.audionews.library.db.ArticlesDB$ArticlesOpenHelper");
        // The field is static, so it is read and written with a null target; setAccessible allows
        // the write whatever its access modifier.
        Field instance = helper.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
