// Stand-in for outside code that can't be had here (README, "Stand-ins").
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's CDN (a CloudFront distribution with signed URLs): an HTTPS file server on
 * localhost:8443 serving stubs/cdn/files (relative to the working directory, the project root).
 * Each request must carry Expires, Signature and Key-Pair-Id in CloudFront's canned-policy form,
 * signed (SHA1withRSA) with the private key in src/main/res/raw/keys, whose public key is
 * stubs/cdn/public.pem: a bad, missing or expired signature or another key-pair id gives 403, a
 * missing file 404. Its TLS certificate (self-signed, for localhost) is in stubs/cdn/cdn.p12.
 */
public class CdnServer {

    private static final String DIR = "stubs/cdn";
    private static final char[] STORE_PASSWORD = "localcdn".toCharArray();
    private static final String KEY_PAIR_ID = "APKALOCALCDN0001";
    private static CdnServer running;

    private final HttpsServer server;
    private final PublicKey publicKey;

    /** Starts the server once; later calls return the running one. */
    public static synchronized CdnServer start() throws Exception {
        if (running == null) running = new CdnServer();
        return running;
    }

    public synchronized void stop() {
        server.stop(0);
        running = null;
    }

    /** Makes HttpsURLConnection in this JVM trust the server's certificate (and only it). */
    public static void trustForThisRun() throws Exception {
        KeyStore store = keyStore();
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("cdn", store.getCertificate(store.aliases().nextElement()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("localhost"));
    }

    private CdnServer() throws Exception {
        String pem = new String(Files.readAllBytes(new File(DIR, "public.pem").toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(DIR, "cdn.p12"))) {
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body = new byte[0];
        String name = exchange.getRequestURI().getRawPath().substring(1);
        File file = new File(DIR + "/files", name);
        if (!signatureValid(exchange)) {
            status = 403;
        } else if (name.contains("/") || !file.isFile()) {
            status = 404;
        } else {
            status = 200;
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".ogg") ? "audio/ogg" : "image/webp");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean signatureValid(HttpExchange exchange) {
        try {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            long expires = Long.parseLong(query.get("Expires"));
            if (!KEY_PAIR_ID.equals(query.get("Key-Pair-Id")) || expires * 1000 <= System.currentTimeMillis()) return false;

            String resource = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
            String policy = "{\"Statement\":[{\"Resource\":\"" + resource
                    + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(policy.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(
                    query.get("Signature").replace('-', '+').replace('_', '=').replace('~', '/')));
        } catch (Exception e) {
            return false;
        }
    }
}
