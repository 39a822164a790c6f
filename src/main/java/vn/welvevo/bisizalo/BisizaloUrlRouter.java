/*
 * Parses URLs with a small hand-written splitter, sorts them into app pages, auth/session pages,
 * APK downloads and outbound redirects, unwraps redirect links to their real target, and builds
 * launch and reload URLs. Each classifier and builder first calls parseUrl and then checks the
 * scheme, host and path it returns. extractTargetUrl reads the query pairs of a few known hosts,
 * decodes a candidate URL and calls itself on it, stopping at internal URLs or after a fixed
 * depth. The builders collect key/value pairs that appendQueryParams encodes and joins. The only
 * shared state is the constant tables.
 */
package vn.welvevo.bisizalo;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure URL convention helpers for navigation checks.
 *
 * This class does not import Android WebView/Intent APIs.
 */
public final class BisizaloUrlRouter {

    /** Default web entry URL. */
    public static final String BISIZALO_WEB_URL = "https://admin.chatportal.example/tools/zalo/";

    /**
     * Paths are matched lowercased, either exactly or followed by "/", so "/l" matches "/l/abc"
     * but not "/login".
     */
    private static final String[] OUTBOUND_REDIRECT_PATHS = {
            "/l", "/redirect", "/w", "/safe-redirect", "/link", "/out",
            "/url", "/share", "/forward", "/external", "/goto", "/open", "/s"
    };

    /**
     * Keys are tried in this array order, not query order, so for "?next=A&url=B" the value of
     * "url" is tried before "next" if both decode to http(s) URLs.
     */
    private static final String[] FULL_REDIRECT_KEYS = {
            "u", "url", "target", "dest", "destination", "link", "to",
            "redirect_url", "redirect", "href", "uri", "q", "r", "out",
            "goto", "next", "continue", "src", "path", "return_to"
    };

    private BisizaloUrlRouter() {}

    /** Result of the minimal URL parser below. */
    public static final class ParsedUrl {
        public final String raw;
        /**
         * Lowercased; null when no valid scheme precedes the first colon.
         */
        public final String scheme;
        /**
         * Lowercased, with userinfo and port removed; null when there is no "//" authority or it
         * is empty.
         */
        public final String host;
        /**
         * Empty when the authority has no "/"; for input without a scheme it holds everything
         * before the fragment.
         */
        public final String path;
        /**
         * Text after the first '?', not decoded; null when there is no '?'.
         */
        public final String query;
        /**
         * Never null: "" when there is no '#'.
         */
        public final String fragment;

        ParsedUrl(String raw, String scheme, String host, String path, String query, String fragment) {
            this.raw = raw;
            this.scheme = scheme;
            this.host = host;
            this.path = path;
            this.query = query;
            this.fragment = fragment;
        }
    }

    public static ParsedUrl parseUrl(String url) {
        if (url == null) return null;
        String raw = url.trim();
        if (raw.isEmpty()) return null;

        String rest = raw;
        String fragment = "";
        // The fragment is cut first so a '?' or ':' inside it is not taken as a query or scheme
        // delimiter.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }

        String query = null;
        String authority = null;
        String path;

        int schemeEnd = findSchemeEnd(rest);
        // Without a valid scheme the whole remainder is kept as the path.
        if (schemeEnd <= 0) return new ParsedUrl(raw, null, null, rest, null, fragment);
        String scheme = rest.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        // The +1 skips the colon itself.
        rest = rest.substring(schemeEnd + 1);

        int queryStart = rest.indexOf('?');
        if (queryStart >= 0) {
            query = rest.substring(queryStart + 1);
            rest = rest.substring(0, queryStart);
        }

        if (rest.startsWith("//")) {
            String authorityAndPath = rest.substring(2);
            int pathStart = authorityAndPath.indexOf('/');
            if (pathStart >= 0) {
                authority = authorityAndPath.substring(0, pathStart);
                path = authorityAndPath.substring(pathStart);
            } else {
                authority = authorityAndPath;
                path = "";
            }
            // The last '@' is used, so "a@b@host" yields "host".
            int at = authority.lastIndexOf('@');
            if (at >= 0) authority = authority.substring(at + 1);
            // Bracketed IPv6 literals keep their colons, so their port stays attached.
            if (!authority.startsWith("[")) {
                int colon = authority.indexOf(':');
                if (colon >= 0) authority = authority.substring(0, colon);
            }
            authority = authority.trim().toLowerCase(Locale.ROOT);
            if (authority.isEmpty()) authority = null;
        } else {
            path = rest;
        }

        return new ParsedUrl(raw, scheme, authority, path, query, fragment);
    }

    /**
     * Returns the index of the first colon when every character before it is a letter, or, after
     * the first position, a digit, '+', '-' or '.'; otherwise -1. A leading colon or no colon also
     * gives -1.
     */
    private static int findSchemeEnd(String raw) {
        int colon = raw.indexOf(':');
        if (colon <= 0) return -1;
        for (int i = 0; i < colon; i++) {
            char c = raw.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'));
            if (!ok) return -1;
        }
        return colon;
    }

