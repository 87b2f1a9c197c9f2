// Stand-in, for tests only: the release-info server that AppUpdateChecker asks for version.json.
// It serves the status and body its caller gives on 127.0.0.1 with the JDK's HTTP server, and
// sends every https URL in this JVM to the same path on it, so the app's fixed URL stays as it is.
package com.rallerel.musicapp.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReleaseInfoServer implements AutoCloseable {
    // A system property, as Robolectric may load this class in more than one class loader, while
    // the JVM takes a URL stream handler factory only once.
    private static final String PORT_PROPERTY = "releaseinfo.stub.port";

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile int status = 404;
    private volatile String body = "";

    public ReleaseInfoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        boolean redirected = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        if (!redirected) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHandler() : null);
        }
    }

    public void serve(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int requestCount() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static final class LocalHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // The request goes out as plain http to this server, whatever host and port the https
            // URL named, unlike a real https connection, which reaches that host over TLS.
            return new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + url.getFile()).openConnection();
        }
    }
}
