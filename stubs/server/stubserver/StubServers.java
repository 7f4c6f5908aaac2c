// Stand-in for the app's https hosts (updates.example, portal.example): one local HttpsServer on 127.0.0.1:443.
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.*;
import javax.net.ssl.*;

public final class StubServers {
    private static StubServers instance;
    public final UpdateServer updates = new UpdateServer();
    public final PushServer push = new PushServer();

    private StubServers() {}

    /** Binds once per JVM. The server is kept in the system properties, as each Robolectric sandbox loads its own copy of this class; the last caller's copy answers. */
    public static synchronized StubServers start() {
        if (instance == null) instance = new StubServers();
        synchronized (System.getProperties()) {
            HttpsServer server = (HttpsServer) System.getProperties().get("stubserver");
            if (server == null) System.getProperties().put("stubserver", server = bind());
            else server.removeContext("/");
            server.createContext("/", instance::handle);
        }
        return instance;
    }

    public synchronized void reset() {
        updates.reset();
        push.reset();
    }

    private static HttpsServer bind() {
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "stubpass".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "stubpass".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS"); // Conscrypt's under Robolectric: the JDK's fails beside it
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            pool.submit(server::start).get(); // started on a daemon thread, its dispatcher thread is a daemon too
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stub server cannot start on 127.0.0.1:443", e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Reply r = switch (String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0].toLowerCase(Locale.ROOT)) {
                case "updates.example" -> updates.answer(path);
                case "portal.example", "www.portal.example" -> push.answer(path, ex.getRequestHeaders().getFirst("Cookie"), ex.getRequestBody().readAllBytes());
                default -> new Reply(404, "text/plain", "");
            };
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        }
    }

    record Reply(int status, String type, byte[] body) {
        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
