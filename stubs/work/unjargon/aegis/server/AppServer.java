// Stand-in for the app's own server (https://app.example), which cannot be reached from here: a
// small HTTP server on 127.0.0.1 that accepts the push registrations (PUT/DELETE
// /api/contact/{id}/push) and the incoming-call acks (POST .../ack) and keeps what it received.
// Point the app at it with -Daegis.origin=<origin()> before NativePushRegistry is loaded.
package work.unjargon.aegis.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {
    private static final Pattern PUSH = Pattern.compile("^/api/contact/([^/]+)/push$");
    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, String> registrations = new HashMap<>();

    public record Received(String method, String path, String authorization, String body) {
    }

    private AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static AppServer start() throws IOException {
        AppServer app = new AppServer();
        app.server.start();
        return app;
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Last PUT body per contact; a DELETE removes the contact. */
    public synchronized Map<String, String> registrations() {
        return new HashMap<>(registrations);
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Waits until at least count requests have arrived, then returns them all. */
    public synchronized List<Received> await(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream input = exchange.getRequestBody()) {
            body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher push = PUSH.matcher(path);
        boolean known = push.matches() && (method.equals("PUT") || method.equals("DELETE"))
                || method.equals("POST") && path.startsWith("/api/") && path.endsWith("/ack");
        synchronized (this) {
            received.add(new Received(method, path,
                    exchange.getRequestHeaders().getFirst("Authorization"), body));
            if (known && method.equals("PUT")) registrations.put(push.group(1), body);
            if (known && method.equals("DELETE")) registrations.remove(push.group(1));
            notifyAll();
        }
        exchange.sendResponseHeaders(known ? 204 : 404, -1);
        exchange.close();
    }
}
