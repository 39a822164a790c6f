/*
 * Checks remote JSON endpoints for a newer APK of this app, asks the user through dialogs,
 * downloads the APK and hands it to the system installer. checkAndPromptUpdate calls
 * fetchLatestVersionInfo, which parses the first usable response with parseVersionInfo and posts
 * the result back to the main thread. A chosen update goes to startDownloadAndInstall, which
 * streams the file, checks its MD5 and calls promptInstallApk. Network work runs on one shared
 * single-thread executor, and UI changes are posted through the main-looper handler. The
 * isDownloading and cancelDownload flags link the progress dialog to the worker, and
 * pendingInstallApk keeps a downloaded file across a trip to Settings until
 * onResumeCheckPendingInstall runs.
 */
package vn.welvevo.bisizalo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Bisizalo Distributed APK Update Manager.
 * 
 * This class handles:
 * 1. Silent/manual version checking via remote endpoints (primary and fallback).
 * 2. Downloading the target Bisizalo APK with real-time progress dialogs.
 * 3. Checking for "Install Unknown Apps" permissions on Android 8.0+.
 * 4. Launching FileProvider open/install intent.
 */
public class AppUpdateManager {

    /**
     * Version endpoints are tried in the order listed in fetchLatestVersionInfo: primary,
     * fallback, then API.
     */
    public static final String PRIMARY_VERSION_URL = "https://admin.updates.example/downloads/bisizalo-version.json";
    public static final String FALLBACK_VERSION_URL = "https://admin.updates.example/assets/apk/bisizalo-version.json";
    public static final String API_VERSION_URL = "https://admin.updates.example/api/zalo/version";

    /**
     * Used when the version JSON gives neither apkUrl nor downloadUrl, and when VersionInfo is
     * null or has an empty apkUrl at download or browser time.
     */
    public static final String DEFAULT_APK_DOWNLOAD_URL = "https://admin.updates.example/downloads/Bisizalo.apk";

    /**
     * Holds the application context so the manager never keeps an Activity alive; activities are
     * passed into each UI method instead.
     */
    private final Context context;
    /**
     * A single worker thread runs version checks and downloads one after another, so a download
     * queued behind a slow check waits for it to finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every callback, dialog and toast from the worker is posted here, because Android views may
     * only be touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written on the main thread and read there as the re-entry guard for downloads; volatile so
     * the value is visible across threads.
     */
    private volatile boolean isDownloading = false;
    /**
     * Set by the dialog's Cancel button on the main thread and polled by the worker once per read
     * chunk.
     */
    private volatile boolean cancelDownload = false;
    /**
     * An APK that is waiting for the install-unknown-apps permission; onResumeCheckPendingInstall
     * consumes it and clears it.
     */
    private File pendingInstallApk = null;

    /**
     * Invoked on the main thread. On success error is null and versionInfo is set; on failure
     * hasUpdate is false, versionInfo is null and error holds the message.
     */
    public interface UpdateCheckCallback {
        void onCheckCompleted(boolean hasUpdate, VersionInfo versionInfo, String error);
    }

    /**
     * Plain holder with non-null defaults, so a parse of null or sparse JSON still yields an
     * object whose strings can be read without null checks.
     */
    public static class VersionInfo {
        public String packageName = "";
        public int apkVersionCode = 0;
        public String apkVersionName = "";
        public int versionCode = 0;
        public String versionName = "";
        public String webVersion = "";
        public String apkUrl = "";
        public String releaseNotes = "";
        public long fileSize = 0;
        public String md5 = "";
        public boolean hasApkUpdate = false;
    }

