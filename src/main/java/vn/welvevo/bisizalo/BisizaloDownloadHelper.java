/*
 * Works out the name, MIME type and shared-storage folder for a downloaded file from its URL, its
 * Content-Disposition header, the response type and its first bytes. resolveDownloadTarget drives
 * the work and uses the smaller helpers. It takes the name from the header first, then from the
 * caller's name, then from the URL's last path segment. It takes the type from the response, then
 * the extension table, then the sniffed magic bytes, then the caller's default. It also flags an
 * HTML page that arrived where a non-text file was expected. Every method is static, and the only
 * shared data is the two constant tables.
 */
package vn.welvevo.bisizalo;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pure helpers for file names, MIME types and target folders of downloads.
 *
 * This class does not import Android download/MediaStore APIs.
 */
public final class BisizaloDownloadHelper {

    /**
     * Sets the top-level folder in resolveDownloadTarget from the MIME prefix alone: image/ maps
     * to IMAGE, video/ maps to VIDEO, and every other type, audio included, maps to DOCUMENT.
     */
    public enum MediaCategory { IMAGE, VIDEO, DOCUMENT }

    /** Where and how a downloaded file is saved. */
    public static final class DownloadTarget {
        /**
         * Not empty, and already cleaned of path separators, reserved characters and control
         * characters; a generic or missing name is replaced by a timestamped one.
         */
        public final String finalFilename;
        /**
         * Base type only, lower-cased and without parameters such as charset; it falls back to
         * application/octet-stream when nothing better is found.
         */
        public final String mimeType;
        public final MediaCategory category;
        /**
         * A folder path without a trailing slash, chosen from category alone.
         */
        public final String relativePath;
        /**
         * Set when the sniffed bytes are an HTML page but the name's extension or the default MIME
         * pointed to a non-text file; name and type are still filled in either way.
         */
        public final boolean isHtmlErrorForBinary;

        /**
         * Package-private, so code outside this package cannot build a target and must go through
         * resolveDownloadTarget.
         */
        DownloadTarget(String finalFilename, String mimeType, MediaCategory category,
                       String relativePath, boolean isHtmlErrorForBinary) {
            this.finalFilename = finalFilename;
            this.mimeType = mimeType;
            this.category = category;
            this.relativePath = relativePath;
            this.isHtmlErrorForBinary = isHtmlErrorForBinary;
        }
    }

    /**
     * Extension and MIME pairs, searched linearly in both directions. When several extensions
     * share a type (image/jpeg, text/html), extensionForMime returns the first one, so "jpg" wins
     * over "jpeg" and "html" over "htm". Keys must be lower case, because lookups use equals on
     * the lower-cased output of extractExtension.
     */
    private static final String[][] MIME_BY_EXTENSION = {
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"webp", "image/webp"}, {"bmp", "image/bmp"}, {"heic", "image/heic"},
            {"mp4", "video/mp4"}, {"mov", "video/quicktime"}, {"webm", "video/webm"}, {"mkv", "video/x-matroska"},
            {"3gp", "video/3gpp"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"},
            {"wav", "audio/wav"}, {"ogg", "audio/ogg"},
            {"pdf", "application/pdf"}, {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"txt", "text/plain"}, {"csv", "text/csv"}, {"zip", "application/zip"}, {"rar", "application/vnd.rar"},
            {"7z", "application/x-7z-compressed"}, {"apk", "application/vnd.android.package-archive"},
            {"html", "text/html"}, {"htm", "text/html"}
    };

    /**
     * Base names, without their extension, that isGenericPlaceholderName treats as meaningless;
     * they are compared after lower-casing, so entries must be lower case.
     */
    private static final String[] GENERIC_NAMES = {"download", "file", "blob", "unknown", "untitled", "image", "null", "undefined"};

    private BisizaloDownloadHelper() {}