    /**
     * Returns true for known Zalo outbound-redirect hosts and paths such as
     * https://go.zalo.me/l?u=... .
     */
    public static boolean isOutboundRedirectPath(String host, String path) {
        // Any path on this host counts, including an empty one.
        if (host != null && "go.zalo.me".equalsIgnoreCase(host)) return true;
        if (path == null || path.isEmpty()) return false;
        String lower = path.toLowerCase(Locale.ROOT);
        for (String redirectPath : OUTBOUND_REDIRECT_PATHS) {
            if (lower.equals(redirectPath) || lower.startsWith(redirectPath + "/")) {
                return true;
            }
        }
        return false;
    }

    /** Session/login pages on the web host, including the auth API. */
    public static boolean isAuthOrSessionUrl(String url) {
        // Requires http or https and the exact lowercased host. The path must be "/tools/zalo",
        // lie under it, or lie under "/api/zalo/auth/".
        ParsedUrl parsed = parseUrl(url);
        if (parsed == null || parsed.scheme == null || parsed.host == null) return false;
        if (!"http".equals(parsed.scheme) && !"https".equals(parsed.scheme)) return false;

        String host = parsed.host;
        String path = parsed.path != null ? parsed.path.toLowerCase(Locale.ROOT) : "";
        if (!"admin.chatportal.example".equals(host)) return false;

        return path.equals("/tools/zalo")
                || path.startsWith("/tools/zalo/")
                || path.startsWith("/api/zalo/auth/");
    }

    public static String extractTargetUrl(String url) {
        return extractTargetUrlInternal(url, 0);
    }

    /**
     * Each level returns current unchanged when it cannot unwrap further. Depth 0 is the first
     * call, so at most six nested wrappers are unwrapped before depth 6 stops.
     */
    private static String extractTargetUrlInternal(String url, int depth) {
        if (url == null) return null;
        String current = url.trim();
        if (current.isEmpty() || depth > 5) return current;
        // App pages are returned as they are, so their own "next" or "url" parameters are never
        // followed.
        if (isAuthOrSessionUrl(current) || isInternalUrl(current)) return current;

        ParsedUrl parsed = parseUrl(current);
        if (parsed == null || parsed.scheme == null || parsed.host == null) return current;
        if (parsed.query == null || parsed.query.isEmpty()) return current;

        String host = parsed.host;
        // Substring checks, so any subdomain or host containing one of these texts qualifies.
        if (!host.contains("zalo.me") && !host.contains("zapps.vn")
                && !host.contains("zaloapp.com") && !host.contains("chatportal.example")) {
            return current;
        }

        List<String[]> pairs = parseQueryPairs(parsed.query);
        for (String key : FULL_REDIRECT_KEYS) {
            for (String[] pair : pairs) {
                if (key.equalsIgnoreCase(pair[0]) && pair[1] != null && !pair[1].trim().isEmpty()) {
                    String candidate = decodeHttpCandidate(pair[1].trim());
                    if (candidate != null) {
                        return extractTargetUrlInternal(candidate, depth + 1);
                    }
                }
            }
        }

        return current;
    }

    /**
     * Tries the percent-decoded value first, then the raw value, and returns whichever parses with
     * an http(s) scheme and a host. If neither does, it returns null. The raw fallback covers
     * malformed escapes, which make URLDecoder throw. Decoding also turns '+' into a space.
     */
    private static String decodeHttpCandidate(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            String decoded = URLDecoder.decode(value, "UTF-8").trim();
            ParsedUrl parsed = parseUrl(decoded);
            if (parsed != null && parsed.host != null
                    && ("http".equals(parsed.scheme) || "https".equals(parsed.scheme))) {
                return decoded;
            }
        } catch (Exception ignored) {}