    /**
     * Only the application context is kept, so the passed context may be any Activity or Service.
     */
    public AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Read local APK version code */
    public int getCurrentVersionCode() {
        // If the package cannot be found, 1 is returned as the version code. The caller then
        // treats any remote apkVersionCode above 1 as newer.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API 28+ exposes a long version code. The cast to int keeps only the lower 32 bits,
            // so a non-zero major version part is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pInfo.getLongVersionCode();
            }
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    /** Read local APK version display name */
    public String getCurrentVersionName() {
        // Prefers the installed package's versionName and falls back to the build-time constant
        // when the name is null or the lookup fails.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName != null ? pInfo.versionName : BuildConfig.VERSION_NAME;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * Checks for available updates. Displays dialogs to user.
     *
     * @param activity      Foreground activity to show AlertDialogs.
     * @param isManualCheck If true, notifies user even if no update is available.
     */
    public void checkAndPromptUpdate(final Activity activity, final boolean isManualCheck) {
        // Dialogs cannot be shown on a finishing or destroyed activity, so the check is skipped
        // entirely.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // Any language code starting with "en" gets English text, and every other locale gets
        // Vietnamese.
        final boolean isEn = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).startsWith("en");

        if (isManualCheck) {
            Toast.makeText(activity, isEn ? "Checking for updates..." : "Đang kiểm tra bản cập nhật mới...", Toast.LENGTH_SHORT).show();
        }

        fetchLatestVersionInfo(new UpdateCheckCallback() {
            @Override
            public void onCheckCompleted(boolean hasUpdate, VersionInfo info, String error) {
                // The callback arrives after network I/O, so the activity may have closed in the
                // meantime. Showing a dialog on it would throw, hence the second check.
                if (activity.isFinishing() || activity.isDestroyed()) return;

                // On an automatic check, failures are silent; only a manual check reports the
                // error to the user.
                if (error != null) {
                    if (isManualCheck) {
                        new AlertDialog.Builder(activity)
                                .setTitle(isEn ? "Check for Updates" : "Kiểm tra cập nhật")
                                .setMessage(isEn ? "Unable to connect to the update server: " + error + "\nPlease try again later."
                                        : "Không thể kết nối đến máy chủ cập nhật: " + error + "\nVui lòng thử lại sau.")
                                .setPositiveButton(isEn ? "Close" : "Đóng", null)
                                .show();
                    }
                    return;
                }

                if (info == null) {
                    if (isManualCheck) {
                        Toast.makeText(activity, isEn ? "No update information found" : "Không tìm thấy thông tin cập nhật", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                int currentVer = getCurrentVersionCode();
                String currentName = getCurrentVersionName();

                // Both conditions must hold. hasApkUpdate comes from the version policy, and the
                // code comparison uses the version installed at this moment, not the one from
                // fetch time.
                if (info.hasApkUpdate && info.apkVersionCode > currentVer) {
                    StringBuilder msgBuilder = new StringBuilder();
                    msgBuilder.append(isEn ? "Current version: v." : "Phiên bản hiện tại: v.")
                              .append(currentName)
                              .append("\n");
                    msgBuilder.append(isEn ? "New version: v." : "Phiên bản mới: v.")
                              .append(info.apkVersionName)
                              .append(" (Build ").append(info.apkVersionCode).append(")")
                              .append("\n\n");
                    
                    // An empty or missing releaseNotes field is replaced by a generic localized
                    // sentence, so the dialog never shows a blank notes section.
                    String notes = info.releaseNotes != null && !info.releaseNotes.isEmpty() ? info.releaseNotes : (isEn ? "Stability improvements and new features." : "Bản nâng cấp cải thiện độ ổn định và các tính năng mới.");
                    msgBuilder.append(isEn ? "Release notes:\n" : "Nội dung cập nhật:\n").append(notes).append("\n\n");
                    msgBuilder.append(isEn ? "Would you like to download and install now?" : "Bạn có muốn tải và cài đặt ngay không?");

                    new AlertDialog.Builder(activity)
                            .setTitle((isEn ? "New Update Available (v." : "Có bản cập nhật mới (v.") + info.apkVersionName + ")")
                            .setMessage(msgBuilder.toString())
                            .setPositiveButton(isEn ? "Update Now" : "Cập nhật ngay", (dialog, which) -> {
                                startDownloadAndInstall(activity, info);
                            })
                            .setNeutralButton(isEn ? "Open in browser" : "Mở trong trình duyệt", (dialog, which) -> {
                                openUpdateUrlInBrowser(activity, info);
                            })
                            .setNegativeButton(isEn ? "Later" : "Để sau", null)
                            .setCancelable(true)
                            .show();
                } else {
                    // App is up to date
                    if (isManualCheck) {
                        // When no newer version exists, a manual check still offers to re-download
                        // the APK from the same info, which allows reinstalling the current build.
                        new AlertDialog.Builder(activity)
                                .setTitle(isEn ? "Latest Version" : "Phiên bản mới nhất")
                                .setMessage(isEn ? "Bisizalo is running the latest version (v." + currentName + ", Build " + currentVer + ").\n\nWould you like to re-download to reinstall?"
                                        : "Ứng dụng Bisizalo đang ở phiên bản mới nhất (v." + currentName + ", Build " + currentVer + ").\n\nBạn có muốn tải lại để cài đè không?")
                                .setPositiveButton(isEn ? "Re-download & Reinstall" : "Tải lại & Cài đè", (dialog, which) -> {
                                    startDownloadAndInstall(activity, info);
                                })
                                .setNeutralButton(isEn ? "Open in browser" : "Mở trong trình duyệt", (dialog, which) -> {
                                    openUpdateUrlInBrowser(activity, info);
                                })
                                .setNegativeButton(isEn ? "Close" : "Đóng", null)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Uses the same URL choice as the download: info.apkUrl if non-empty, otherwise the default
     * APK URL.
     */
    private void openUpdateUrlInBrowser(Activity activity, VersionInfo info) {
        try {
            String dlUrl = info != null && info.apkUrl != null && !info.apkUrl.isEmpty() ? info.apkUrl : DEFAULT_APK_DOWNLOAD_URL;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dlUrl));
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK lets this start from any context. If no browser can handle
            // the intent, the exception is swallowed and nothing is shown.
            activity.startActivity(browserIntent);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Static and free of network access, so a JSON object can be turned into VersionInfo directly.
     * A null json returns the all-default VersionInfo.
     */
    public static VersionInfo parseVersionInfo(JSONObject json, int currentVersionCode) {
        VersionInfo info = new VersionInfo();
        if (json == null) return info;

        JSONObject root = json;
        // If a non-null "bisizaloApk" object exists, APK fields are read from it instead of the
        // top level; otherwise root stays the top-level object.
        if (json.has("bisizaloApk") && !json.isNull("bisizaloApk")) {
            JSONObject nested = json.optJSONObject("bisizaloApk");
            if (nested != null) root = nested;
        }

        info.packageName = root.optString("packageName", "").trim();
        int apkCode = root.optInt("apkVersionCode", 0);
        int verCode = root.optInt("versionCode", 0);
        String apkName = root.optString("apkVersionName", "").trim();
        String verName = root.optString("versionName", "").trim();
        
        // The final code and name come from the version policy, which receives both the
        // apk-specific and the generic fields plus the package name.
        info.apkVersionCode = BisizaloVersionPolicy.resolveApkVersionCode(apkCode, verCode, info.packageName);
        info.apkVersionName = BisizaloVersionPolicy.resolveApkVersionName(apkName, verName, info.packageName);
        // versionCode and versionName mirror the resolved APK values, so both field pairs always
        // agree after parsing.
        info.versionCode = info.apkVersionCode;
        info.versionName = info.apkVersionName;
        
        // Web version lookup order: top-level "bisizaloWebVersion", then top-level "webVersion",
        // then "webVersion" inside root. For {"bisizaloApk":{"webVersion":"2.1"}} the two
        // top-level reads give "", so the result is "2.1".
        String webVer = json.optString("bisizaloWebVersion", json.optString("webVersion", "")).trim();
        info.webVersion = webVer.isEmpty() ? root.optString("webVersion", "").trim() : webVer;
        
        // URL lookup order inside root: "apkUrl", then "downloadUrl", then the default APK URL.
        info.apkUrl = root.optString("apkUrl", root.optString("downloadUrl", DEFAULT_APK_DOWNLOAD_URL));
        info.releaseNotes = root.optString("releaseNotes", "");
        info.fileSize = root.optLong("fileSize", 0);
        // Empty md5 means the download later skips checksum verification.
        info.md5 = root.optString("md5", "");
        // hasApkUpdate is decided by the policy from the package name and both version codes; the
        // UI additionally requires apkVersionCode to exceed the installed code.
        info.hasApkUpdate = BisizaloVersionPolicy.shouldPromptApkUpdate(
                info.packageName,
                info.apkVersionCode,
                currentVersionCode
        );
        return info;
    }

    /**
     * Asynchronously polls primary, fallback, and third-fallback JSON endpoints.
     */
    public void fetchLatestVersionInfo(final UpdateCheckCallback callback) {
        // Runs on the worker thread; the callback is always delivered through mainHandler, both on
        // success and after every endpoint fails.
        executor.execute(() -> {
            final String[] endpoints = {PRIMARY_VERSION_URL, FALLBACK_VERSION_URL, API_VERSION_URL};
            String lastRequestError = null;

            // Each endpoint is tried in turn. A non-200 status, any exception (including invalid
            // JSON) or a package mismatch moves on to the next endpoint, and the first acceptable
            // response ends the loop.
            for (String url : endpoints) {
                HttpURLConnection conn = null;
                try {
                    URL endpoint = new URL(url);
                    conn = (HttpURLConnection) endpoint.openConnection();
                    // 8-second connect and read limits bound each attempt, so three dead endpoints
                    // take at most about 48 seconds before the error is reported.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("User-Agent", "Bisizalo-Android-Updater");
                    conn.setRequestProperty("Accept", "application/json");
                    // No-cache headers and setUseCaches(false) ask for a fresh copy, so an old
                    // cached version file does not hide a new release.
                    conn.setRequestProperty("Cache-Control", "no-cache, no-store");

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String inputLine;
                        StringBuilder response = new StringBuilder();
                        // readLine strips line breaks and the lines are joined without them, which
                        // JSON parsing does not need.
                        while ((inputLine = reader.readLine()) != null) {
                            response.append(inputLine);
                        }
                        reader.close();
                        conn.disconnect();

                        JSONObject json = new JSONObject(response.toString());
                        VersionInfo info = parseVersionInfo(json, getCurrentVersionCode());
                        // A response describing another package is rejected like a failed request,
                        // with "Package mismatch" kept as the error if no later endpoint succeeds.
                        if (!BisizaloVersionPolicy.isMatchingPackage(info.packageName)) {
                            lastRequestError = "Package mismatch";
                            continue;
                        }
                        // hasUpdate is passed as info.hasApkUpdate; the return exits the whole
                        // task, so later endpoints are not contacted.
                        mainHandler.post(() -> callback.onCheckCompleted(info.hasApkUpdate, info, null));
                        return;
                    } else {
                        lastRequestError = "HTTP " + responseCode;
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Only the last endpoint's error survives. If the final failure is an
                    // exception with a null message, lastRequestError becomes null and the generic
                    // text below is used.
                    lastRequestError = e.getMessage();
                    if (conn != null) conn.disconnect();
                }
            }

            // For example, HTTP 404 from the first endpoint, a timeout on the second and a
            // mismatch on the third reports "Package mismatch".
            final String finalError = lastRequestError != null ? lastRequestError : "Connection error";
            mainHandler.post(() -> callback.onCheckCompleted(false, null, finalError));
        });
    }

    /**
     * Downloads the APK file to the app-specific external files directory (or the cache directory
     * when unavailable) and triggers installation on completion.
     */
    public void startDownloadAndInstall(final Activity activity, final VersionInfo info) {
        // Builds the progress dialog on the calling (main) thread and streams the APK on the
        // worker thread. Exactly one of three outcomes is posted back: cancelled, failed or
        // install prompt.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        final boolean isEn = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).startsWith("en");

        // Only one download may run at a time; a second request while one is active just shows a
        // toast.
        if (isDownloading) {
            Toast.makeText(activity, isEn ? "Update download in progress..." : "Đang trong tiến trình tải bản cập nhật...", Toast.LENGTH_SHORT).show();
            return;
        }

        final String downloadUrl = info != null && info.apkUrl != null && !info.apkUrl.isEmpty() ? info.apkUrl : DEFAULT_APK_DOWNLOAD_URL;

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(isEn ? "Bisizalo Update" : "Cập nhật Bisizalo");
        progressDialog.setMessage(isEn ? "Downloading update APK..." : "Đang tải file APK cập nhật...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        // The button only raises the flag. The worker notices it after its next read returns data,
        // so a stalled read delays the cancel until data arrives or the 30-second read timeout
        // fires.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, isEn ? "Cancel" : "Hủy tải", (dialog, which) -> {
            cancelDownload = true;
        });
        progressDialog.show();

        // Both flags are set on the main thread before the task is queued, so a quick second tap
        // is already blocked and a cancel from an earlier run is cleared.
        isDownloading = true;
        cancelDownload = false;

        executor.execute(() -> {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            File destFile = null;
            try {
                URL apkUrl = new URL(downloadUrl);
                conn = (HttpURLConnection) apkUrl.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // A redirect that HttpURLConnection does not follow by itself, such as one between
                // http and https, still returns 301 or 302. It is followed here by hand once, and
                // a further redirect ends up as a non-200 error.
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "Bisizalo-Android-Updater");

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (location != null && !location.isEmpty()) {
                        URL redirectUrl = new URL(location);
                        conn = (HttpURLConnection) redirectUrl.openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        responseCode = conn.getResponseCode();
                    }
                }

                // Any final status other than 200 becomes an exception, so the catch block handles
                // the cleanup and the error dialog.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + responseCode);
                }

                // getContentLength returns -1 when the server sends no length; progress updates
                // are then skipped and the bar stays at 0.
                int fileLength = conn.getContentLength();
                is = conn.getInputStream();

                // getExternalFilesDir returns null when shared storage is unavailable, so the
                // internal cache directory is used instead. The chosen directory must also be
                // covered by the FileProvider paths for installation to work.
                File dir = context.getExternalFilesDir(null);
                if (dir == null) dir = context.getCacheDir();
                // A fixed file name means each download replaces the previous one; the old file is
                // deleted first.
                destFile = new File(dir, "Bisizalo-update.apk");
                if (destFile.exists()) {
                    destFile.delete();
                }

                fos = new FileOutputStream(destFile);

                final String expectedMd5 = info != null && info.md5 != null ? info.md5.trim() : "";
                // The digest is updated with exactly the bytes written, so the final hash matches
                // the saved file.
                final MessageDigest md5Digest = MessageDigest.getInstance("MD5");

                byte[] data = new byte[8192];
                long total = 0;
                int count;
                long lastUiUpdateTimestamp = 0;

                while ((count = is.read(data)) != -1) {
                    // On cancel the partial file is deleted, and the UI reset is posted. The
                    // return still runs the finally block, which closes the streams and the
                    // connection.
                    if (cancelDownload) {
                        if (destFile.exists()) destFile.delete();
                        mainHandler.post(() -> {
                            isDownloading = false;
                            progressDialog.dismiss();
                            Toast.makeText(activity, isEn ? "Update download cancelled" : "Đã hủy tải bản cập nhật", Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }

                    total += count;
                    fos.write(data, 0, count);
                    md5Digest.update(data, 0, count);

                    long currentTime = System.currentTimeMillis();
                    // The UI is updated at most about every 100 ms, plus once when total reaches
                    // fileLength, so the bar ends at 100%. For fileLength 4,000,000 and total
                    // 1,000,000, progress is 100,000,000 / 4,000,000 = 25; the 100L keeps the
                    // multiplication in long arithmetic.
                    if (fileLength > 0 && (currentTime - lastUiUpdateTimestamp > 100 || total == fileLength)) {
                        int progress = (int) (total * 100L / fileLength);
                        // Lambdas need effectively final values, so total is copied before being
                        // captured for the posted message.
                        final long downloadedBytes = total;
                        mainHandler.post(() -> {
                            progressDialog.setProgress(progress);
                            String status = (isEn ? "Downloading: " : "Đang tải: ") + formatBytes(downloadedBytes) + " / " + formatBytes(fileLength) + " (" + progress + "%)";
                            progressDialog.setMessage(status);
                        });
                        lastUiUpdateTimestamp = currentTime;
                    }
                }

                fos.flush();

                // Checked only when the server supplied an MD5. The comparison ignores case, so
                // "AB12…" and "ab12…" both match the lowercase hex from toHex.
                if (!expectedMd5.isEmpty() && !expectedMd5.equalsIgnoreCase(toHex(md5Digest.digest()))) {
                    throw new Exception("Checksum mismatch");
                }

                final File finalDestFile = destFile;
                // isDownloading is cleared before the activity check, so a new download stays
                // possible even if this activity was closed meanwhile.
                mainHandler.post(() -> {
                    isDownloading = false;
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    progressDialog.dismiss();
                    promptInstallApk(activity, finalDestFile);
                });
            } catch (Exception e) {
                // Any failure, including a checksum mismatch, removes the partial or unverified
                // file so it can never reach the installer.
                if (destFile != null && destFile.exists()) {
                    destFile.delete();
                }
                mainHandler.post(() -> {
                    isDownloading = false;
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    progressDialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle(isEn ? "Update Error" : "Lỗi cập nhật")
                            .setMessage(isEn ? "Unable to complete update download:\n" + e.getMessage() + "\n\nPlease try again later."
                                    : "Không thể hoàn tất tải bản cập nhật:\n" + e.getMessage() + "\n\nVui lòng thử lại sau.")
                            .setPositiveButton(isEn ? "Close" : "Đóng", null)
                            .show();
                });
            } finally {
                // Closes everything on each path. Close errors are ignored because the outcome has
                // already been posted.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Verifies install permission and triggers standard installer activity.
     */
    public void promptInstallApk(final Activity activity, final File apkFile) {
        // Returns silently if the file is gone, for example after it was deleted by a later failed
        // download.
        if (activity == null || apkFile == null || !apkFile.exists()) return;
        final boolean isEn = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).startsWith("en");

        // From Android 8.0, each app needs the install-unknown-apps grant. Without it, the file is
        // parked in pendingInstallApk and the user is sent to this app's page in Settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                pendingInstallApk = apkFile;
                new AlertDialog.Builder(activity)
                        .setTitle(isEn ? "Grant Install Permission" : "Cấp quyền cài đặt")
                        .setMessage(isEn ? "To install the new Bisizalo update, please allow installation from unknown sources in System Settings.\n\nTap 'Continue' to open Settings."
                                : "Để cài đặt bản cập nhật Bisizalo mới, bạn cần cho phép ứng dụng cài đặt nguồn ngoài trong Cài đặt hệ thống.\n\nNhấn 'Tiếp tục' để mở Cài đặt.")
                        .setPositiveButton(isEn ? "Continue" : "Tiếp tục", (dialog, which) -> {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                // The "package:" URI opens the grant screen for this app directly
                                // rather than the global list.
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(activity, isEn ? "Please grant permission in App Settings" : "Vui lòng cấp quyền trong Cài đặt ứng dụng", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(isEn ? "Cancel" : "Hủy", null)
                        .show();
                // Installation resumes only when onResumeCheckPendingInstall is called after the
                // user returns; below Android 8.0 the install intent starts at once.
                return;
            }
        }

        launchInstallIntent(activity, apkFile);
    }

    /**
     * Checks if there's a pending APK install after returning from Settings permission.
     */
    public void onResumeCheckPendingInstall(Activity activity) {
        // Meant for the activity's resume step. It installs only if a parked file still exists and
        // permission has now been granted; otherwise the file stays parked for the next resume.
        if (activity == null) return;
        if (pendingInstallApk != null && pendingInstallApk.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
                if (canInstall) {
                    File file = pendingInstallApk;
                    // The field is cleared before launching, so repeated resumes do not start the
                    // installer twice.
                    pendingInstallApk = null;
                    launchInstallIntent(activity, file);
                }
            }
        }
    }

    private void launchInstallIntent(Context context, File apkFile) {
        try {
            // The authority must equal the FileProvider declared in the manifest. If it does not,
            // or the file lies outside that provider's paths, getUriForFile throws and the toast
            // below is shown.
            String authority = context.getPackageName() + ".fileprovider";
            Uri fileUri = FileProvider.getUriForFile(context, authority, apkFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // Read permission on the content URI lets the installer open a file that lives in this
            // app's private storage.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Unable to launch installer: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * b & 0xff turns a signed byte into 0–255 so it formats as two hex digits: (byte) 0xAB is -85,
     * and -85 & 0xff = 171 gives "ab". The output is always lowercase.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Uses 1024-based units with one decimal: 512 gives "512 B", 1536 gives "1.5 KB", and
     * 5,242,880 gives "5.0 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
