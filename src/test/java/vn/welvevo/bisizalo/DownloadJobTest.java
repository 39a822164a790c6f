/*
 * Robolectric tests for downloads started from the web page through the JavaScript bridge, run
 * against a JDK HttpServer on a loopback port. The server records the Authorization and Cookie
 * headers of each request, keyed by the Host header plus the path. It answers .pdf paths with an
 * HTML login page and every other path with PNG bytes labelled application/octet-stream. The tests
 * check MediaStore inserts, toasts and which headers reached which host. waitFor and bridgeOf are
 * static so the other test classes can reuse them.
 */
package vn.welvevo.bisizalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    /**
     * The first four bytes match sniffMime's PNG check, so the helper resolves image/png even
     * though the server sends a generic binary type.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};

    private HttpServer server;
    /**
     * Concurrent maps, because the server's handler thread writes them while the test thread reads
     * them.
     */
    private final Map<String, String> authHeaders = new ConcurrentHashMap<>();
    private final Map<String, String> cookieHeaders = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which tests read back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            authHeaders.put(exchange.getRequestHeaders().getFirst("Host") + path, auth == null ? "" : auth);
            cookieHeaders.put(exchange.getRequestHeaders().getFirst("Host") + path, cookie == null ? "" : cookie);
            // .pdf paths get an HTML page with a text/html type, which the download code must
            // refuse as an error page instead of saving.
            boolean html = path.endsWith(".pdf");
            byte[] body = html ? "<!DOCTYPE html><html><body>Login</body></html>".getBytes(StandardCharsets.UTF_8) : PNG;
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs up to 200 rounds of idling the main looper and sleeping 25 ms, about 5 s in total, then
     * idles once more. It does not fail on timeout; callers assert afterwards.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The bridge is the object MainActivity registered on its WebView under this name, read back
     * through the shadow WebView.
     */
    static MainActivity.BisizaloAndroidBridge bridgeOf(MainActivity activity) {
        return (MainActivity.BisizaloAndroidBridge) shadowOf(MainActivityStartTest.webViewOf(activity))
                .getJavascriptInterface("BisizaloAndroidBridge");
    }

    /** Job 4: a file from the page is saved through MediaStore under Pictures/Bisizalo; an HTML page is refused. */
    @Test
    public void downloadSavesImageAndRefusesHtmlPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        int port = server.getAddress().getPort();

        // The "%20" in the path must come back as a space in the saved name, and the query must
        // not appear in it.
        bridgeOf(activity).downloadMedia("http://127.0.0.1:" + port + "/media/photo%20one.png?sig=1", "", "");
        // Saving runs off the main thread, so the test waits for the success toast before reading
        // the inserts.
        waitFor(() -> ShadowToast.getLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Đã lưu"));

        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Exactly one MediaStore insert is expected, carrying the name, type and Pictures folder
        // that the helper chose.
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("photo one.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/Bisizalo", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(activity.getString(R.string.image_saved_success, "photo one.png"), ShadowToast.getTextOfLatestToast());

        bridgeOf(activity).downloadMedia("http://127.0.0.1:" + port + "/files/report.pdf", "", "");
        // The HTML body served for the .pdf path must yield the session-expired message.
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("Session expired"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Session expired"));
        // The insert count is unchanged, so the refused page was never written to MediaStore.
        assertEquals(1, resolver.getInsertStatements().size());
    }

    /** Job 3: the auth token and the portal's session cookie go only to the app's own host. */
    @Test
    public void authTokenOnlySentToOwnHost() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the cookie store a session cookie for the app's own web URL, which must be sent
        // only to that host.
        CookieManager.getInstance().setCookie(MainActivity.BISIZALO_WEB_URL, "sid=portal");
        bridgeOf(activity).setAuthToken("tok123");
        int port = server.getAddress().getPort();
        // Both requests reach the same local server; only the host name differs, and the server
        // records it through the Host header.
        bridgeOf(activity).downloadMedia("http://admin.chatportal.example:" + port + "/api/zalo/a.png", "", "");
        bridgeOf(activity).downloadMedia("http://127.0.0.1:" + port + "/b.png", "", "");
        // Waits until both downloads have finished, so no request is still running when the server
        // stops.
        waitFor(() -> ShadowToast.shownToastCount() >= 4); // both saved: nothing runs on into the next test
        assertEquals("Bearer tok123", authHeaders.get("admin.chatportal.example:" + port + "/api/zalo/a.png"));
        // "" means the request arrived without the header, while null would mean no request
        // reached that host at all.
        assertEquals("", authHeaders.get("127.0.0.1:" + port + "/b.png"));
        assertEquals("sid=portal", cookieHeaders.get("admin.chatportal.example:" + port + "/api/zalo/a.png"));
        assertEquals("", cookieHeaders.get("127.0.0.1:" + port + "/b.png"));
    }
}
