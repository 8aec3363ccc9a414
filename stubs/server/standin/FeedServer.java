package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the feed servers that the app names (the page feeds on www.facebook.com, the offers
 * feed on offers.example, the exchange page on www.myanmarexchangerate.com), which can't be
 * reached here. It serves files from a folder on 127.0.0.1, port 80 (HTTP) and 443 (HTTPS):
 * http(s)://host/path?query is the file root/host/path?query, and "/" is root/host/index.html;
 * anything else is 404. stubs/hosts points the names here, the TLS key is made by the build.
 */
public class FeedServer implements HttpHandler {

    private static volatile File root;
    private static boolean started;

    /** Starts the servers once per JVM and serves from folder from now on. */
    public static synchronized void serve(File folder) throws Exception {
        root = folder;
        if (started) {
            return;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", new FeedServer());
        http.start();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Robolectric may install Conscrypt first; the JDK's TLS then fails its handshake.
        SSLContext ssl = SSLContext.getInstance("TLS",
                Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new FeedServer());
        https.start();
        started = true;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        File file = new File(new File(root, host),
                (path.equals("/") ? "index.html" : path.substring(1)) + (query != null ? "?" + query : ""));
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
