/*
 * Wraps the site at BISIZALO_WEB_URL in a single WebView and connects it to Android storage,
 * notifications, permissions and the system browser. onCreate sets up the views, the file-chooser
 * launcher, the permissions, the WebView settings, the two client classes and the JavaScript
 * interface, then loads a launch URL built from notification extras. On page load, an injected
 * script replaces Notification, window.open, anchor clicks and blob URL handling so that links,
 * downloads and notifications call BisizaloAndroidBridge. Every download path ends in
 * saveStreamToDevice, whether it comes from HTTP on a four-thread executor, from decoded data
 * URLs, or from chunked transfers kept in activeFileTransfers between begin, append and finish.
 * When a notification is tapped, its account and thread ids wait in the pendingNotif fields and
 * are retried into the page until the page reports them dispatched.
 */
package vn.welvevo.bisizalo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge methods run on a WebView background thread, while lifecycle and client callbacks run on
 * the UI thread. Fields touched from both sides are volatile or concurrent. View changes and
 * evaluateJavascript calls are posted back with runOnUiThread or webView.post.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set as the WebView user agent and also sent as the User-Agent header by the native HTTP path
     * and the DownloadManager fallback, so the server sees one client string on every route.
     * Together with wide viewport and overview mode, it gives the page its desktop layout.
     */
    public static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36";

    public static final String BISIZALO_WEB_URL = BisizaloUrlRouter.BISIZALO_WEB_URL;
    /**
     * Compared for exact equality by isBisizaloOriginUrl to decide whether main-site cookies and
     * the auth token go on a request. It is also pasted into the injected script, where
     * isInternalBisizaloTarget matches the page hostname against it.
     */
    private static final String BISIZALO_WEB_HOST = BisizaloUrlRouter.parseUrl(BISIZALO_WEB_URL).host;

    /**
     * onRequestPermissionsResult handles this code and NOTIFICATION_PERMISSION_REQ_CODE the same
     * way: it flushes cookies and pushes the notification state to the page.
     */
    private static final int PERMISSION_REQ_CODE = 1001;
    private static final int NOTIFICATION_PERMISSION_REQ_CODE = 1002;
    /**
     * Created in createNotificationChannels and used only for download-complete notifications.
     * Message notifications use the separate "bisizalo_messages" channel.
     */
    private static final String DOWNLOAD_CHANNEL_ID = "bisizalo_downloads";
    /**
     * The extras for account id and thread id are written by showNativeBisizaloNotification from
     * the notification tag. They are read back by buildBisizaloWebUrl on a fresh load and by
     * handleNotificationIntent when the page is already loaded.
     */
    private static final String EXTRA_NOTIF_ACCOUNT_ID = "bisizalo_account_id";
    private static final String EXTRA_NOTIF_THREAD_ID = "bisizalo_thread_id";
    /**
     * The preferences file holds only the UI language under PREF_UI_LANG. setPreferredUiLang
     * stores nothing except "vi" or "en".
     */
    private static final String PREFS_NAME = "bisizalo_app_prefs";
    private static final String PREF_UI_LANG = "preferred_ui_lang";

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ProgressBar progressBar;

    private LinearLayout errorLayout;
    private Button btnRetry;
    private MaterialButton btnUpdateError;
    private FrameLayout fullscreenContainer;
    /**
     * Non-null while a page element is shown fullscreen in fullscreenContainer. onBackPressed
     * checks it first so that Back leaves fullscreen before anything else happens.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The WebView callback waiting for a file choice. It must be answered exactly once.
     * onShowFileChooser cancels an older one with null before replacing it, and the launcher
     * result clears it after answering.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ActivityResultLauncher<Intent> fileChooserLauncher;

    private AppUpdateManager appUpdateManager;
    private View versionBadgeContainer;
    private View versionStatusDot;
    private TextView tvAppVersion;

    /**
     * Keyed by trimmed transfer id. An entry lives from beginFileTransfer until finish, abort or
     * onDestroy removes it. It is concurrent because appends arrive on the bridge thread while
     * onDestroy iterates on the UI thread.
     */
    private final Map<String, PendingFileTransfer> activeFileTransfers = new ConcurrentHashMap<>();
    /**
     * Runs HTTP downloads, base64 decoding and the save step of finished chunked transfers off the
     * UI thread. Four tasks can run at once and the rest queue. onDestroy shuts it down.
     */
    private final ExecutorService ioExecutor = Executors.newFixedThreadPool(4);
    /**
     * Guards the read-then-replace of lastObservedUnreadCount. Titles arrive both from
     * onReceivedTitle on the UI thread and from reportTitleUnread on the bridge thread, so two
     * updates could otherwise compare against the same previous count.
     */
    private final Object notificationLock = new Object();
    private volatile int lastObservedUnreadCount = 0;
    /**
     * Set each time a page-driven (aggressiveGroup) notification is posted.
     * handleObservedPageTitle passes it with a 4000 ms value to
     * BisizaloNotificationHelper.shouldNotifyForUnreadChange.
     */
    private volatile long lastDirectNotificationTimeMs = 0;
    /**
     * Holds the last value the page pushed from localStorage key 'bisizalo_auth_token'. While it
     * is empty, no Authorization or token headers are added to native download requests.
     */
    private volatile String latestAuthToken = "";

    // Các định danh cho luồng điều hướng thông báo sang đúng hội thoại
    private volatile String pendingNotifAccountId = null;
    /**
     * Non-null means a notification navigation is still waiting for the page. onPageFinished
     * restarts dispatching while it stays set, and a successful dispatch clears both fields.
     */
    private volatile String pendingNotifThreadId = null;

    /**
     * Order matters here. Channels must exist before any notification is posted. initViews must
     * assign webView before configureWebView touches it. registerForActivityResult must run during
     * onCreate, before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appUpdateManager = new AppUpdateManager(this);
        createNotificationChannels();
        initViews();

        setupFileChooserLauncher();
        checkAndRequestAppPermissions();
        configureWebView();

        // After a restore the WebView keeps its page. If no URL came back, a fresh launch load is
        // needed. Otherwise only the intent's notification extras are forwarded to the running
        // page, with no reload.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            if (webView.getUrl() == null || webView.getUrl().trim().isEmpty()) {
                loadBisizaloWeb(getIntent());
            } else {
                handleNotificationIntent(getIntent());
            }
        } else {
            loadBisizaloWeb(getIntent());
        }
    }

    /**
     * Wires the layout views. The update button and the version badge are null-checked because the
     * layout may leave them out. Both open the update prompt in forced mode.
     */
    private void initViews() {
        webView = findViewById(R.id.web_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        progressBar = findViewById(R.id.progress_bar);
        errorLayout = findViewById(R.id.error_layout);
        btnRetry = findViewById(R.id.btn_retry);
        fullscreenContainer = findViewById(R.id.fullscreen_container);
        btnUpdateError = findViewById(R.id.btn_update_error);
        if (btnUpdateError != null) {
            btnUpdateError.setOnClickListener(v -> appUpdateManager.checkAndPromptUpdate(this, true));
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.bisizalo_blue, R.color.bisizalo_accent);
        swipeRefreshLayout.setEnabled(false); // Tắt PullToRefresh

        // Retry hides the error screen that onReceivedError showed. It reloads with the current
        // intent so that any notification extras still select the conversation.
        btnRetry.setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            loadBisizaloWeb(getIntent());
        });

        versionBadgeContainer = findViewById(R.id.version_badge_container);
        versionStatusDot = findViewById(R.id.version_status_dot);
        tvAppVersion = findViewById(R.id.tv_app_version);
        if (tvAppVersion != null) {
            // appUpdateManager is assigned in onCreate before initViews runs. The BuildConfig name
            // is used only if the manager is null.
            String versionName = appUpdateManager != null ? appUpdateManager.getCurrentVersionName() : BuildConfig.VERSION_NAME;
            tvAppVersion.setText(getString(R.string.version_format, versionName));
        }
        if (versionBadgeContainer != null) {
            versionBadgeContainer.setOnClickListener(v -> appUpdateManager.checkAndPromptUpdate(this, true));
        }
        // Starts a background version check that may later turn the badge amber. onResume repeats
        // it.
        checkAppUpdateSilently();
    }

    /**
     * Turns the picker result into the Uri array WebView expects. Multi-select ClipData takes
     * priority over single getData. For example, three picked files give an array of length 3.
     * Cancellation or missing data yields null, which WebView reads as a cancelled selection.
     */
    private void setupFileChooserLauncher() {
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Nothing is waiting if onShowFileChooser already answered and cleared the
                    // callback, for example after a failed launch.
                    if (filePathCallback == null) return;
                    Uri[] results = null;
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        if (data.getClipData() != null) {
                            int count = data.getClipData().getItemCount();
                            results = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                results[i] = data.getClipData().getItemAt(i).getUri();
                            }
                        } else if (data.getData() != null) {
                            results = new Uri[]{data.getData()};
                        }
                    }
                    filePathCallback.onReceiveValue(results);
                    // Clearing the field stops onShowFileChooser from later sending null into a
                    // callback that has already been answered.
                    filePathCallback = null;
                }
        );
    }

    /**
     * Configures the WebView for the desktop site: JavaScript, DOM storage, zoom without on-screen
     * controls, autoplay without a gesture, and mixed content in compatibility mode. It also
     * enables cookies (including third-party ones), the bridge, both clients, image long-press
     * handling and the download listener.
     */
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(DESKTOP_USER_AGENT);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support makes window.open and target=_blank go through
        // BisizaloWebChromeClient.onCreateWindow instead of replacing the current page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        BisizaloAndroidBridge bridge = new BisizaloAndroidBridge();
        // The same bridge object is registered under two names. The injected script uses whichever
        // one exists, and triggerBlobDownloadInJs's fallback calls BisizaloAndroidBridge directly.
        webView.addJavascriptInterface(bridge, "BisizaloAndroidBridge");
        webView.addJavascriptInterface(bridge, "ZaloAndroidBridge");

        webView.setWebChromeClient(new BisizaloWebChromeClient());
        webView.setWebViewClient(new BisizaloWebViewClient());

        webView.setLongClickable(true);
        // Handles only long-presses on images, or links wrapping images, whose URL is not blank.
        // Returning false in every other case keeps WebView's default long-press behaviour, such
        // as text selection.
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result != null) {
                int type = result.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String imageUrl = result.getExtra();
                    if (imageUrl != null && !imageUrl.trim().isEmpty()) {
                        showImageOptionsDialog(imageUrl.trim());
                        return true;
                    }
                }
            }
            return false;
        });

        // WebView reports downloads it cannot render. The content length and user agent are
        // dropped, and the URL, disposition and MIME type go to handleWebViewDownloadStart.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            handleWebViewDownloadStart(url, contentDisposition, mimetype);
        });
    }

    /**
     * Loads the launch URL with no account or thread, because a null intent gives null ids.
     */
    private void loadBisizaloWeb() {
        loadBisizaloWeb(null);
    }

    /**
     * Clears the WebView cache, including disk files, before each launch load so the page and its
     * scripts are fetched again. Failures of the clear are ignored so the load still happens.
     */
    private void loadBisizaloWeb(Intent sourceIntent) {
        if (webView == null) return;
        try {
            webView.clearCache(true);
        } catch (Exception ignored) {
        }
        webView.loadUrl(buildBisizaloWebUrl(sourceIntent));
    }

    /**
     * A null intent or missing extras pass null ids. The current epoch milliseconds also go to
     * BisizaloUrlRouter.buildWebLaunchUrl with the base URL.
     */
    private String buildBisizaloWebUrl(Intent sourceIntent) {
        String accountId = sourceIntent != null ? sourceIntent.getStringExtra(EXTRA_NOTIF_ACCOUNT_ID) : null;
        String threadId = sourceIntent != null ? sourceIntent.getStringExtra(EXTRA_NOTIF_THREAD_ID) : null;
        return BisizaloUrlRouter.buildWebLaunchUrl(
                BISIZALO_WEB_URL,
                accountId,
                threadId,
                System.currentTimeMillis()
        );
    }

    /**
     * Returns a new Uri only when the router yields a non-null string that differs from the input,
     * and otherwise returns the same Uri. A null input gives null, so callers pass a parsed Uri
     * and can call toString on the result.
     */
    public static Uri extractTargetUri(Uri uri) {
        if (uri == null) return null;
        String originalUrl = uri.toString();
        String target = BisizaloUrlRouter.extractTargetUrl(originalUrl);
        if (target != null && !target.equals(originalUrl)) {
            return Uri.parse(target);
        }
        return uri;
    }

    public static boolean isInternalUrl(Uri uri) {
        if (uri == null) return false;
        return BisizaloUrlRouter.isInternalUrl(uri.toString());
    }

    /**
     * Picks a file name in order: the Content-Disposition filename from the helper, then
     * URLUtil.guessFileName. A name the helper flags as a generic placeholder is cleared to empty
     * so later steps derive their own. data: URLs are decoded natively, blob: URLs are read in
     * page JavaScript, and anything else goes to downloadFileToDevice.
     */
    private void handleWebViewDownloadStart(String url, String contentDisposition, String mimetype) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        String trimmedUrl = url.trim();
        String parsedFilename = BisizaloDownloadHelper.parseContentDispositionFilename(contentDisposition);
        String resolvedName = parsedFilename.isEmpty()
                ? URLUtil.guessFileName(trimmedUrl, contentDisposition, mimetype)
                : parsedFilename;
        if (BisizaloDownloadHelper.isGenericPlaceholderName(resolvedName)) {
            resolvedName = "";
        }
        if (trimmedUrl.startsWith("data:")) {
            saveBase64Data(trimmedUrl, resolvedName, mimetype);
            return;
        }
        if (trimmedUrl.startsWith("blob:")) {
            triggerBlobDownloadInJs(trimmedUrl, resolvedName, mimetype);
            return;
        }
        downloadFileToDevice(trimmedUrl, resolvedName, contentDisposition, mimetype);
    }

    /**
     * These are static, so the de-duplication below is shared by every instance of the activity in
     * the process. They are read and written without locking.
     */
    private static long sLastExternalOpenTime = 0L;
    private static String sLastExternalOpenUrl = "";

    private void openExternalBrowser(Uri uri) {
        if (uri == null) return;
        long now = System.currentTimeMillis();
        String uriStr = uri.toString();
        // Ngăn chặn mở cùng một link quá nhanh
        if (now - sLastExternalOpenTime < 1000L && uriStr.equals(sLastExternalOpenUrl)) {
            return;
        }
        sLastExternalOpenTime = now;
        sLastExternalOpenUrl = uriStr;

        try {
            // Đảm bảo giao thức hợp lệ để trình duyệt hệ thống chấp nhận mở
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                uri = Uri.parse("https://" + uri.toString());
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 1. Thử mở trực tiếp bằng startActivity
            try {
                startActivity(browserIntent);
                return;
            } catch (ActivityNotFoundException ignored) {
                // Xuôi xuống fallback hoặc hộp thoại chọn trình duyệt nếu startActivity thất bại
            }

            // 2. Chỉ định gói trình duyệt dự phòng nếu startActivity thất bại (main intent)
            String[] browserPackages = {
                    "com.android.chrome",
                    "com.chrome.beta",
                    "com.sec.android.app.sbrowser",
                    "com.brave.browser",
                    "org.mozilla.firefox",
                    "com.opera.browser",
                    "com.microsoft.emmx"
            };

            // Each hard-coded browser package is tried in turn. One that is not installed throws
            // from startActivity, and the loop moves on. The first successful launch returns.
            for (String pkg : browserPackages) {
                try {
                    Intent targetIntent = new Intent(Intent.ACTION_VIEW, uri);
                    targetIntent.setPackage(pkg);
                    targetIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(targetIntent);
                    return;
                } catch (Exception ignored) {
                    // Thử gói tiếp theo
                }
            }

            // 3. Cuối cùng mới hiển thị hộp thoại chọn ứng dụng nếu mọi cách đều thất bại
            Intent chooser = Intent.createChooser(browserIntent, getString(R.string.open_with_browser));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        } catch (Exception e) {
            // Reached when anything other than the handled launch failures throws. It tries a
            // plain ACTION_VIEW chooser without the BROWSABLE category, and if that also fails it
            // shows the error message in a toast.
            try {
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, uri);
                Intent fallbackChooser = Intent.createChooser(fallbackIntent, getString(R.string.open_with_browser));
                fallbackChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fallbackChooser);
            } catch (Exception fallbackEx) {
                Toast.makeText(this, getString(R.string.cannot_open_link) + ": " + fallbackEx.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Public so that the bridge and the image dialog can call it. Decoding and saving run on
     * ioExecutor. For "data:image/png;base64,AAAA", mimeSegment is "image/png;base64" and rawMime
     * is "image/png", which replaces the caller's type unless the helper calls it a generic binary
     * type. Input without a comma is decoded as plain base64.
     */
    public void saveBase64Data(String dataUrl, String fileName, String mimeType) {
        if (dataUrl == null || dataUrl.trim().isEmpty()) return;
        ioExecutor.execute(() -> {
            try {
                String cleanData = dataUrl.trim();
                String effectiveMimeType = mimeType != null ? mimeType.trim() : "";

                if (cleanData.startsWith("data:")) {
                    int commaIndex = cleanData.indexOf(",");
                    if (commaIndex != -1) {
                        // Index 5 skips the "data:" prefix. A segment without ";" is used whole
                        // after trimming.
                        String mimeSegment = cleanData.substring(5, commaIndex);
                        String rawMime = mimeSegment.contains(";") ? mimeSegment.substring(0, mimeSegment.indexOf(";")).trim() : mimeSegment.trim();
                        if (!BisizaloDownloadHelper.isGenericBinaryMime(rawMime)) {
                            effectiveMimeType = rawMime;
                        }
                        cleanData = cleanData.substring(commaIndex + 1);
                    }
                }
                // Base64.decode throws IllegalArgumentException on malformed input. The outer
                // catch turns that into a failure toast with the exception message.
                byte[] fileBytes = Base64.decode(cleanData, Base64.DEFAULT);
                if (fileBytes == null || fileBytes.length == 0) {
                    notifyDownloadFailed(fileName == null || fileName.isEmpty() ? "Empty file" : fileName);
                    return;
                }
                try (InputStream inputStream = new ByteArrayInputStream(fileBytes)) {
                    // An empty URL is passed because no request URL exists. The caller's original
                    // mimeType is kept as the default beside the effective one taken from the
                    // header.
                    saveStreamToDevice(inputStream, "", fileName, null, effectiveMimeType, mimeType);
                }
            } catch (Exception e) {
                notifyDownloadFailed(e.getMessage() != null ? e.getMessage() : "Decode error");
            }
        });
    }

    /**
     * Holds one chunked download in progress: a temp file in the cache, the stream open on it, and
     * the requested name and type. Append, finish and abort all synchronize on the instance, so
     * closing the stream never overlaps a write and bytesWritten changes only under that lock.
     */
    private static final class PendingFileTransfer {
        final File tempFile;
        final OutputStream out;
        final String filename;
        final String mimeType;
        long bytesWritten;

        PendingFileTransfer(File tempFile, OutputStream out, String filename, String mimeType) {
            this.tempFile = tempFile;
            this.out = out;
            this.filename = filename;
            this.mimeType = mimeType;
            this.bytesWritten = 0;
        }
    }

    /**
     * Any transfer already registered under the same id is aborted first, with a null message so
     * no toast appears, and the reused id starts empty. Files go to cacheDir/bisizalo_dl_transfers
     * as dl_<millis>_<abs hash>.part. A false return makes the script fall back to sending the
     * whole blob through saveBase64Image.
     */
    private boolean beginChunkedFileTransfer(String transferId, String fileName, String mimeType) {
        if (transferId == null || transferId.trim().isEmpty()) return false;
        String id = transferId.trim();
        abortChunkedFileTransfer(id, null);
        try {
            File tempDir = new File(getCacheDir(), "bisizalo_dl_transfers");
            if (!tempDir.exists()) tempDir.mkdirs();
            File tempFile = new File(tempDir, "dl_" + System.currentTimeMillis() + "_" + Math.abs(id.hashCode()) + ".part");
            OutputStream out = new FileOutputStream(tempFile);
            activeFileTransfers.put(id, new PendingFileTransfer(tempFile, out, fileName, mimeType));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs synchronously on the bridge thread, so the script learns from the return value whether
     * to read the next slice. A leading data: header is stripped. An empty chunk counts as success
     * without a write. An unknown id returns false. A decode or write error aborts the transfer
     * with its message and returns false, which stops the script's reader.
     */
    private boolean appendChunkedFileTransfer(String transferId, String base64Chunk) {
        if (transferId == null || base64Chunk == null) return false;
        PendingFileTransfer transfer = activeFileTransfers.get(transferId.trim());
        if (transfer == null) return false;
        try {
            String cleanChunk = base64Chunk;
            int commaIndex = cleanChunk.indexOf(',');
            if (cleanChunk.startsWith("data:") && commaIndex >= 0) {
                cleanChunk = cleanChunk.substring(commaIndex + 1);
            }
            if (cleanChunk.isEmpty()) return true;
            byte[] bytes = Base64.decode(cleanChunk, Base64.DEFAULT);
            if (bytes != null && bytes.length > 0) {
                synchronized (transfer) {
                    transfer.out.write(bytes);
                    transfer.bytesWritten += bytes.length;
                }
            }
            return true;
        } catch (Exception e) {
            abortChunkedFileTransfer(transferId, e.getMessage());
            return false;
        }
    }

    /**
     * Removing the entry first means later appends for this id return false. Closing and saving
     * then happen on ioExecutor. An empty temp file is reported as a failure. The finally block
     * deletes the temp file whether or not the save succeeded, because saveStreamToDevice has
     * already copied the bytes out.
     */
    private void finishChunkedFileTransfer(String transferId) {
        if (transferId == null) return;
        PendingFileTransfer transfer = activeFileTransfers.remove(transferId.trim());
        if (transfer == null) return;
        ioExecutor.execute(() -> {
            try {
                synchronized (transfer) {
                    transfer.out.flush();
                    transfer.out.close();
                }
                if (!transfer.tempFile.exists() || transfer.tempFile.length() <= 0) {
                    notifyDownloadFailed(transfer.filename != null && !transfer.filename.isEmpty() ? transfer.filename : "Empty file");
                    return;
                }
                try (InputStream in = new BufferedInputStream(new FileInputStream(transfer.tempFile))) {
                    saveStreamToDevice(in, "", transfer.filename, null, transfer.mimeType, transfer.mimeType);
                }
            } catch (Exception e) {
                notifyDownloadFailed(e.getMessage() != null ? e.getMessage() : "Save error");
            } finally {
                try {
                    if (transfer.tempFile.exists()) transfer.tempFile.delete();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Removes, closes and deletes without throwing. A toast appears only for a non-blank message,
     * so begin and onDestroy pass null to clean up quietly while script read errors and write
     * failures are shown to the user.
     */
    private void abortChunkedFileTransfer(String transferId, String errorMessage) {
        if (transferId == null) return;
        PendingFileTransfer transfer = activeFileTransfers.remove(transferId.trim());
        if (transfer != null) {
            try {
                synchronized (transfer) {
                    transfer.out.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (transfer.tempFile.exists()) transfer.tempFile.delete();
            } catch (Exception ignored) {
            }
            if (errorMessage != null && !errorMessage.trim().isEmpty()) {
                notifyDownloadFailed(errorMessage.trim());
            }
        }
    }

    /**
     * Requires an exact host match with the main site. A subdomain or a different port-less host
     * string does not count, so cookies and tokens are not attached there. An unparsable URL
     * returns false.
     */
    private static boolean isBisizaloOriginUrl(String urlString) {
        BisizaloUrlRouter.ParsedUrl parsed = BisizaloUrlRouter.parseUrl(urlString);
        return parsed != null && BISIZALO_WEB_HOST.equals(parsed.host);
    }

    /**
     * Public so the bridge, the image dialog and URL routing can call it from any thread. data:
     * and blob: URLs are redirected first. Schemes other than http and https fail with a toast.
     * initialName feeds only the "downloading" toast, while the save step later receives the
     * caller's fileName together with the response headers.
     */
    public void downloadFileToDevice(String urlString, String fileName, String contentDisposition, String mimeType) {
        if (urlString == null || urlString.trim().isEmpty()) return;
        final String originalUrl = urlString.trim();

        if (originalUrl.startsWith("data:")) {
            saveBase64Data(originalUrl, fileName, mimeType);
            return;
        }
        if (originalUrl.startsWith("blob:")) {
            triggerBlobDownloadInJs(originalUrl, fileName, mimeType);
            return;
        }
        if (!originalUrl.startsWith("http://") && !originalUrl.startsWith("https://")) {
            notifyDownloadFailed("Unsupported link");
            return;
        }

        String initialName = fileName;
        if (BisizaloDownloadHelper.isGenericPlaceholderName(initialName)) {
            initialName = BisizaloDownloadHelper.extractFilenameFromUrl(originalUrl);
        } else {
            initialName = initialName.trim();
        }

        String fName = initialName;
        if (!fName.isEmpty()) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(this, getString(R.string.file_downloading, fName), Toast.LENGTH_SHORT).show();
            });
        }

        // Follows redirects by hand. The loop runs while redirectCount is at most 5, so up to six
        // requests are made. If the sixth response is also a redirect, redirectCount becomes 6,
        // urlConnection is null, and the code falls through to the DownloadManager fallback.
        ioExecutor.execute(() -> {
            HttpURLConnection urlConnection = null;
            try {
                String currentUrl = originalUrl;
                int responseCode = -1;
                int redirectCount = 0;
                final int MAX_REDIRECTS = 5;

                while (redirectCount <= MAX_REDIRECTS) {
                    URL urlObj = new URL(currentUrl);
                    urlConnection = (HttpURLConnection) urlObj.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setInstanceFollowRedirects(false); // Xử lý chuyển hướng thủ công để nạp Cookie/Token chuẩn xác
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(60000);

                    urlConnection.setRequestProperty("User-Agent", MainActivity.DESKTOP_USER_AGENT);
                    urlConnection.setRequestProperty("Referer", BISIZALO_WEB_URL);
                    urlConnection.setRequestProperty("Accept", "*/*");

                    // Cookies are merged for the current hop: those stored for that URL, plus the
                    // main site's cookies when the hop is on the main host. Each redirect target
                    // is therefore judged again before cookies are attached.
                    String cookieHeader = BisizaloDownloadHelper.mergeCookieHeaders(
                            CookieManager.getInstance().getCookie(currentUrl),
                            isBisizaloOriginUrl(currentUrl) ? CookieManager.getInstance().getCookie(BISIZALO_WEB_URL) : null
                    );
                    if (!cookieHeader.isEmpty()) {
                        urlConnection.setRequestProperty("Cookie", cookieHeader);
                    }

                    String token = latestAuthToken;
                    // The same token goes out under three header names, but only to hops on the
                    // main host. A redirect to another host carries no token.
                    if (token != null && !token.isEmpty() && isBisizaloOriginUrl(currentUrl)) {
                        urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                        urlConnection.setRequestProperty("x-bisizalo-token", token);
                        urlConnection.setRequestProperty("x-portal-token", token);
                    }

                    urlConnection.connect();
                    responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                            responseCode == 307 ||
                            responseCode == 308) {

                        String location = urlConnection.getHeaderField("Location");
                        urlConnection.disconnect();
                        urlConnection = null;

                        if (location != null && !location.trim().isEmpty()) {
                            URL nextUrlObj = new URL(urlObj, location.trim());
                            currentUrl = nextUrlObj.toString();
                            redirectCount++;
                            continue;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // Only a 2xx response on a live connection is streamed. The server's
                // Content-Disposition overrides the one from the download listener. The response
                // Content-Type becomes the response MIME, and the caller's type is kept as the
                // default.
                if (urlConnection != null && responseCode >= 200 && responseCode < 300) {
                    String streamDisposition = urlConnection.getHeaderField("Content-Disposition");
                    String effectiveDisposition = (streamDisposition != null && !streamDisposition.trim().isEmpty())
                            ? streamDisposition
                            : contentDisposition;
                    String effectiveMime = urlConnection.getContentType();

                    try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream())) {
                        saveStreamToDevice(inputStream, currentUrl, fileName, effectiveDisposition, effectiveMime, mimeType);
                    }
                } else {
                    // Non-2xx responses, exhausted or broken redirects, and any exception all
                    // retry through DownloadManager with the original URL, not the last redirect
                    // target.
                    enqueueSystemDownloadFallback(originalUrl, fileName, contentDisposition, mimeType);
                }
            } catch (Exception e) {
                enqueueSystemDownloadFallback(originalUrl, fileName, contentDisposition, mimeType);
            } finally {
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread. The name and type are resolved with no sniffed bytes (null, length
     * 0), so only the URL, name, disposition and MIME type inform them. The request carries merged
     * cookies, the user agent and referer, and on the main host only Authorization and
     * x-bisizalo-token. The file lands in Download/Bisizalo, and the system posts its own
     * completion notification.
     */
    private void enqueueSystemDownloadFallback(String urlString, String fileName, String contentDisposition, String mimeType) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                BisizaloDownloadHelper.DownloadTarget target = BisizaloDownloadHelper.resolveDownloadTarget(
                        urlString, fileName, contentDisposition, mimeType, mimeType, null, 0
                );
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));
                String cookieHeader = BisizaloDownloadHelper.mergeCookieHeaders(
                        CookieManager.getInstance().getCookie(urlString),
                        isBisizaloOriginUrl(urlString) ? CookieManager.getInstance().getCookie(BISIZALO_WEB_URL) : null
                );
                if (!cookieHeader.isEmpty()) {
                    request.addRequestHeader("Cookie", cookieHeader);
                }
                String token = latestAuthToken;
                if (token != null && !token.isEmpty() && isBisizaloOriginUrl(urlString)) {
                    request.addRequestHeader("Authorization", "Bearer " + token);
                    request.addRequestHeader("x-bisizalo-token", token);
                }
                request.addRequestHeader("User-Agent", MainActivity.DESKTOP_USER_AGENT);
                request.addRequestHeader("Referer", BISIZALO_WEB_URL);

                // The MIME type is set only when it is specific, leaving DownloadManager to decide
                // for generic binary types.
                if (!BisizaloDownloadHelper.isGenericBinaryMime(target.mimeType)) {
                    request.setMimeType(target.mimeType);
                }
                request.setTitle(target.finalFilename);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Bisizalo/" + target.finalFilename);

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                    Toast.makeText(this, getString(R.string.file_downloading, target.finalFilename), Toast.LENGTH_SHORT).show();
                } else {
                    notifyDownloadFailed(target.finalFilename);
                }
            } catch (Exception e) {
                notifyDownloadFailed(e.getMessage() != null ? e.getMessage() : "Unable to download");
            }
        });
    }

    /**
     * The single writer for every native save. Each caller in this class runs it on ioExecutor,
     * and it blocks while copying. Up to 64 bytes are read first; the loop handles short reads, so
     * a 10-byte stream gives sniffLen 10 and then -1. Those bytes help BisizaloDownloadHelper pick
     * the name, type and category, and they are written first so no data is lost.
     */
    private boolean saveStreamToDevice(InputStream sourceStream, String url, String fileName, String contentDisposition, String responseMimeType, String defaultMimeType) {
        if (sourceStream == null) {
            notifyDownloadFailed("Empty stream");
            return false;
        }
        try {
            // Đọc trước tối đa 64 byte đầu để nhận diện nội dung
            byte[] sniffBuffer = new byte[64];
            int sniffLen = 0;
            while (sniffLen < sniffBuffer.length) {
                int read = sourceStream.read(sniffBuffer, sniffLen, sniffBuffer.length - sniffLen);
                if (read == -1) break;
                sniffLen += read;
            }
            if (sniffLen <= 0) {
                notifyDownloadFailed(fileName != null && !fileName.isEmpty() ? fileName : "Empty file");
                return false;
            }

            BisizaloDownloadHelper.DownloadTarget target = BisizaloDownloadHelper.resolveDownloadTarget(
                    url, fileName, contentDisposition, responseMimeType, defaultMimeType, sniffBuffer, sniffLen
            );

            // The helper marks responses it judges to be an HTML page where a binary file was
            // expected. These are rejected without creating any file.
            if (target.isHtmlErrorForBinary) {
                notifyDownloadFailed("Session expired or invalid file response");
                return false;
            }

            BisizaloDownloadHelper.MediaCategory mediaCategory = target.category;
            String targetRelativePath = target.relativePath;

            // On API 29 and later, files go through MediaStore. Images go to Pictures/Bisizalo,
            // videos to Movies/Bisizalo, and everything else to Download/Bisizalo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collectionUri;
                String targetFolder;
                boolean isMediaFile = false;

                if (mediaCategory == BisizaloDownloadHelper.MediaCategory.IMAGE) {
                    collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    targetFolder = Environment.DIRECTORY_PICTURES + "/Bisizalo";
                    isMediaFile = true;
                } else if (mediaCategory == BisizaloDownloadHelper.MediaCategory.VIDEO) {
                    collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    targetFolder = Environment.DIRECTORY_MOVIES + "/Bisizalo";
                    isMediaFile = true;
                } else {
                    collectionUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    targetFolder = Environment.DIRECTORY_DOWNLOADS + "/Bisizalo";
                }

                // DATE_ADDED and DATE_MODIFIED are in seconds, while DATE_TAKEN for images and
                // videos is in milliseconds. Example: nowMs 12345678 gives nowSec 12345.
                long nowMs = System.currentTimeMillis();
                long nowSec = nowMs / 1000L;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.finalFilename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, target.mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, targetFolder);
                values.put(MediaStore.MediaColumns.DATE_ADDED, nowSec);
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, nowSec);
                if (isMediaFile) {
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, nowMs);
                }
                // IS_PENDING 1 hides the row from other apps until the data is complete. It is
                // cleared below only after a non-empty write.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri newItemUri = null;
                try {
                    newItemUri = getContentResolver().insert(collectionUri, values);
                } catch (Exception ignored) {
                }

                // If inserting into the Images or Video collection fails, the file is inserted
                // again as a document in Download/Bisizalo. The category and relative path are
                // switched so the toast and notification describe where it actually went.
                if (newItemUri == null && collectionUri != MediaStore.Downloads.EXTERNAL_CONTENT_URI) {
                    mediaCategory = BisizaloDownloadHelper.MediaCategory.DOCUMENT;
                    targetRelativePath = "Download/Bisizalo";
                    values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.finalFilename);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, target.mimeType);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Bisizalo");
                    values.put(MediaStore.MediaColumns.DATE_ADDED, nowSec);
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, nowSec);
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    newItemUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                }

                if (newItemUri == null) {
                    notifyDownloadFailed(target.finalFilename);
                    return false;
                }

                long totalBytes = 0;
                // Writes the sniffed bytes and then the rest of the stream in 16 KB blocks. A null
                // stream or any write error deletes the half-made row. The error is rethrown to
                // the outer catch, which shows its message.
                try (OutputStream outputStream = getContentResolver().openOutputStream(newItemUri)) {
                    if (outputStream == null) {
                        getContentResolver().delete(newItemUri, null, null);
                        notifyDownloadFailed(target.finalFilename);
                        return false;
                    }

                    outputStream.write(sniffBuffer, 0, sniffLen);
                    totalBytes += sniffLen;

                    byte[] buffer = new byte[16384];
                    int bLen;
                    while ((bLen = sourceStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bLen);
                        totalBytes += bLen;
                    }
                    outputStream.flush();
                } catch (Exception writeError) {
                    try {
                        getContentResolver().delete(newItemUri, null, null);
                    } catch (Exception ignored) {
                    }
                    throw writeError;
                }

                if (totalBytes <= 0) {
                    try {
                        getContentResolver().delete(newItemUri, null, null);
                    } catch (Exception ignored) {
                    }
                    notifyDownloadFailed(target.finalFilename);
                    return false;
                }

                // Clearing IS_PENDING publishes the item, and SIZE records the byte count just
                // written.
                ContentValues doneValues = new ContentValues();
                doneValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                doneValues.put(MediaStore.MediaColumns.SIZE, totalBytes);
                getContentResolver().update(newItemUri, doneValues, null, null);

                String finalSavedPath = targetRelativePath;
                BisizaloDownloadHelper.MediaCategory finalCategory = mediaCategory;
                Uri finalUri = newItemUri;
                // The toast and the notification are posted to the UI thread and skipped once the
                // activity is finishing. The toast text depends on the final category, and the
                // notification opens the content Uri.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    int successResId = finalCategory == BisizaloDownloadHelper.MediaCategory.IMAGE
                            ? R.string.image_saved_success
                            : finalCategory == BisizaloDownloadHelper.MediaCategory.VIDEO
                            ? R.string.video_saved_success : R.string.file_saved_success;
                    Toast.makeText(this, getString(successResId, target.finalFilename), Toast.LENGTH_LONG).show();
                    showDownloadCompleteNotification(target.finalFilename, target.mimeType, finalSavedPath, finalUri);
                });
                return true;
            } else {
                // Before API 29, the file is written straight into the public directory for its
                // category, under a Bisizalo subfolder. createUniqueFile keeps an existing file
                // from being overwritten.
                File baseDir;
                if (mediaCategory == BisizaloDownloadHelper.MediaCategory.IMAGE) {
                    baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                } else if (mediaCategory == BisizaloDownloadHelper.MediaCategory.VIDEO) {
                    baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                } else {
                    baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                }
                File bisizaloDir = new File(baseDir, "Bisizalo");
                if (!bisizaloDir.exists()) {
                    bisizaloDir.mkdirs();
                }
                File saveFile = createUniqueFile(bisizaloDir, target.finalFilename);

                try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                    fos.write(sniffBuffer, 0, sniffLen);

                    byte[] buffer = new byte[16384];
                    int bLen;
                    while ((bLen = sourceStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, bLen);
                    }
                    fos.flush();
                } catch (Exception writeError) {
                    try {
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                    } catch (Exception ignored) {
                    }
                    throw writeError;
                }

                if (saveFile.exists() && saveFile.length() > 0) {
                    MediaScannerConnection.scanFile(
                            this,
                            new String[]{saveFile.getAbsolutePath()},
                            new String[]{target.mimeType},
                            null
                    );
                    Uri shareUri;
                    try {
                        shareUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", saveFile);
                    } catch (Exception ignored) {
                        shareUri = Uri.fromFile(saveFile);
                    }
                    String finalSavedPath = targetRelativePath;
                    BisizaloDownloadHelper.MediaCategory finalCategory = mediaCategory;
                    Uri finalUri = shareUri;
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        int successResId = finalCategory == BisizaloDownloadHelper.MediaCategory.IMAGE
                                ? R.string.image_saved_success
                                : finalCategory == BisizaloDownloadHelper.MediaCategory.VIDEO
                                ? R.string.video_saved_success : R.string.file_saved_success;
                        Toast.makeText(this, getString(successResId, target.finalFilename), Toast.LENGTH_LONG).show();
                        showDownloadCompleteNotification(target.finalFilename, target.mimeType, finalSavedPath, finalUri);
                    });
                    return true;
                } else {
                    notifyDownloadFailed(target.finalFilename);
                    return false;
                }
            }
        } catch (Exception e) {
            notifyDownloadFailed(e.getMessage() != null ? e.getMessage() : "Save error");
            return false;
        }
    }

    /**
     * Example: if "report.pdf" exists, the code tries "report (1).pdf", "report (2).pdf" and so on
     * up to 999. A name without an extension becomes "notes (1)". After 999 taken names, it
     * prefixes the current milliseconds, as in "<ms>_report.pdf". The base name is cut by the
     * extension's length plus one, so extractExtension's result must exclude the dot.
     */
    private File createUniqueFile(File parentDir, String fileName) {
        File file = new File(parentDir, fileName);
        if (!file.exists()) return file;
        String ext = BisizaloDownloadHelper.extractExtension(fileName);
        String baseName = ext.isEmpty() ? fileName : fileName.substring(0, fileName.length() - ext.length() - 1);
        int idx = 1;
        while (idx <= 999) {
            String newName = ext.isEmpty()
                    ? baseName + " (" + idx + ")"
                    : baseName + " (" + idx + ")." + ext;
            file = new File(parentDir, newName);
            if (!file.exists()) return file;
            idx++;
        }
        return new File(parentDir, System.currentTimeMillis() + "_" + fileName);
    }

    /**
     * Callable from any thread, because the toast is posted to the UI thread and skipped once the
     * activity is finishing. Every failure reuses the image_save_failed string, with the reason or
     * "Unknown error" filled in.
     */
    private void notifyDownloadFailed(String reason) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(this, getString(R.string.image_save_failed, reason != null ? reason : "Unknown error"), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Does nothing unless notifications are allowed and a Uri exists. The view intent grants read
     * access so the receiving app can open a content Uri. Any exception while building or posting
     * is swallowed, since the toast has already reported success.
     */
    private void showDownloadCompleteNotification(String fileName, String mimeType, String relativePath, Uri uri) {
        if (!areNotificationsAllowed() || uri == null) return;
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, mimeType != null && !mimeType.isEmpty() ? mimeType : "*/*");
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The absolute value of the hash modulo 10000, plus 14864, gives an id from 14864 to
            // 24863. For example, a remainder of -237 gives 15101. The id doubles as the
            // PendingIntent request code, so separate downloads keep separate tap targets.
            int notificationId = Math.abs((fileName + System.currentTimeMillis()).hashCode() % 10000) + 14864;
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, viewIntent, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(this, R.color.bisizalo_blue))
                    .setContentTitle(fileName)
                    .setContentText(getString(R.string.download_tap_to_open, relativePath))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Offers three choices by index: 0 saves, 1 opens in the browser, 2 copies the link. Saving
     * routes by scheme with an empty name, so the name is derived later, and "image/jpeg" as the
     * default type. The cancel button reuses the update_cancel string.
     */
    private void showImageOptionsDialog(String imageUrl) {
        if (imageUrl == null || isFinishing() || isDestroyed()) return;
        CharSequence[] options = {
                getString(R.string.save_image_to_device),
                getString(R.string.open_image_in_browser),
                getString(R.string.copy_image_link)
        };
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.image_options_title))
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        if (imageUrl.startsWith("data:")) {
                            saveBase64Data(imageUrl, "", "image/jpeg");
                        } else if (imageUrl.startsWith("blob:")) {
                            triggerBlobDownloadInJs(imageUrl, "", "image/jpeg");
                        } else {
                            downloadFileToDevice(imageUrl, "", null, "image/jpeg");
                        }
                    } else if (which == 1) {
                        openExternalBrowser(Uri.parse(imageUrl));
                    } else if (which == 2) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText("Image URL", imageUrl);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(this, getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.update_cancel), null)
                .show();
    }

    /**
     * A blob: URL can be read only inside the page that created it, so the bytes are fetched by
     * JavaScript. The injected __bisizaloTriggerBlobDownload is used when present, giving cache
     * lookup and chunked transfer. Otherwise an XHR reads the blob and sends it whole as a data
     * URL through saveBase64Image. Values are escaped before being placed inside single quotes.
     */
    private void triggerBlobDownloadInJs(String blobUrl, String fileName, String mimeType) {
        if (webView == null || blobUrl == null || blobUrl.trim().isEmpty()) return;
        String escapedBlob = BisizaloDownloadHelper.escapeJsString(blobUrl.trim());
        String escapedFilename = BisizaloDownloadHelper.escapeJsString(fileName != null ? fileName.trim() : "");
        String escapedMime = BisizaloDownloadHelper.escapeJsString(mimeType != null ? mimeType.trim() : "");
        String js = "(function() {" +
                "  try {" +
                "    var bUrl = '" + escapedBlob + "';" +
                "    var fn = '" + escapedFilename + "';" +
                "    var mt = '" + escapedMime + "';" +
                "    if (typeof window.__bisizaloTriggerBlobDownload === 'function') {" +
                "      window.__bisizaloTriggerBlobDownload(bUrl, fn, mt);" +
                "      return;" +
                "    }" +
                "    var xhr = new XMLHttpRequest();" +
                "    xhr.open('GET', bUrl, true);" +
                "    xhr.responseType = 'blob';" +
                "    xhr.onload = function() {" +
                "      if (this.status === 200 || this.status === 0) {" +
                "        var blob = this.response;" +
                "        var reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "          if (window.BisizaloAndroidBridge && typeof window.BisizaloAndroidBridge.saveBase64Image === 'function') {" +
                "            window.BisizaloAndroidBridge.saveBase64Image(reader.result, fn, (blob && blob.type) || mt || '');" +
                "          }" +
                "        };" +
                "        reader.readAsDataURL(blob);" +
                "      }" +
                "    };" +
                "    xhr.send();" +
                "  } catch(e) {}" +
                "})();";
        // evaluateJavascript must run on the UI thread, and this method can be reached from the
        // bridge thread.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Called from onPageStarted, from onPageFinished and on every progress tick above 20, so it
     * runs many times per load. The token sync at the top of the script runs every time.
     * Everything after the __bisizaloAndroidBridgeInjected flag installs only once per document,
     * so hooks are not stacked.
     */
    private void injectBisizaloBridge(WebView view) {
        if (view == null) return;
        // The script resyncs the token every 5 s and before each link or download. It replaces
        // window.Notification: permission reads the native state, and requestPermission queues a
        // resolver that syncNotificationPermissionToWebView settles, or settles itself after 15 s.
        // navigator.permissions and ServiceWorkerRegistration.showNotification are redirected as
        // well. The document title is reported on change, through a MutationObserver on head and a
        // 3 s poll.
        String js = "(function() {\n"
                + "  try {\n"
                + "    var tok = localStorage.getItem('bisizalo_auth_token') || '';\n"
                + "    if (window.BisizaloAndroidBridge && typeof window.BisizaloAndroidBridge.setAuthToken === 'function') {\n"
                + "      window.BisizaloAndroidBridge.setAuthToken(tok);\n"
                + "    }\n"
                + "  } catch (e) {}\n"
                + "\n"
                + "  if (window.__bisizaloAndroidBridgeInjected) return;\n"
                + "  window.__bisizaloAndroidBridgeInjected = true;\n"
                + "\n"
                + "  var bridge = window.BisizaloAndroidBridge || window.ZaloAndroidBridge;\n"
                + "  function syncTokenToNative() {\n"
                + "    try {\n"
                + "      var tok = localStorage.getItem('bisizalo_auth_token') || '';\n"
                + "      if (bridge && typeof bridge.setAuthToken === 'function') bridge.setAuthToken(tok);\n"
                + "    } catch (e) {}\n"
                + "  }\n"
                + "  syncTokenToNative();\n"
                + "  setInterval(syncTokenToNative, 5000);\n"
                + "\n"
                + "  // --- 1. Web Notification API Bridge & Unread Title Observer ---\n"
                + "  window.__zaloPendingNotifResolvers = window.__zaloPendingNotifResolvers || [];\n"
                + "  try {\n"
                + "    function getNativePerm() {\n"
                + "      try {\n"
                + "        if (bridge && typeof bridge.getNotificationPermission === 'function') {\n"
                + "          return bridge.getNotificationPermission() || 'default';\n"
                + "        }\n"
                + "      } catch (e) {}\n"
                + "      return 'default';\n"
                + "    }\n"
                + "\n"
                + "    function BridgeNotification(title, options) {\n"
                + "      options = options || {};\n"
                + "      this.title = typeof title === 'string' ? title : String(title || '');\n"
                + "      this.body = options.body ? String(options.body) : '';\n"
                + "      this.tag = options.tag ? String(options.tag) : '';\n"
                + "      this.icon = options.icon ? String(options.icon) : '';\n"
                + "      this.data = options.data || null;\n"
                + "      this.onclick = null;\n"
                + "      this.onclose = null;\n"
                + "      this.onerror = null;\n"
                + "      this.onshow = null;\n"
                + "      this._listeners = {};\n"
                + "      try {\n"
                + "        if (bridge && typeof bridge.showNotification === 'function') {\n"
                + "          bridge.showNotification(this.title, this.body, this.tag);\n"
                + "        }\n"
                + "      } catch (e) {}\n"
                + "      var self = this;\n"
                + "      setTimeout(function() {\n"
                + "        if (typeof self.onshow === 'function') { try { self.onshow({ target: self }); } catch(e) {} }\n"
                + "      }, 10);\n"
                + "    }\n"
                + "    BridgeNotification.prototype.close = function() {};\n"
                + "    BridgeNotification.prototype.addEventListener = function(type, fn) {\n"
                + "      if (!this._listeners[type]) this._listeners[type] = [];\n"
                + "      this._listeners[type].push(fn);\n"
                + "    };\n"
                + "    BridgeNotification.prototype.removeEventListener = function() {};\n"
                + "    BridgeNotification.prototype.dispatchEvent = function() { return true; };\n"
                + "    Object.defineProperty(BridgeNotification, 'permission', {\n"
                + "      get: function() { return getNativePerm(); },\n"
                + "      configurable: true\n"
                + "    });\n"
                + "    BridgeNotification.requestPermission = function(callback) {\n"
                + "      var currentPerm = getNativePerm();\n"
                + "      if (currentPerm === 'granted') {\n"
                + "        if (typeof callback === 'function') { try { callback('granted'); } catch (e) {} }\n"
                + "        return Promise.resolve('granted');\n"
                + "      }\n"
                + "      try {\n"
                + "        if (bridge && typeof bridge.requestNotificationPermission === 'function') {\n"
                + "          bridge.requestNotificationPermission();\n"
                + "        }\n"
                + "      } catch (e) {}\n"
                + "      return new Promise(function(resolve) {\n"
                + "        var settled = false;\n"
                + "        var finish = function(permVal) {\n"
                + "          if (settled) return;\n"
                + "          settled = true;\n"
                + "          var finalPerm = permVal || getNativePerm();\n"
                + "          if (typeof callback === 'function') { try { callback(finalPerm); } catch (e) {} }\n"
                + "          resolve(finalPerm);\n"
                + "        };\n"
                + "        window.__zaloPendingNotifResolvers.push(finish);\n"
                + "        setTimeout(function() { finish(getNativePerm()); }, 15000);\n"
                + "      });\n"
                + "    };\n"
                + "    window.Notification = BridgeNotification;\n"
                + "\n"
                + "    if (navigator && navigator.permissions && typeof navigator.permissions.query === 'function') {\n"
                + "      var origPermQuery = navigator.permissions.query.bind(navigator.permissions);\n"
                + "      navigator.permissions.query = function(desc) {\n"
                + "        if (desc && desc.name === 'notifications') {\n"
                + "          var p = getNativePerm();\n"
                + "          return Promise.resolve({ state: p === 'granted' ? 'granted' : 'prompt', onchange: null });\n"
                + "        }\n"
                + "        return origPermQuery(desc);\n"
                + "      };\n"
                + "    }\n"
                + "\n"
                + "    if (window.ServiceWorkerRegistration && window.ServiceWorkerRegistration.prototype) {\n"
                + "      window.ServiceWorkerRegistration.prototype.showNotification = function(title, options) {\n"
                + "        try {\n"
                + "          options = options || {};\n"
                + "          if (bridge && typeof bridge.showNotification === 'function') {\n"
                + "            bridge.showNotification(String(title || ''), String(options.body || ''), String(options.tag || ''));\n"
                + "          }\n"
                + "        } catch (e) {}\n"
                + "        return Promise.resolve();\n"
                + "      };\n"
                + "    }\n"
                + "\n"
                + "    var lastReportedTitle = '';\n"
                + "    function reportCurrentTitle() {\n"
                + "      try {\n"
                + "        var t = document.title || '';\n"
                + "        if (t !== lastReportedTitle) {\n"
                + "          lastReportedTitle = t;\n"
                + "          if (bridge && typeof bridge.reportTitleUnread === 'function') {\n"
                + "            bridge.reportTitleUnread(t);\n"
                + "          }\n"
                + "        }\n"
                + "      } catch (e) {}\n"
                + "    }\n"
                + "    reportCurrentTitle();\n"
                + "    var headEl = document.querySelector('head') || document.documentElement;\n"
                + "    if (headEl && typeof MutationObserver !== 'undefined') {\n"
                + "      var titleObserver = new MutationObserver(reportCurrentTitle);\n"
                + "      titleObserver.observe(headEl, { subtree: true, childList: true, characterData: true });\n"
                + "    }\n"
                + "    setInterval(reportCurrentTitle, 3000);\n"
                + "  } catch (e) {}\n"
                + "\n"
                + "  // --- 2. Blob URL Cache & Chunked Native Download Transfer ---\n"
                + "  window.__bisizaloBlobCache = window.__bisizaloBlobCache || {};\n"
                + "  window.__bisizaloBlobCacheOrder = window.__bisizaloBlobCacheOrder || [];\n"
                + "  try {\n"
                + "    if (window.URL && typeof window.URL.createObjectURL === 'function' && !window.URL.__bisizaloBlobHooked) {\n"
                + "      window.URL.__bisizaloBlobHooked = true;\n"
                + "      var origCreateObjUrl = window.URL.createObjectURL.bind(window.URL);\n"
                + "      var origRevokeObjUrl = typeof window.URL.revokeObjectURL === 'function' ? window.URL.revokeObjectURL.bind(window.URL) : null;\n"
                + "      window.URL.createObjectURL = function(obj) {\n"
                + "        var url = origCreateObjUrl(obj);\n"
                + "        try {\n"
                + "          if (url && typeof url === 'string' && obj && typeof obj.slice === 'function') {\n"
                + "            window.__bisizaloBlobCache[url] = { blob: obj, ts: Date.now() };\n"
                + "            window.__bisizaloBlobCacheOrder.push(url);\n"
                + "            while (window.__bisizaloBlobCacheOrder.length > 30) {\n"
                + "              var oldUrl = window.__bisizaloBlobCacheOrder.shift();\n"
                + "              if (oldUrl && oldUrl !== url) delete window.__bisizaloBlobCache[oldUrl];\n"
                + "            }\n"
                + "          }\n"
                + "        } catch (e) {}\n"
                + "        return url;\n"
                + "      };\n"
                + "      if (origRevokeObjUrl) {\n"
                + "        window.URL.revokeObjectURL = function(url) {\n"
                + "          if (url && window.__bisizaloBlobCache[url]) {\n"
                + "            setTimeout(function() {\n"
                + "              try { delete window.__bisizaloBlobCache[url]; } catch (e) {}\n"
                + "              try { origRevokeObjUrl(url); } catch (e) {}\n"
                + "            }, 15000);\n"
                + "            return;\n"
                + "          }\n"
                + "          return origRevokeObjUrl(url);\n"
                + "        };\n"
                + "      }\n"
                + "    }\n"
                + "  } catch (e) {}\n"
                + "\n"
                + "  var dlTransferSeq = 0;\n"
                + "  var lastDlTime = 0;\n"
                + "  var lastDlKey = '';\n"
                + "\n"
                + "  function sendBlobToNative(blob, filename, fallbackMime) {\n"
                + "    if (!blob || !bridge) return;\n"
                + "    var fn = (filename && typeof filename === 'string') ? filename.trim() : '';\n"
                + "    var mime = (blob.type && typeof blob.type === 'string' && blob.type.trim().length > 0) ? blob.type.trim() : (fallbackMime || '');\n"
                + "\n"
                + "    var canChunk = typeof bridge.beginFileTransfer === 'function' &&\n"
                + "                   typeof bridge.appendFileChunk === 'function' &&\n"
                + "                   typeof bridge.finishFileTransfer === 'function';\n"
                + "\n"
                + "    if (canChunk) {\n"
                + "      dlTransferSeq++;\n"
                + "      var transferId = 'bdl_' + Date.now() + '_' + dlTransferSeq;\n"
                + "      var started = false;\n"
                + "      try {\n"
                + "        started = !!bridge.beginFileTransfer(transferId, fn, mime);\n"
                + "      } catch (e) {\n"
                + "        started = false;\n"
                + "      }\n"
                + "      if (started) {\n"
                + "        var chunkSize = 262144;\n"
                + "        var offset = 0;\n"
                + "        var total = blob.size || 0;\n"
                + "        var readNextChunk = function() {\n"
                + "          if (offset >= total) {\n"
                + "            try { bridge.finishFileTransfer(transferId); } catch (e) {}\n"
                + "            return;\n"
                + "          }\n"
                + "          var slice = blob.slice(offset, Math.min(offset + chunkSize, total));\n"
                + "          var reader = new FileReader();\n"
                + "          reader.onloadend = function() {\n"
                + "            if (reader.error || !reader.result) {\n"
                + "              if (typeof bridge.abortFileTransfer === 'function') bridge.abortFileTransfer(transferId, 'Read error');\n"
                + "              return;\n"
                + "            }\n"
                + "            var dataStr = String(reader.result);\n"
                + "            var commaIdx = dataStr.indexOf(',');\n"
                + "            var b64 = commaIdx >= 0 ? dataStr.slice(commaIdx + 1) : dataStr;\n"
                + "            var ok = false;\n"
                + "            try { ok = !!bridge.appendFileChunk(transferId, b64); } catch (e) { ok = false; }\n"
                + "            if (!ok) return;\n"
                + "            offset += slice.size;\n"
                + "            readNextChunk();\n"
                + "          };\n"
                + "          reader.onerror = function() {\n"
                + "            if (typeof bridge.abortFileTransfer === 'function') bridge.abortFileTransfer(transferId, 'Read error');\n"
                + "          };\n"
                + "          reader.readAsDataURL(slice);\n"
                + "        };\n"
                + "        readNextChunk();\n"
                + "        return;\n"
                + "      }\n"
                + "    }\n"
                + "\n"
                + "    var fallbackReader = new FileReader();\n"
                + "    fallbackReader.onloadend = function() {\n"
                + "      if (fallbackReader.result && typeof bridge.saveBase64Image === 'function') {\n"
                + "        bridge.saveBase64Image(String(fallbackReader.result), fn, mime);\n"
                + "      }\n"
                + "    };\n"
                + "    fallbackReader.readAsDataURL(blob);\n"
                + "  }\n"
                + "\n"
                + "  window.__bisizaloTriggerBlobDownload = function(blobUrl, filename, fallbackMime) {\n"
                + "    if (!blobUrl || !bridge) return false;\n"
                + "    var cached = window.__bisizaloBlobCache && window.__bisizaloBlobCache[blobUrl];\n"
                + "    if (cached && cached.blob) {\n"
                + "      sendBlobToNative(cached.blob, filename || '', fallbackMime || '');\n"
                + "      return true;\n"
                + "    }\n"
                + "    try {\n"
                + "      var xhr = new XMLHttpRequest();\n"
                + "      xhr.open('GET', blobUrl, true);\n"
                + "      xhr.responseType = 'blob';\n"
                + "      xhr.onload = function() {\n"
                + "        if ((this.status === 200 || this.status === 0) && this.response) {\n"
                + "          sendBlobToNative(this.response, filename || '', fallbackMime || '');\n"
                + "        }\n"
                + "      };\n"
                + "      xhr.onerror = function() {\n"
                + "        if (typeof fetch === 'function') {\n"
                + "          fetch(blobUrl).then(function(r) { return r.blob(); }).then(function(b) {\n"
                + "            sendBlobToNative(b, filename || '', fallbackMime || '');\n"
                + "          }).catch(function() {});\n"
                + "        }\n"
                + "      };\n"
                + "      xhr.send();\n"
                + "      return true;\n"
                + "    } catch (e) { return false; }\n"
                + "  };\n"
                + "\n"
                + "  function handleDownloadCandidate(url, filename, fallbackMime) {\n"
                + "    if (!bridge || !url) return false;\n"
                + "    syncTokenToNative();\n"
                + "    var cleanUrl = String(url).trim();\n"
                + "    var cleanName = (filename && typeof filename === 'string') ? filename.trim() : '';\n"
                + "    var dedupKey = cleanUrl + '|' + cleanName;\n"
                + "    var now = Date.now();\n"
                + "    if (now - lastDlTime < 1500 && dedupKey === lastDlKey) {\n"
                + "      return true;\n"
                + "    }\n"
                + "    lastDlTime = now;\n"
                + "    lastDlKey = dedupKey;\n"
                + "\n"
                + "    if (cleanUrl.indexOf('blob:') === 0) {\n"
                + "      return window.__bisizaloTriggerBlobDownload(cleanUrl, cleanName, fallbackMime || '');\n"
                + "    } else if (cleanUrl.indexOf('data:') === 0) {\n"
                + "      if (typeof bridge.saveBase64Image === 'function') {\n"
                + "        bridge.saveBase64Image(cleanUrl, cleanName, fallbackMime || '');\n"
                + "        return true;\n"
                + "      }\n"
                + "    } else if (cleanUrl.indexOf('http://') === 0 || cleanUrl.indexOf('https://') === 0) {\n"
                + "      if (typeof bridge.downloadMedia === 'function') {\n"
                + "        bridge.downloadMedia(cleanUrl, cleanName, fallbackMime || '');\n"
                + "        return true;\n"
                + "      }\n"
                + "    }\n"
                + "    return false;\n"
                + "  }\n"
                + "\n"
                + "  // --- 3. External Link & Anchor Download Interceptor ---\n"
                + "  function isInternalBisizaloTarget(uStr) {\n"
                + "    try {\n"
                + "      var parsed = new URL(uStr, window.location.href);\n"
                + "      var h = (parsed.hostname || '').toLowerCase();\n"
                + "      var p = (parsed.pathname || '').toLowerCase();\n"
                + "      if (h === '" + BISIZALO_WEB_HOST + "') {\n"
                + "        return p === '/tools/zalo' || p.indexOf('/tools/zalo/') === 0 || p.indexOf('/api/zalo/') === 0;\n"
                + "      }\n"
                + "    } catch (e) {}\n"
                + "    return false;\n"
                + "  }\n"
                + "\n"
                + "  var originalWindowOpen = window.open;\n"
                + "  window.open = function(url, target, features) {\n"
                + "    syncTokenToNative();\n"
                + "    if (url && typeof url === 'string' && url.trim().length > 0 && url !== 'about:blank') {\n"
                + "      try {\n"
                + "        var rawOpenUrl = url.trim();\n"
                + "        if (rawOpenUrl.indexOf('blob:') === 0 || rawOpenUrl.indexOf('data:') === 0) {\n"
                + "          if (handleDownloadCandidate(rawOpenUrl, '', '')) {\n"
                + "            return { closed: false, close: function(){} };\n"
                + "          }\n"
                + "        }\n"
                + "        var resolvedUrl = new URL(rawOpenUrl, window.location.href).href;\n"
                + "        if (bridge && typeof bridge.handleLinkClick === 'function') {\n"
                + "          if (bridge.handleLinkClick(resolvedUrl)) {\n"
                + "            return { closed: false, close: function(){} };\n"
                + "          }\n"
                + "        }\n"
                + "      } catch (err) {}\n"
                + "    }\n"
                + "    return originalWindowOpen ? originalWindowOpen.apply(this, arguments) : { closed: false, close: function(){} };\n"
                + "  };\n"
                + "\n"
                + "  try {\n"
                + "    var origAnchorClick = HTMLAnchorElement.prototype.click;\n"
                + "    HTMLAnchorElement.prototype.click = function() {\n"
                + "      syncTokenToNative();\n"
                + "      var rawHrefAttr = this.getAttribute('href');\n"
                + "      var href = (rawHrefAttr !== null && rawHrefAttr.trim().length > 0) ? (this.href || rawHrefAttr) : null;\n"
                + "      var dlAttr = this.getAttribute('download');\n"
                + "      if (dlAttr !== null || (href && (href.indexOf('blob:') === 0 || href.indexOf('data:') === 0))) {\n"
                + "        var dlTarget = href || this.href;\n"
                + "        if (dlTarget && handleDownloadCandidate(dlTarget, dlAttr || '', '')) {\n"
                + "          return;\n"
                + "        }\n"
                + "      }\n"
                + "      if (href && typeof href === 'string') {\n"
                + "        var cleanHref = href.trim();\n"
                + "        if (cleanHref && cleanHref !== '#' && cleanHref.indexOf('javascript:') !== 0) {\n"
                + "          try {\n"
                + "            var resolved = new URL(cleanHref, window.location.href).href;\n"
                + "            if (!isInternalBisizaloTarget(resolved) && bridge && typeof bridge.handleLinkClick === 'function') {\n"
                + "              if (bridge.handleLinkClick(resolved)) {\n"
                + "                return;\n"
                + "              }\n"
                + "            }\n"
                + "          } catch (e) {}\n"
                + "        }\n"
                + "      }\n"
                + "      return origAnchorClick.apply(this, arguments);\n"
                + "    };\n"
                + "  } catch (e) {}\n"
                + "\n"
                + "  document.addEventListener('click', function(e) {\n"
                + "    if (!e || !e.target || !e.target.closest) return;\n"
                + "    var anchor = e.target.closest('a');\n"
                + "    if (!anchor) return;\n"
                + "    var rawHref = anchor.getAttribute('href');\n"
                + "    if (!rawHref || rawHref.trim() === '' || rawHref.trim() === '#' || rawHref.trim().indexOf('javascript:') === 0) return;\n"
                + "    syncTokenToNative();\n"
                + "    var resolved = anchor.href || rawHref;\n"
                + "    if (anchor.hasAttribute('download')) {\n"
                + "      if (handleDownloadCandidate(resolved, anchor.getAttribute('download') || '', '')) {\n"
                + "        e.preventDefault(); e.stopPropagation(); return;\n"
                + "      }\n"
                + "    }\n"
                + "    if (!isInternalBisizaloTarget(resolved) && bridge && typeof bridge.handleLinkClick === 'function') {\n"
                + "      if (bridge.handleLinkClick(resolved)) {\n"
                + "        e.preventDefault(); e.stopPropagation();\n"
                + "      }\n"
                + "    }\n"
                + "  }, true);\n"
                + "})();";
        // Each blob created in the page is cached, 30 at most with the oldest dropped first, and
        // revocation is delayed 15 s so a download can still read it. Blobs are sent in
        // 262144-byte slices, each about 349528 base64 characters. Repeats of the same URL and
        // name within 1500 ms are ignored. Anchor clicks, a capture-phase click listener and
        // window.open send external links to handleLinkClick. Main-host paths /tools/zalo,
        // /tools/zalo/ and /api/zalo/ count as internal.
        view.evaluateJavascript(js, null);
    }

    /**
     * Channels exist only on API 26 and later. Messages use a high-importance channel with
     * vibration and a badge. Downloads use default importance without a badge.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null) return;

            NotificationChannel messageChannel = new NotificationChannel("bisizalo_messages",
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            messageChannel.setDescription(getString(R.string.notification_channel_desc));
            messageChannel.enableVibration(true);
            messageChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(messageChannel);

            NotificationChannel downloadChannel = new NotificationChannel(DOWNLOAD_CHANNEL_ID,
                    getString(R.string.download_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            downloadChannel.setDescription(getString(R.string.download_channel_desc));
            downloadChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(downloadChannel);
        }
    }

    /**
     * Requires both the app-level notification switch and, on API 33 and later, the
     * POST_NOTIFICATIONS runtime grant.
     */
    private boolean areNotificationsAllowed() {
        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (!enabled) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Pushes the current state into the page. The page's pending requestPermission resolvers are
     * taken and the queue is emptied before they run, so each one settles once. "default" is
     * reported instead of "denied", so the page can ask again.
     */
    private void syncNotificationPermissionToWebView() {
        if (webView == null) return;
        String perm = areNotificationsAllowed() ? "granted" : "default";
        webView.post(() -> {
            if (webView == null) return;
            String js = "(function(){ " +
                    "window.__zaloNotifPerm = '" + perm + "'; " +
                    "var q = window.__zaloPendingNotifResolvers; " +
                    "if (Array.isArray(q) && q.length > 0) { " +
                    "  window.__zaloPendingNotifResolvers = []; " +
                    "  q.forEach(function(fn){ try { fn('" + perm + "'); } catch(e) {} }); " +
                    "} " +
                    "})();";
            webView.evaluateJavascript(js, null);
        });
    }

    /**
     * When notifications are already allowed, only the page is updated. On API 33 and later the
     * runtime dialog is shown, and its answer returns through onRequestPermissionsResult. Earlier
     * versions open the app's notification settings instead, and the page's promise then settles
     * on the next onResume sync or after its 15 s timeout.
     */
    private void requestNotificationPermissionInteractive() {
        if (areNotificationsAllowed()) {
            syncNotificationPermissionToWebView();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQ_CODE);
        } else {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Page-driven calls (aggressiveGroup true) get an id from BisizaloNotificationHelper per tag,
     * title and body. Unread summaries share id 7001, so each one replaces the last and
     * handleObservedPageTitle can cancel it. Title and body pass through the helper with limits 80
     * and 240 and with fallback strings.
     */
    private void showNativeBisizaloNotification(String title, String body, String tag, boolean aggressiveGroup) {
        if (!areNotificationsAllowed()) return;

        final String safeTitle = BisizaloNotificationHelper.sanitizeNotificationText(title, getString(R.string.notification_new_message_title), 80);
        final String safeBody = BisizaloNotificationHelper.sanitizeNotificationText(body, getString(R.string.notification_unread_single), 240);

        int notificationId = aggressiveGroup
                ? BisizaloNotificationHelper.computeNotificationId(tag, safeTitle, safeBody)
                : 7001;

        // Gắn ID tài khoản + ID hội thoại trực tiếp vào Extra của Intent
        Intent openAppIntent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a tap while this activity is on top is delivered to
        // onNewIntent instead of creating a second instance.
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // "bisizalo_" is 9 characters. The last underscore splits the rest, so "bisizalo_a_b_42"
        // gives account "a_b" and thread "42". The separator must be neither first nor last, so
        // "bisizalo__5" and "bisizalo_a_" add no extras. The summary tag never adds extras because
        // aggressiveGroup is false for it.
        if (aggressiveGroup && tag != null && tag.startsWith("bisizalo_")) {
            String raw = tag.substring(9);
            int separator = raw.lastIndexOf('_');
            if (separator > 0 && separator < raw.length() - 1) {
                openAppIntent.putExtra(EXTRA_NOTIF_ACCOUNT_ID, raw.substring(0, separator));
                openAppIntent.putExtra(EXTRA_NOTIF_THREAD_ID, raw.substring(separator + 1));
            }
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code equals the notification id, so each conversation's PendingIntent keeps
        // its own extras. FLAG_IMMUTABLE is required on API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, openAppIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bisizalo_messages")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.bisizalo_blue))
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // A SecurityException from a permission revoked between the check and notify is swallowed.
        // The direct-notification time is recorded only when the post succeeds.
        try {
            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
            if (aggressiveGroup) {
                lastDirectNotificationTimeMs = System.currentTimeMillis();
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Reached from onReceivedTitle on the UI thread and from reportTitleUnread on the bridge
     * thread. The count is swapped under the lock. A count of zero or less cancels summary 7001
     * and stops there. Otherwise the helper decides from the previous count, the new count, the
     * current time, the last direct notification and a 4000 ms value. The notification itself is
     * built outside the lock.
     */
    private void handleObservedPageTitle(String title) {
        int currentUnread = BisizaloNotificationHelper.parseUnreadCountFromTitle(title);
        boolean shouldNotify;
        synchronized (notificationLock) {
            int prevCount = lastObservedUnreadCount;
            lastObservedUnreadCount = currentUnread;

            if (currentUnread <= 0) {
                try {
                    NotificationManagerCompat.from(this).cancel(7001);
                } catch (Exception ignored) {
                }
                return;
            }

            shouldNotify = BisizaloNotificationHelper.shouldNotifyForUnreadChange(
                    prevCount, currentUnread,
                    System.currentTimeMillis(),
                    lastDirectNotificationTimeMs,
                    4000L
            );
        }

        if (shouldNotify) {
            // A count of 1 uses the singular string, and any larger count, such as 5, is formatted
            // into the plural string.
            String bodyText = currentUnread == 1
                    ? getString(R.string.notification_unread_single)
                    : getString(R.string.notification_unread_multiple, currentUnread);
            showNativeBisizaloNotification(getString(R.string.notification_new_message_title), bodyText, "bisizalo_unread_summary", false);
        }
    }

    /**
     * Needs a non-blank thread id, while a missing account id becomes an empty string. Storing the
     * pair before dispatching lets onPageFinished retry if the page is not ready yet.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null || webView == null) return;
        String accountId = intent.getStringExtra(EXTRA_NOTIF_ACCOUNT_ID);
        String threadId = intent.getStringExtra(EXTRA_NOTIF_THREAD_ID);
        if (threadId == null || threadId.trim().isEmpty()) return;

        pendingNotifAccountId = accountId != null ? accountId.trim() : "";
        pendingNotifThreadId = threadId.trim();
        dispatchPendingNotificationNavigation(0);
    }

    /**
     * Asks the page to navigate only when its isAppInitialized and
     * handleBisizaloNotificationNavigation globals exist. evaluateJavascript returns JSON text,
     * hence the contains check for DISPATCHED. Otherwise it retries every 300 ms up to attempt 30,
     * which is 31 tries over about 9 s. A newer thread id stops the old chain, and only a matching
     * id is cleared.
     */
    private void dispatchPendingNotificationNavigation(int attempt) {
        if (webView == null || isFinishing() || isDestroyed()) return;
        final String accId = pendingNotifAccountId;
        final String thrId = pendingNotifThreadId;
        if (thrId == null || thrId.trim().isEmpty()) return;

        String js = "(function(){ " +
                "if (typeof isAppInitialized !== 'undefined' && isAppInitialized && " +
                "typeof handleBisizaloNotificationNavigation === 'function') { " +
                "  handleBisizaloNotificationNavigation('" + BisizaloDownloadHelper.escapeJsString(accId != null ? accId.trim() : "") + "', '" + BisizaloDownloadHelper.escapeJsString(thrId.trim()) + "'); " +
                "  return 'DISPATCHED'; " +
                "} return 'PENDING';})();";

        webView.post(() -> {
            if (webView == null || isFinishing() || isDestroyed()) return;
            webView.evaluateJavascript(js, result -> {
                if (result != null && result.contains("DISPATCHED")) {
                    if (thrId.equals(pendingNotifThreadId)) {
                        pendingNotifAccountId = null;
                        pendingNotifThreadId = null;
                    }
                } else {
                    if (attempt < 30 && thrId.equals(pendingNotifThreadId)) {
                        webView.postDelayed(() -> dispatchPendingNotificationNavigation(attempt + 1), 300);
                    }
                }
            });
        });
    }

    /**
     * setIntent makes the retry button and later launch loads use the newest extras.
     * handleNotificationIntent then navigates the already loaded page without reloading it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Builds one request for the missing permissions only: camera and microphone always, then
     * notifications and media reads on API 33 and later, or storage read on earlier versions with
     * write added up to API 28. Nothing is shown when all are held. onPermissionRequest also calls
     * this after denying a page's capture request.
     */
    private void checkAndRequestAppPermissions() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQ_CODE);
        }
    }

    /**
     * The grant results are not inspected. The notification state is re-read from the system and
     * pushed to the page, and cookies are flushed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_CODE || requestCode == NOTIFICATION_PERMISSION_REQ_CODE) {
            CookieManager.getInstance().flush();
            syncNotificationPermissionToWebView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so that a recreated activity can reopen the same
        // page instead of the launch URL.
        webView.saveState(outState);
    }

    /**
     * On every return to the foreground, the page gets the current notification state and is asked
     * to run its own checkAppVersion with autoReloadOnChange, if it defines one. The update
     * manager checks for a pending install and the version badge is refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        syncNotificationPermissionToWebView();
        if (webView != null) {
            webView.post(() -> {
                if (webView == null || isFinishing() || isDestroyed()) return;
                String js = "(function(){ if (typeof window.checkAppVersion === 'function') { window.checkAppVersion({ autoReloadOnChange: true }); } })();";
                webView.evaluateJavascript(js, null);
            });
        }
        if (appUpdateManager != null) {
            appUpdateManager.onResumeCheckPendingInstall(this);
            checkAppUpdateSilently();
        }
    }

    /**
     * The fetch callback is moved to the UI thread before touching views. The badge turns amber
     * only when an APK update reports a higher version code than the installed one. Every other
     * outcome, including an error, hides it.
     */
    public void checkAppUpdateSilently() {
        if (appUpdateManager == null) return;
        appUpdateManager.fetchLatestVersionInfo((hasUpdate, result, error) -> {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                int currentCode = appUpdateManager.getCurrentVersionCode();
                String currentName = appUpdateManager.getCurrentVersionName();
                if (hasUpdate && result != null) {
                    if (result.hasApkUpdate && result.apkVersionCode > currentCode) {
                        if (versionBadgeContainer != null) {
                            versionBadgeContainer.setVisibility(View.VISIBLE);
                            versionBadgeContainer.setBackgroundResource(R.drawable.bg_version_badge_update);
                        }
                        if (versionStatusDot != null) {
                            versionStatusDot.setBackgroundResource(R.drawable.dot_status_amber);
                        }
                        if (tvAppVersion != null) {
                            tvAppVersion.setText(getString(R.string.version_update_available, currentName, result.apkVersionName));
                        }
                    } else {
                        if (versionBadgeContainer != null) {
                            versionBadgeContainer.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (versionBadgeContainer != null) {
                        versionBadgeContainer.setVisibility(View.GONE);
                    }
                }
            });
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushing on pause and on stop writes session cookies to storage so they survive the
        // process being killed in the background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

    /**
     * Open transfers are aborted quietly, iterating over a copy of the keys because each abort
     * removes its entry. shutdown still runs tasks already queued. Their UI posts then stop at the
     * isFinishing and isDestroyed checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (String id : new ArrayList<>(activeFileTransfers.keySet())) {
            abortChunkedFileTransfer(id, null);
        }
        if (ioExecutor != null && !ioExecutor.isShutdown()) {
            ioExecutor.shutdown();
        }
    }

    /**
     * Back is handled in order. Fullscreen video is exited first. Then the page may close its
     * lightbox, the first visible modal from the list, or go back to the sidebar. After that comes
     * WebView history, and finally the default action. The JavaScript result arrives
     * asynchronously, so the method returns at once.
     */
    @Override
    public void onBackPressed() {
        if (customView != null) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            return;
        }

        if (webView != null) {
            String bisizaloJs = "(function(){\n"
                    + "  try {\n"
                    + "    var lb = document.getElementById('imageLightboxModal');\n"
                    + "    if (lb && lb.classList.contains('active')) { if (typeof closeLightbox === 'function') closeLightbox(); return 'handled'; }\n"
                    + "    var modals = ['forwardMessageModal','translateMessageModal','settingsModal','versionModal','contactModal','mentionModal','reactionDetailsModal','weatherDetailModal','adminAccessModal','addExternalAccountModal'];\n"
                    + "    for (var i = 0; i < modals.length; i++) {\n"
                    + "      var m = document.getElementById(modals[i]);\n"
                    + "      if (m && m.style.display && m.style.display !== 'none') { m.style.display = 'none'; return 'handled'; }\n"
                    + "    }\n"
                    + "    var backBtn = document.getElementById('backToSidebarBtn');\n"
                    + "    if (backBtn && backBtn.offsetParent !== null) { backBtn.click(); return 'handled'; }\n"
                    + "  } catch (e) {}\n"
                    + "  return 'pass';\n"
                    + "})();";

            webView.evaluateJavascript(bisizaloJs, result -> {
                // evaluateJavascript returns the value as JSON, so a returned string arrives
                // wrapped in double quotes.
                if ("\"handled\"".equals(result)) {
                    return;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    super.onBackPressed();
                }
            });
            return;
        }
        super.onBackPressed();
    }

    /**
     * Both overloads, the request-based one and the older string-based one, funnel into
     * processUrlLoading, so routing is the same on every WebView version.
     */
    private class BisizaloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return processUrlLoading(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return processUrlLoading(Uri.parse(url));
        }

        /**
         * True means the app handled the URL and WebView must not load it. blob, data, about and
         * javascript URLs are left to WebView. Other non-http schemes go to an ACTION_VIEW intent
         * and are consumed even if that fails. For http and https, checks run in order:
         * self-update links open the update prompt, likely direct downloads go native, auth,
         * session or internal URLs stay in WebView, and the rest open in the browser.
         */
        private boolean processUrlLoading(Uri uri) {
            if (uri == null) return false;
            String scheme = uri.getScheme();
            if (scheme == null) return false;

            String urlStr = uri.toString();
            String schemeLower = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(schemeLower) && !"https".equals(schemeLower)) {
                if ("blob".equals(schemeLower) || "data".equals(schemeLower) || "about".equals(schemeLower) || "javascript".equals(schemeLower)) {
                    return false;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
                return true;
            }

            Uri targetUri = extractTargetUri(uri);

            if (BisizaloUrlRouter.isApkSelfUpdateUrl(urlStr) || BisizaloUrlRouter.isApkSelfUpdateUrl(targetUri.toString())) {
                if (appUpdateManager != null) {
                    appUpdateManager.checkAndPromptUpdate(MainActivity.this, true);
                } else {
                    openExternalBrowser(targetUri);
                }
                return true;
            }

            if (BisizaloDownloadHelper.isLikelyDirectDownloadUrl(urlStr)) {
                downloadFileToDevice(urlStr, "", null, "");
                return true;
            }

            if (BisizaloUrlRouter.isAuthOrSessionUrl(urlStr) || isInternalUrl(uri) || isInternalUrl(targetUri)) {
                return false;
            }
            openExternalBrowser(targetUri);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Injecting at page start lets the hooks cover scripts that run early. The later calls
            // from progress and page finish are absorbed by the script's own once-only flag.
            errorLayout.setVisibility(View.GONE);
            injectBisizaloBridge(view);
        }

        /**
         * Injects again in case the early attempt came before the document was ready. If a
         * notification navigation is still pending, dispatching restarts from attempt 0.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            swipeRefreshLayout.setRefreshing(false);
            CookieManager.getInstance().flush();
            injectBisizaloBridge(view);
            if (pendingNotifThreadId != null) {
                dispatchPendingNotificationNavigation(0);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a main-frame failure replaces the page with the error screen. Failed images or
            // scripts inside the page are ignored.
            if (request.isForMainFrame()) {
                webView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private class BisizaloWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Each tick above 20 re-injects the bridge. The progress bar shows until 100 and then
            // hides together with the refresh spinner.
            if (newProgress > 20) {
                injectBisizaloBridge(view);
            }
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            handleObservedPageTitle(title);
        }

        /**
         * Audio and video capture are granted only when the app itself holds RECORD_AUDIO or
         * CAMERA. Any other requested resource is granted as asked. Example: a request for audio
         * and video with only CAMERA held grants video alone. If nothing can be granted, the
         * request is denied and the app permission dialog is shown so a later retry can succeed.
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            runOnUiThread(() -> {
                String[] resources = request.getResources();
                List<String> grantedResList = new ArrayList<>();
                for (String res : resources) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            grantedResList.add(res);
                        }
                    } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            grantedResList.add(res);
                        }
                    } else {
                        grantedResList.add(res);
                    }
                }
                if (!grantedResList.isEmpty()) {
                    request.grant(grantedResList.toArray(new String[0]));
                } else {
                    request.deny();
                    checkAndRequestAppPermissions(); // Đề nghị user cấp quyền
                }
            });
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location to the requesting origin without remembering it (retain false), so
            // WebView asks this callback again next time.
            callback.invoke(origin, true, false);
        }

        /**
         * A still-pending callback is answered with null first, because WebView expects every
         * callback to be answered. The page's own accept types are used when the params can build
         * an intent. Otherwise any openable file is allowed, with multi-select. If no picker
         * exists, the method returns false and clears the field so the callback is never invoked
         * later.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> fileCallback, FileChooserParams fileChooserParams) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = fileCallback;

            Intent intent = null;
            if (fileChooserParams != null) {
                try {
                    intent = fileChooserParams.createIntent();
                } catch (Exception ignored) {
                }
            }
            if (intent == null) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            try {
                fileChooserLauncher.launch(Intent.createChooser(intent, "Bisizalo"));
                return true;
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                Toast.makeText(MainActivity.this, "No file picker found", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one view is fullscreen hides the current view instead of
            // stacking another.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            customViewCallback = callback;
            fullscreenContainer.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            fullscreenContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        /**
         * Reverses onShowCustomView and tells WebView through the callback that fullscreen has
         * ended. Clearing both fields makes onBackPressed and the next show request see no custom
         * view.
         */
        @Override
        public void onHideCustomView() {
            if (customView == null) return;
            fullscreenContainer.removeView(customView);
            fullscreenContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            customView = null;
            customViewCallback = null;
        }

        /**
         * Reached for window.open and target=_blank. When the hit test shows a tapped http or
         * https link, that URL is routed at once. Self-update and download branches return false
         * without completing the message, so no window is created. Every other route completes the
         * message with a throwaway WebView that is destroyed on the next loop.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (resultMsg != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                String targetUrl = hitTestResult != null ? hitTestResult.getExtra() : null;

                if (targetUrl != null && (targetUrl.startsWith("http://") || targetUrl.startsWith("https://"))) {
                    Uri uri = Uri.parse(targetUrl);
                    Uri targetUri = extractTargetUri(uri);

                    if (BisizaloUrlRouter.isApkSelfUpdateUrl(targetUrl) || BisizaloUrlRouter.isApkSelfUpdateUrl(targetUri.toString())) {
                        if (appUpdateManager != null) {
                            appUpdateManager.checkAndPromptUpdate(MainActivity.this, true);
                        } else {
                            openExternalBrowser(targetUri);
                        }
                        return false;
                    }

                    if (BisizaloDownloadHelper.isLikelyDirectDownloadUrl(targetUrl)) {
                        downloadFileToDevice(targetUrl, "", null, "");
                        return false;
                    }

                    if (BisizaloUrlRouter.isAuthOrSessionUrl(targetUrl) || isInternalUrl(uri) || isInternalUrl(targetUri)) {
                        webView.loadUrl(targetUri.toString());
                    } else {
                        openExternalBrowser(targetUri);
                    }
                    // The WebViewTransport contract needs a WebView set and the message sent
                    // before WebView can finish creating the window, even though this one is never
                    // shown.
                    WebView tempWebView = new WebView(MainActivity.this);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(tempWebView);
                    resultMsg.sendToTarget();

                    tempWebView.post(() -> {
                        try {
                            tempWebView.destroy();
                        } catch (Exception ignored) {
                        }
                    });
                    return true;
                }

                // With no usable link, as for a window opened by script, a hidden 1x1 WebView
                // joins the layout to discover where the popup goes. It shares the user agent,
                // third-party cookies and the download listener, so a popup that turns into a
                // download still saves natively.
                WebView tempWebView = new WebView(MainActivity.this);
                WebSettings settings = tempWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setUserAgentString(DESKTOP_USER_AGENT);
                CookieManager.getInstance().setAcceptThirdPartyCookies(tempWebView, true);

                tempWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                    handleWebViewDownloadStart(url, contentDisposition, mimetype);
                });

                if (fullscreenContainer != null) {
                    fullscreenContainer.addView(tempWebView, new FrameLayout.LayoutParams(1, 1));
                }

                // A one-element array serves as a mutable flag that the local class can change.
                // The first URL that is not blank and not about:blank wins, and later reports from
                // the same popup are ignored.
                final boolean[] isPopupHandled = {false};
                final Runnable cleanupRunnable = () -> {
                    if (fullscreenContainer != null) {
                        fullscreenContainer.removeView(tempWebView);
                    }
                    try {
                        tempWebView.destroy();
                    } catch (Exception ignored) {
                    }
                };

                // Routes the discovered URL the same way processUrlLoading does, except that
                // internal links load in the main WebView. The finally block runs cleanup so the
                // popup is removed and destroyed even if routing throws.
                class PopupTargetHandler {
                    void process(String urlStr) {
                        synchronized (isPopupHandled) {
                            if (isPopupHandled[0]) return;
                            if (urlStr == null || urlStr.isEmpty() || "about:blank".equalsIgnoreCase(urlStr)) return;
                            isPopupHandled[0] = true;
                        }

                        runOnUiThread(() -> {
                            try {
                                Uri origUri = Uri.parse(urlStr);
                                Uri finalUri = extractTargetUri(origUri);

                                if (BisizaloUrlRouter.isApkSelfUpdateUrl(urlStr) || BisizaloUrlRouter.isApkSelfUpdateUrl(finalUri.toString())) {
                                    if (appUpdateManager != null) {
                                        appUpdateManager.checkAndPromptUpdate(MainActivity.this, true);
                                    } else {
                                        openExternalBrowser(finalUri);
                                    }
                                } else if (BisizaloDownloadHelper.isLikelyDirectDownloadUrl(urlStr)) {
                                    downloadFileToDevice(urlStr, "", null, "");
                                } else if (BisizaloUrlRouter.isAuthOrSessionUrl(urlStr) || isInternalUrl(origUri) || isInternalUrl(finalUri)) {
                                    webView.loadUrl(finalUri.toString());
                                } else {
                                    openExternalBrowser(finalUri);
                                }
                            } finally {
                                cleanupRunnable.run();
                            }
                        });
                    }
                }

                PopupTargetHandler popupHandler = new PopupTargetHandler();

                // Three hooks (progress, URL override and page start) feed the same handler, and
                // whichever reports a real URL first triggers routing.
                tempWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        super.onProgressChanged(view, progress);
                        String currentUrl = view.getUrl();
                        if (currentUrl != null && !currentUrl.isEmpty() && !"about:blank".equalsIgnoreCase(currentUrl)) {
                            popupHandler.process(currentUrl);
                        }
                    }
                });

                // Returning true keeps the hidden popup from loading anything itself. The URL only
                // reaches the handler.
                tempWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        popupHandler.process(request.getUrl().toString());
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        popupHandler.process(url);
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        popupHandler.process(url);
                    }
                });

                // If no URL ever arrives, the popup is removed and destroyed after 8000 ms.
                tempWebView.postDelayed(cleanupRunnable, 8000);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(tempWebView);
                resultMsg.sendToTarget();
                return true;
            }
            return false;
        }
    }

    /**
     * Its methods are called from page JavaScript on a WebView background thread, not the UI
     * thread. Methods that touch views, dialogs or activity launches hop with runOnUiThread.
     * Download entry points rely on their own thread handling.
     */
    public class BisizaloAndroidBridge {
        /**
         * True tells the injected script that native code took the URL, so it cancels the default
         * action. False lets the page navigate inside the WebView. The checks run in the same
         * order as processUrlLoading. Any parse or routing exception returns false.
         */
        @JavascriptInterface
        public boolean handleLinkClick(String url) {
            if (url == null || url.trim().isEmpty()) return false;
            try {
                String cleanUrl = url.trim();
                Uri uri = Uri.parse(cleanUrl);
                Uri targetUri = extractTargetUri(uri);

                if (BisizaloUrlRouter.isApkSelfUpdateUrl(cleanUrl) || BisizaloUrlRouter.isApkSelfUpdateUrl(targetUri.toString())) {
                    runOnUiThread(() -> {
                        if (appUpdateManager != null) {
                            appUpdateManager.checkAndPromptUpdate(MainActivity.this, true);
                        } else {
                            openExternalBrowser(targetUri);
                        }
                    });
                    return true;
                }

                if (BisizaloDownloadHelper.isLikelyDirectDownloadUrl(cleanUrl)) {
                    downloadFileToDevice(cleanUrl, "", null, "");
                    return true;
                }

                if (BisizaloUrlRouter.isAuthOrSessionUrl(cleanUrl) || isInternalUrl(uri) || isInternalUrl(targetUri)) {
                    return false;
                }

                runOnUiThread(() -> openExternalBrowser(targetUri));
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        @JavascriptInterface
        public void setAuthToken(String token) {
            latestAuthToken = token != null ? token.trim() : "";
        }

        @JavascriptInterface
        public void saveBase64Image(String dataUrl, String fileName, String mimeType) {
            saveBase64Data(dataUrl, fileName, mimeType);
        }

        @JavascriptInterface
        public void downloadMedia(String urlString, String fileName, String mimeType) {
            downloadFileToDevice(urlString, fileName, null, mimeType);
        }

        @JavascriptInterface
        public boolean beginFileTransfer(String transferId, String fileName, String mimeType) {
            return beginChunkedFileTransfer(transferId, fileName, mimeType);
        }

        @JavascriptInterface
        public boolean appendFileChunk(String transferId, String base64Chunk) {
            return appendChunkedFileTransfer(transferId, base64Chunk);
        }

        @JavascriptInterface
        public void finishFileTransfer(String transferId) {
            finishChunkedFileTransfer(transferId);
        }

        @JavascriptInterface
        public void abortFileTransfer(String transferId, String errorMessage) {
            abortChunkedFileTransfer(transferId, errorMessage);
        }

        @JavascriptInterface
        public void triggerAppUpdate() {
            runOnUiThread(() -> {
                if (appUpdateManager != null) {
                    appUpdateManager.checkAndPromptUpdate(MainActivity.this, true);
                }
            });
        }

        @JavascriptInterface
        public String getAppVersionName() {
            return appUpdateManager != null ? appUpdateManager.getCurrentVersionName() : BuildConfig.VERSION_NAME;
        }

        @JavascriptInterface
        public int getAppVersionCode() {
            return appUpdateManager != null ? appUpdateManager.getCurrentVersionCode() : BuildConfig.VERSION_CODE;
        }

        @JavascriptInterface
        public String getPreferredUiLang() {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String saved = prefs.getString(PREF_UI_LANG, "");
            if ("vi".equals(saved) || "en".equals(saved)) return saved;
            String sysLang = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
            return sysLang.startsWith("vi") ? "vi" : "en";
        }

        @JavascriptInterface
        public void setPreferredUiLang(String lang) {
            if ("vi".equals(lang) || "en".equals(lang)) {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_UI_LANG, lang).apply();
            }
        }

        @JavascriptInterface
        public String getNotificationPermission() {
            return areNotificationsAllowed() ? "granted" : "default";
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            runOnUiThread(() -> requestNotificationPermissionInteractive());
        }

        @JavascriptInterface
        public void showNotification(String title, String body, String tag) {
            showNativeBisizaloNotification(title, body, tag, true);
        }

        @JavascriptInterface
        public void reportTitleUnread(String title) {
            handleObservedPageTitle(title);
        }

        @JavascriptInterface
        public void clearWebCacheAndReload() {
            runOnUiThread(() -> {
                if (webView == null) return;
                try {
                    webView.clearCache(true);
                } catch (Exception ignored) {
                }
                try {
                    CookieManager.getInstance().flush();
                } catch (Exception ignored) {
                }
                String reloadUrl = BisizaloUrlRouter.buildCacheBustedReloadUrl(webView.getUrl(), System.currentTimeMillis());
                webView.loadUrl(reloadUrl);
            });
        }
    }
}