    /** File name from a Content-Disposition header: filename*= (RFC 5987) first, then filename=; "" when none. */
    public static String parseContentDispositionFilename(String contentDisposition) {
        if (contentDisposition == null) return "";
        // The filename* parameter is preferred even when it appears after filename=. For example,
        // "UTF-8''b%C3%A1o.pdf" decodes to "báo.pdf".
        String star = dispositionParam(contentDisposition, "filename*");
        if (!star.isEmpty()) {
            int quote = star.indexOf("''");
            // If "''" is found past index 0, the text before it is the charset. If it is at index
            // 0, UTF-8 is assumed. If it is absent, the whole value is decoded as UTF-8.
            String charset = quote > 0 ? star.substring(0, quote) : "UTF-8";
            String value = quote >= 0 ? star.substring(quote + 2) : star;
            try {
                // Turning '+' into %2B first keeps a literal plus, because URLDecoder would read
                // '+' as a space. An unknown charset or a malformed escape throws; the exception
                // is caught and the code falls through to plain filename=.
                String decoded = URLDecoder.decode(value.replace("+", "%2B"), charset).trim();
                if (!decoded.isEmpty()) return decoded;
            } catch (Exception ignored) {}
        }
        // Reached when filename* is absent, blank or cannot be decoded; returns "" when filename=
        // is missing too.
        return dispositionParam(contentDisposition, "filename");
    }

