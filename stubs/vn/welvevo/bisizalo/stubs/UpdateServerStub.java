/*
 * Stand-in for the Bisizalo update server (admin.updates.example), which cannot be reached here.
 * An HTTPS server on 127.0.0.1:443 (stubs/hosts points the host name here) with a self-signed key made
 * at start and trusted by this JVM; it serves the version JSON on the primary, fallback and API paths,
 * computed from the APK it serves (size and real MD5), and the APK itself.
 */
package vn.welvevo.bisizalo.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServerStub {

    public static final String PRIMARY_PATH = "/downloads/bisizalo-version.json";

    private final HttpsServer server;
    /** Paths that answer HTTP 503, to make an endpoint fail. */
    public final Set<String> failingPaths = new HashSet<>();
    /** When set, the JSON names this MD5 instead of the APK's real one. */
    public volatile String md5Override;

    public UpdateServerStub(byte[] apk, int versionCode, String versionName, String releaseNotes) throws Exception {
        File keyStoreFile = File.createTempFile("bisizalo-update", ".p12");
        keyStoreFile.delete();
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=admin.updates.example", "-ext", "SAN=dns:admin.updates.example",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int status = 200;
            if (failingPaths.contains(path)) {
                status = 503;
                body = "unavailable".getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".apk")) {
                body = apk;
                exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            } else if (path.endsWith("version.json") || path.equals("/api/zalo/version")) {
                String md5 = md5Override != null ? md5Override : md5Hex(apk);
                body = ("{\"bisizaloApk\":{\"packageName\":\"vn.welvevo.bisizalo\",\"apkVersionCode\":" + versionCode
                        + ",\"apkVersionName\":\"" + versionName + "\",\"apkUrl\":\"https://admin.updates.example/downloads/Bisizalo.apk\""
                        + ",\"releaseNotes\":\"" + releaseNotes + "\",\"fileSize\":" + apk.length
                        + ",\"md5\":\"" + md5 + "\"}}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
