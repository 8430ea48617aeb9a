/*
 * A stand-in for the app's update host, update.vendor.example; it is not that host. It serves the
 * files of one folder over HTTPS on loopback (404 for a missing file), with a self-signed key that
 * the JDK's keytool makes on the first run in target/update-server/. See README.md beside it.
 *
 * Run from the project root: java stubs/update-server/UpdateServer.java <folder> [port]
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reuses the key and trust stores in target/update-server when both files exist, and otherwise has
 * keytool rebuild both, then loads the key store for TLS and answers every request with the same
 * handler, whatever its method. A request path is resolved under the folder and normalized, so a
 * path that leads outside the folder gets 404. The content type comes only from the file's
 * extension.
 */
public class UpdateServer {
    static final String HOST = "update.vendor.example";
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/update-server/UpdateServer.java <folder> [port]");
            System.exit(2);
        }
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path state = Paths.get("target", "update-server").toAbsolutePath();
        Path key = state.resolve("standin-key.p12");
        Path trust = state.resolve("standin-trust.p12");
        if (!Files.isRegularFile(key) || !Files.isRegularFile(trust)) makeKey(state, key, trust);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            int status = file.startsWith(root) && Files.isRegularFile(file) ? 200 : 404;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
            if (status == 404) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                String name = file.getFileName().toString();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".gz") ? "application/gzip"
                        : name.endsWith(".json") || name.endsWith(".sig") ? "application/json"
                        : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("serving " + root + " as https://" + HOST + ":" + port + "/");
        System.out.println("trust store " + trust + " (password " + PASSWORD + ")");
    }

    /** keytool makes the self-signed key, then a trust store holding only its certificate. */
    static void makeKey(Path state, Path key, Path trust) throws Exception {
        Files.createDirectories(state);
        Files.deleteIfExists(key);
        Files.deleteIfExists(trust);
        Path cert = state.resolve("standin.pem");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-keystore", key.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", key.toString(),
                "-storepass", PASSWORD, "-file", cert.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO()
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", command));
    }
}
