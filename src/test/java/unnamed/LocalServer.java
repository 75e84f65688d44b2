package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/** Test HTTP server on 127.0.0.1 with fixed answers per path; keeps POST bodies and the last request headers. */
final class LocalServer {
    final HttpServer server;
    final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Volatile because handlers run on the server's threads while the test reads from its own.
     */
    volatile Headers lastHeaders;
    /** Set-Cookie values sent with every answer. */
    final List<String> cookies = new CopyOnWriteArrayList<>();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers path with status and body; a non-null location becomes the Location header. */
    void answer(String path, int status, String location, String body) {
        // Answering the same path twice throws IllegalArgumentException, since createContext
        // refuses a path that already has a context.
        server.createContext(path, ex -> {
            lastHeaders = ex.getRequestHeaders();
            byte[] request = ex.getRequestBody().readAllBytes();
            if ("POST".equals(ex.getRequestMethod())) posts.add(path + "?" + new String(request, UTF_8));
            if (location != null) ex.getResponseHeaders().add("Location", location);
            for (String cookie : cookies) ex.getResponseHeaders().add("Set-Cookie", cookie);
            byte[] bytes = body.getBytes(UTF_8);
            // An empty body is sent as -1, meaning no body; a length of 0 would mean chunked
            // encoding.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
    }

    void stop() {
        // Stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }
}
