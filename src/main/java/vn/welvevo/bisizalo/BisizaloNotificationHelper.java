package vn.welvevo.bisizalo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure helpers for native notifications built from the web page.
 *
 * This class does not import Android notification APIs.
 */
public final class BisizaloNotificationHelper {

    private static final Pattern UNREAD_TITLE = Pattern.compile("^\\s*\\((\\d+)\\+?\\)");

    private BisizaloNotificationHelper() {}

    /** Strips tags and control characters, collapses whitespace, falls back when empty, cuts to maxLen. */
    public static String sanitizeNotificationText(String text, String fallback, int maxLen) {
        String clean = text == null ? "" : text.replaceAll("<[^>]*>", " ")
                .replaceAll("\\p{Cntrl}", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (clean.isEmpty()) clean = fallback == null ? "" : fallback;
        if (maxLen > 0 && clean.length() > maxLen) {
            clean = maxLen > 1 ? clean.substring(0, maxLen - 1).trim() + "…" : clean.substring(0, maxLen);
        }
        return clean;
    }

    /** Stable id for one conversation (tag) or message, from 10000 up: never the unread summary's 7001. */
    public static int computeNotificationId(String tag, String title, String body) {
        String key = tag != null && !tag.trim().isEmpty()
                ? tag.trim()
                : (title == null ? "" : title) + "\n" + (body == null ? "" : body);
        return (key.hashCode() & 0x7fffffff) % 1000000 + 10000;
    }

    /** "(3) Title" gives 3, "(99+) Title" gives 99, anything else 0. */
    public static int parseUnreadCountFromTitle(String title) {
        if (title == null) return 0;
        Matcher m = UNREAD_TITLE.matcher(title);
        if (!m.find()) return 0;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Notify only when the count rose and no direct notification was shown within the window. */
    public static boolean shouldNotifyForUnreadChange(int previous, int current, long nowMs,
                                                      long lastDirectNotificationMs, long windowMs) {
        if (current <= previous) return false;
        return lastDirectNotificationMs <= 0 || nowMs - lastDirectNotificationMs > windowMs;
    }
}
