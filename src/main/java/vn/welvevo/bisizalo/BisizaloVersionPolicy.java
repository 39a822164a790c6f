package vn.welvevo.bisizalo;

/**
 * Release metadata policy for APK version labels and update checks.
 * Version labels are display-only, while update decisions compare only
 * integer versionCode.
 */
public final class BisizaloVersionPolicy {

    /** Package name expected in APK metadata. */
    public static final String BISIZALO_PACKAGE_NAME = "vn.welvevo.bisizalo";

    private BisizaloVersionPolicy() {}

    public static boolean isMatchingPackage(String packageName) {
        String safePackage = packageName == null ? "" : packageName.trim();
        return safePackage.isEmpty() || BISIZALO_PACKAGE_NAME.equals(safePackage);
    }

    /** Picks the archive label, falling back to the installed label; labels are never parsed. */
    public static String resolveApkVersionName(String archiveVersionName,
                                               String installedVersionName,
                                               String archivePackageName) {
        if (!isMatchingPackage(archivePackageName)) return "";
        if (archiveVersionName != null && !archiveVersionName.trim().isEmpty()) {
            return archiveVersionName.trim();
        }
        return installedVersionName == null ? "" : installedVersionName.trim();
    }

    /** Picks a positive archive versionCode, falling back to the installed one. */
    public static int resolveApkVersionCode(int archiveVersionCode,
                                            int installedVersionCode,
                                            String archivePackageName) {
        if (!isMatchingPackage(archivePackageName)) return 0;
        if (archiveVersionCode > 0) return archiveVersionCode;
        return Math.max(0, installedVersionCode);
    }

    /** Remote versionCode must be positive and larger than the current versionCode. */
    public static boolean shouldPromptApkUpdate(String downloadedPackageName,
                                                int remoteVersionCode,
                                                int currentVersionCode) {
        if (!isMatchingPackage(downloadedPackageName)) return false;
        return remoteVersionCode > 0 && remoteVersionCode > currentVersionCode;
    }
}
