// Stand-in for the BrireVex sync server and the mod CDNs, which cannot be had here: serves a
// folder's files on 127.0.0.1 and signs them as the real server signs its manifest.
// Usage: SyncServer <folder> <port>
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SyncServer {
    /** Private half (PKCS#8) of the pair whose public half is src/main/resources/milestonesync/public.key. */
    private static final String PRIVATE_KEY = "MC4CAQAwBQYDK2VwBCIEIA6O4djG5OCcrgq1D3C/Yfdi0/lxedpwtnp0Z9CqDKc+";

    private SyncServer() {}

    /** Starts serving root on 127.0.0.1:port (0 takes a free port); stop it with stop(0). */
    public static HttpServer start(Path root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(root.toAbsolutePath().normalize(), exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.substring(1)).normalize();
        byte[] body = null;
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            // A .sig file in the folder is served as it is, so a bad signature can be tried.
            body = Files.readAllBytes(file);
        } else if (path.endsWith(".sig")) {
            Path signed = root.resolve(path.substring(1, path.length() - 4)).normalize();
            if (signed.startsWith(root) && Files.isRegularFile(signed)) {
                body = sign(Files.readAllBytes(signed)).getBytes(StandardCharsets.US_ASCII);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sign(byte[] data) throws IOException {
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initSign(KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            sig.update(data);
            return Base64.getEncoder().encodeToString(sig.sign());
        } catch (Exception e) {
            throw new IOException("signing failed", e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