        ParsedUrl parsed = parseUrl(value);
        if (parsed != null && parsed.host != null
                && ("http".equals(parsed.scheme) || "https".equals(parsed.scheme))) {
            return value;
        }
        return null;
    }

    private static List<String[]> parseQueryPairs(String query) {
        ArrayList<String[]> out = new ArrayList<String[]>();
        if (query == null || query.isEmpty()) return out;
        int start = 0;
        int len = query.length();
        // Empty parts from "&&" or a trailing '&' are skipped. "a=1&&b" gives ["a","1"] and
        // ["b",""].
        while (start <= len) {
            int amp = query.indexOf('&', start);
            String part = amp >= 0 ? query.substring(start, amp) : query.substring(start);
            if (!part.isEmpty()) {
                int eq = part.indexOf('=');
                if (eq >= 0) {
                    // Only the key is decoded here. Values stay raw so each caller decodes exactly
                    // once.
                    out.add(new String[] {
                            decodeComponentSafe(part.substring(0, eq)),
                            part.substring(eq + 1)
                    });
                } else {
                    out.add(new String[] { decodeComponentSafe(part), "" });
                }
            }
            if (amp < 0) break;
            start = amp + 1;
        }
        return out;
    }

    /**
     * On a decoding failure the input is returned unchanged, so malformed escapes stay as literal
     * text.
     */
    private static String decodeComponentSafe(String value) {
        if (value == null) return "";
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    /** Returns true for URLs that belong to the app's own web pages or non-network schemes. */
    public static boolean isInternalUrl(String url) {
        // The blob, data, about and javascript schemes below count as internal before any host
        // check.
        if (url == null || url.trim().isEmpty()) return false;
        ParsedUrl parsed = parseUrl(url);
        if (parsed == null || parsed.scheme == null) return false;

        // Non-network schemes are always treated as internal.
        if ("blob".equals(parsed.scheme) || "data".equals(parsed.scheme)
                || "about".equals(parsed.scheme) || "javascript".equals(parsed.scheme)) {
            return true;
        }

        if (!"http".equals(parsed.scheme) && !"https".equals(parsed.scheme)) return false;
        // APK downloads are excluded before the host check, so "/tools/zalo/bisizalo.apk" on the
        // app host is not internal.
        if (isApkSelfUpdateUrl(url)) return false;
        if (parsed.host == null) return false;

        String host = parsed.host;
        String path = parsed.path != null ? parsed.path.toLowerCase(Locale.ROOT) : "";
        return "admin.chatportal.example".equals(host)
                && (path.equals("/tools/zalo") || path.startsWith("/tools/zalo/")
                || path.startsWith("/api/zalo/"));
    }

    /** Detects APK self-update download URLs. */
    public static boolean isApkSelfUpdateUrl(String url) {
        // Checks the lowercased raw text as well as the parsed path. The two known download
        // locations match under any scheme, and any path ending in "/bisizalo.apk" matches on any
        // host. When parsing fails, the whole URL stands in as the path.
        if (url == null) return false;
        ParsedUrl parsed = parseUrl(url);
        String path = parsed != null && parsed.path != null
                ? parsed.path.toLowerCase(Locale.ROOT)
                : url.toLowerCase(Locale.ROOT);
        String raw = url.toLowerCase(Locale.ROOT);
        return raw.contains("admin.chatportal.example/downloads/bisizalo.apk")
                || raw.contains("admin.chatportal.example/assets/apk/bisizalo.apk")
                || path.endsWith("/bisizalo.apk");
    }

    /** Builds the web launch URL with optional account/thread and a version parameter. */
    public static String buildWebLaunchUrl(String baseUrl, String account, String threadId, long version) {
        String url = (baseUrl == null || baseUrl.trim().isEmpty()) ? BISIZALO_WEB_URL : baseUrl.trim();
        List<String[]> params = new ArrayList<String[]>();
        String acc = account == null ? "" : account.trim();
        String thread = threadId == null ? "" : threadId.trim();
        // An account is only sent together with a thread; an account alone is dropped.
        if (!thread.isEmpty()) {
            if (!acc.isEmpty()) {
                params.add(new String[] { "account", acc });
            }
            params.add(new String[] { "threadId", thread });
        }
        params.add(new String[] { "_v", String.valueOf(Math.max(1L, version)) });
        return appendQueryParams(url, params);
    }

    /** Builds an internal URL carrying a cache-busting "_r" parameter. */
    public static String buildCacheBustedReloadUrl(String currentUrl, long version) {
        // Falls back to the default URL unless the current URL is internal with a path starting
        // "/tools/zalo", so "/api/zalo/" pages also reload the default.
        String base = BISIZALO_WEB_URL;
        List<String[]> params = new ArrayList<String[]>();
        if (currentUrl != null && isInternalUrl(currentUrl)) {
            ParsedUrl parsed = parseUrl(currentUrl);
            if (parsed != null && parsed.scheme != null && parsed.host != null
                    && parsed.path != null && parsed.path.toLowerCase(Locale.ROOT).startsWith("/tools/zalo")) {
                // Rebuilt from lowercased scheme and host plus path, which drops the port,
                // userinfo and fragment.
                base = parsed.scheme + "://" + parsed.host + parsed.path;
                for (String[] pair : parseQueryPairs(parsed.query)) {
                    String key = pair[0] == null ? "" : pair[0].trim();
                    if (!key.isEmpty() && !"_v".equals(key) && !"_r".equals(key)) {
                        // Old "_v" and "_r" are dropped so they do not pile up. Other values are
                        // decoded here so appendQueryParams encodes them exactly once.
                        params.add(new String[] { key, decodeComponentSafe(pair[1]) });
                    }
                }
            }
        }
        params.add(new String[] { "_r", String.valueOf(Math.max(1L, version)) });
        return appendQueryParams(base, params);
    }

    private static String appendQueryParams(String baseUrl, List<String[]> params) {
        if (params == null || params.isEmpty()) return baseUrl;
        StringBuilder out = new StringBuilder(baseUrl);
        // A '?' anywhere in the base, even inside a fragment, switches the separator to '&'.
        out.append(baseUrl.contains("?") ? "&" : "?");
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) out.append("&");
            String[] pair = params.get(i);
            // Keys and values go through URLEncoder; null becomes "".
            out.append(encodeComponentSafe(pair[0])).append("=").append(encodeComponentSafe(pair[1]));
        }
        return out.toString();
    }

    private static String encodeComponentSafe(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            // On an encoding failure the value is returned unencoded.
            return value;
        }
    }
}