    private static String dispositionParam(String header, String name) {
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            // The parameter name must match exactly, ignoring case and surrounding spaces, so
            // asking for "filename" skips "filename*". The first matching part wins.
            if (eq < 0 || !part.substring(0, eq).trim().equalsIgnoreCase(name)) continue;
            String value = part.substring(eq + 1).trim();
            // Surrounding double quotes are removed and escaped quotes inside are unescaped; a
            // value that is a single quote character is left as is.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
            }
            return value.trim();
        }
        return "";
    }

    /** True for an empty name or one that says nothing, such as "download" or "file.bin". */
    public static boolean isGenericPlaceholderName(String name) {
        // A null or blank name counts as generic, so callers move on to their next source.
        if (name == null || name.trim().isEmpty()) return true;
        String lower = name.trim().toLowerCase(Locale.ROOT);
        String ext = extractExtension(lower);
        // The extension is stripped before comparing: "download.bin" gives base "download"
        // (generic), while "image.tar.gz" gives base "image.tar" (not generic).
        String base = ext.isEmpty() ? lower : lower.substring(0, lower.length() - ext.length() - 1);
        for (String generic : GENERIC_NAMES) {
            if (generic.equals(base)) return true;
        }
        return false;
    }

    /** True for an empty MIME type or one that says only "binary". */
    public static boolean isGenericBinaryMime(String mime) {
        // Parameters are stripped first, so "Application/Octet-Stream; charset=x" counts as
        // generic, and so does null.
        String m = baseMime(mime);
        return m.isEmpty() || "application/octet-stream".equals(m) || "binary/octet-stream".equals(m)
                || "application/download".equals(m) || "application/force-download".equals(m);
    }

    /** True for an http(s) URL whose path ends in a known file extension or that asks for an attachment. */
    public static boolean isLikelyDirectDownloadUrl(String url) {
        BisizaloUrlRouter.ParsedUrl parsed = BisizaloUrlRouter.parseUrl(url);
        // A null parse result or any scheme other than http or https gives false.
        if (parsed == null || (!"http".equals(parsed.scheme) && !"https".equals(parsed.scheme))) return false;
        String ext = extractExtension(extractFilenameFromUrl(url));
        // html and htm are excluded so an ordinary page link is not treated as a download. The
        // extension must be in the table; for example, "doc.PDF?x=1" gives "pdf", which is true.
        if (!ext.isEmpty() && !"html".equals(ext) && !"htm".equals(ext) && mimeForExtension(ext) != null) return true;
        String query = parsed.query == null ? "" : parsed.query.toLowerCase(Locale.ROOT);
        // The regex must match the whole lower-cased query, so download=1 or dl=true must be a
        // complete parameter. "a=2&DL=TRUE" matches, while "xdl=1" and "dl=10" do not.
        return query.contains("response-content-disposition=attachment") || query.matches("(.*&)?(download|dl)=(1|true)(&.*)?");
    }

    /** Last path segment of a URL, URL-decoded, without query or fragment. */
    public static String extractFilenameFromUrl(String url) {
        BisizaloUrlRouter.ParsedUrl parsed = BisizaloUrlRouter.parseUrl(url);
        if (parsed == null || parsed.path == null) return "";
        String path = parsed.path;
        // A path that ends in '/' gives an empty segment, so the result is "".
        String segment = path.substring(path.lastIndexOf('/') + 1);
        try {
            // Percent escapes are decoded, so "photo%20one.png" becomes "photo one.png". A
            // malformed escape throws, and the raw segment is kept.
            segment = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {}
        return segment.trim();
    }

    /** Lower-case extension without the dot; "" when none. */
    public static String extractExtension(String fileName) {
        if (fileName == null) return "";
        String name = fileName.trim();
        int dot = name.lastIndexOf('.');
        // No extension is returned for a leading dot (".profile"), a trailing dot ("a."), or a dot
        // that sits in an earlier path part ("a.b/c").
        if (dot <= 0 || dot == name.length() - 1 || name.indexOf('/', dot) >= 0) return "";
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** One Cookie header from both, the first one's value winning for a name; "" when both are empty. */
    public static String mergeCookieHeaders(String first, String second) {
        // Insertion order keeps the first header's cookies first. For example, "a=1; b=2" plus
        // "b=9; c=3" gives "a=1; b=2; c=3". A part without '=' is keyed by its whole text.
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        for (String header : new String[] {first, second}) {
            if (header == null) continue;
            for (String part : header.split(";")) {
                String cookie = part.trim();
                if (cookie.isEmpty()) continue;
                int eq = cookie.indexOf('=');
                String name = eq >= 0 ? cookie.substring(0, eq).trim() : cookie;
                if (!cookies.containsKey(name)) cookies.put(name, cookie);
            }
        }
        return String.join("; ", cookies.values());
    }

    /** Escapes a value for a single-quoted JavaScript string literal. */
    public static String escapeJsString(String value) {
        if (value == null) return "";
        // Backslashes are doubled first, so the escapes added afterwards are not doubled again.
        // U+2028 and U+2029 are escaped because they can end a line in a JavaScript string, and
        // "</" becomes "<\/" so the result never holds a sequence that closes an HTML script tag
        // around it.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
                .replace("</", "<\\/");
    }

    /** Picks the file name, MIME type and folder of a download; flags an HTML page where a file was expected. */
    public static DownloadTarget resolveDownloadTarget(String url, String fileName, String contentDisposition,
                                                       String responseMime, String defaultMime,
                                                       byte[] sniff, int sniffLen) {
        String name = parseContentDispositionFilename(contentDisposition);
        // Each source is checked with the same placeholder test, so a header name such as
        // "file.bin" still gives way to the caller's name, and then to the URL.
        if (isGenericPlaceholderName(name)) name = fileName == null ? "" : fileName.trim();
        if (isGenericPlaceholderName(name)) name = extractFilenameFromUrl(url);
        // Cleaning happens after the name is chosen, so names taken from the URL are covered too;
        // for example, "a/b:c.pdf" becomes "a_b_c.pdf".
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();

        String sniffedMime = sniffMime(sniff, sniffLen);
        String ext = extractExtension(name);
        boolean htmlBytes = "text/html".equals(sniffedMime);
        // True when the name has an extension other than html, htm, txt or csv, or when the
        // default MIME is set and is not text/; for example, "a.mp4" gives true and "page.html"
        // with no default gives false.
        boolean binaryExpected = (!ext.isEmpty() && !isTextExtension(ext))
                || (!baseMime(defaultMime).isEmpty() && !baseMime(defaultMime).startsWith("text/"));

        String mime = baseMime(responseMime);
        // The response type is dropped when it is generic, or when HTML bytes arrived for an
        // expected binary. For a text/html page named "a.mp4", the type then comes from the
        // extension as video/mp4 instead of text/html.
        if (isGenericBinaryMime(mime) || (htmlBytes && binaryExpected)) mime = "";
        if (mime.isEmpty() && !ext.isEmpty() && mimeForExtension(ext) != null) mime = mimeForExtension(ext);
        if (mime.isEmpty() && sniffedMime != null) mime = sniffedMime;
        // The caller's default is used only if it is not a generic binary type, so
        // "application/octet-stream" passed as the default still ends at the final fallback below.
        if (mime.isEmpty() && !isGenericBinaryMime(defaultMime)) mime = baseMime(defaultMime);
        if (mime.isEmpty()) mime = "application/octet-stream";

        // Checked again after cleaning, because the URL can also supply a placeholder such as
        // "blob". With "blob" and JPEG bytes, the name becomes timestamped, the type becomes
        // image/jpeg from sniffing, and ".jpg" is appended below.
        if (isGenericPlaceholderName(name)) name = "Bisizalo_" + System.currentTimeMillis();
        // An extension is appended only when the name has none; an existing extension is kept even
        // if it disagrees with the chosen type.
        if (extractExtension(name).isEmpty()) {
            String mimeExt = extensionForMime(mime);
            if (!mimeExt.isEmpty()) name = name + "." + mimeExt;
        }

        MediaCategory category = mime.startsWith("image/") ? MediaCategory.IMAGE
                : mime.startsWith("video/") ? MediaCategory.VIDEO : MediaCategory.DOCUMENT;
        String relativePath = category == MediaCategory.IMAGE ? "Pictures/Bisizalo"
                : category == MediaCategory.VIDEO ? "Movies/Bisizalo" : "Download/Bisizalo";
        // The flag is built from the same two booleans that decided whether to drop the response
        // type.
        return new DownloadTarget(name, mime, category, relativePath, htmlBytes && binaryExpected);
    }

    /**
     * Extensions for which an HTML body is not taken as a sign of an error page.
     */
    private static boolean isTextExtension(String ext) {
        return "html".equals(ext) || "htm".equals(ext) || "txt".equals(ext) || "csv".equals(ext);
    }

    private static String baseMime(String mime) {
        if (mime == null) return "";
        int semi = mime.indexOf(';');
        // For example, "Text/HTML; charset=utf-8" gives "text/html", and null gives "".
        return (semi >= 0 ? mime.substring(0, semi) : mime).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null for an unknown extension, which callers test before using the result.
     */
    private static String mimeForExtension(String ext) {
        for (String[] pair : MIME_BY_EXTENSION) {
            if (pair[0].equals(ext)) return pair[1];
        }
        return null;
    }

    /**
     * Returns "" when no entry has this exact type, so no extension is appended.
     */
    private static String extensionForMime(String mime) {
        for (String[] pair : MIME_BY_EXTENSION) {
            if (pair[1].equals(mime)) return pair[0];
        }
        return "";
    }

    /** MIME type from the first bytes: PNG, JPEG, GIF, WebP, PDF, ZIP, MP4 or an HTML page; null when unknown. */
    private static String sniffMime(byte[] b, int len) {
        if (b == null || len <= 0) return null;
        // n is capped at the array length, so a len larger than the buffer cannot cause a read
        // past the end.
        int n = Math.min(len, b.length);
        if (startsWith(b, n, 0, 0x89, 'P', 'N', 'G')) return "image/png";
        if (startsWith(b, n, 0, 0xFF, 0xD8, 0xFF)) return "image/jpeg";
        if (startsWith(b, n, 0, 'G', 'I', 'F', '8')) return "image/gif";
        // WebP needs "RIFF" at byte 0 and "WEBP" at byte 8, so at least 12 bytes must be present.
        if (startsWith(b, n, 0, 'R', 'I', 'F', 'F') && startsWith(b, n, 8, 'W', 'E', 'B', 'P')) return "image/webp";
        if (startsWith(b, n, 0, '%', 'P', 'D', 'F')) return "application/pdf";
        if (startsWith(b, n, 0, 'P', 'K', 3, 4)) return "application/zip";
        // Any stream with "ftyp" at offset 4 is reported as video/mp4. It is tested after the
        // image, PDF and ZIP signatures, so those win.
        if (startsWith(b, n, 4, 'f', 't', 'y', 'p')) return "video/mp4";
        // ISO-8859-1 maps each byte to one char, so any byte content decodes without error; trim
        // drops leading whitespace such as "  <!DOCTYPE html>".
        String head = new String(b, 0, n, StandardCharsets.ISO_8859_1).trim().toLowerCase(Locale.ROOT);
        if (head.startsWith("\ufeff")) head = head.substring(1);
        if (head.startsWith("<!doctype html") || head.startsWith("<html") || head.startsWith("<head")) return "text/html";
        return null;
    }

    private static boolean startsWith(byte[] b, int n, int offset, int... magic) {
        if (n < offset + magic.length) return false;
        for (int i = 0; i < magic.length; i++) {
            // Java bytes are signed, so masking with 0xFF is needed before comparing with values
            // such as 0x89; without it, (byte) 0x89 would read as -119 and never match.
            if ((b[offset + i] & 0xFF) != magic[i]) return false;
        }
        return true;
    }
}
