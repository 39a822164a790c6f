/*
 * Plain JUnit tests, without Robolectric, for the pure rules in both helper classes. They cover
 * header and URL file names, placeholder names, cookie merging and JavaScript escaping. They also
 * cover target resolution from sniffed bytes, and the notification rules for text, ids, unread
 * counts and throttling.
 */
package vn.welvevo.bisizalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HelperRulesTest {

    @Test
    public void contentDispositionAndNames() {
        // filename* wins even though plain filename comes first in the header.
        assertEquals("báo cáo.pdf", BisizaloDownloadHelper.parseContentDispositionFilename(
                "attachment; filename=\"x.pdf\"; filename*=UTF-8''b%C3%A1o%20c%C3%A1o.pdf"));
        assertEquals("a b.zip", BisizaloDownloadHelper.parseContentDispositionFilename("attachment; filename=\"a b.zip\""));
        assertEquals("", BisizaloDownloadHelper.parseContentDispositionFilename("inline"));
        assertTrue(BisizaloDownloadHelper.isGenericPlaceholderName("download.bin"));
        assertFalse(BisizaloDownloadHelper.isGenericPlaceholderName("holiday.jpg"));
        // An upper-case extension still counts, and the query string is ignored when the file name
        // is read.
        assertTrue(BisizaloDownloadHelper.isLikelyDirectDownloadUrl("https://cdn.example/f/doc.PDF?x=1"));
        // The trailing slash leaves an empty file name, and the URL has no download query, so the
        // result is false.
        assertFalse(BisizaloDownloadHelper.isLikelyDirectDownloadUrl("https://admin.chatportal.example/tools/zalo/"));
        // Cookie b keeps the first header's value 2 and stays in its first position.
        assertEquals("a=1; b=2; c=3", BisizaloDownloadHelper.mergeCookieHeaders("a=1; b=2", "b=9; c=3"));
        assertEquals("\\'x\\' \\n<\\/script>", BisizaloDownloadHelper.escapeJsString("'x' \n</script>"));
    }

    @Test
    public void downloadTargetFromBytesAndHtmlRefusal() {
        // The URL name "blob" is a placeholder and the response type is generic, so the type comes
        // from the JPEG bytes and ".jpg" is appended to a timestamped name.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0, 0};
        BisizaloDownloadHelper.DownloadTarget t = BisizaloDownloadHelper.resolveDownloadTarget(
                "https://cdn.example/media/blob", "", null, "application/octet-stream", "", jpeg, jpeg.length);
        assertEquals("image/jpeg", t.mimeType);
        assertTrue(t.finalFilename.endsWith(".jpg"));
        assertEquals("Pictures/Bisizalo", t.relativePath);

        // Leading spaces are trimmed before the HTML check; the .mp4 name makes a binary expected,
        // so the page is flagged.
        byte[] html = "  <!DOCTYPE html><html>".getBytes(StandardCharsets.UTF_8);
        assertTrue(BisizaloDownloadHelper.resolveDownloadTarget("https://x.example/a.mp4", "", null,
                "text/html", "", html, html.length).isHtmlErrorForBinary);
        // A .html name means no binary is expected, so the same bytes are not flagged.
        assertFalse(BisizaloDownloadHelper.resolveDownloadTarget("https://x.example/page.html", "", null,
                "text/html", "", html, html.length).isHtmlErrorForBinary);
        // With no header and no bytes, the caller's name "clip.mp4" supplies video/mp4 through the
        // table, which puts the file in the video folder.
        assertEquals("Movies/Bisizalo", BisizaloDownloadHelper.resolveDownloadTarget("https://x.example/v", "clip.mp4",
                null, "", "", null, 0).relativePath);
    }

    @Test
    public void notificationRules() {
        assertEquals("Hi there", BisizaloNotificationHelper.sanitizeNotificationText("<b>Hi</b>\n\tthere", "F", 80));
        assertEquals("F", BisizaloNotificationHelper.sanitizeNotificationText(" <br> ", "F", 80));
        // Nine characters plus the ellipsis make exactly the 10 allowed.
        assertEquals(10, BisizaloNotificationHelper.sanitizeNotificationText("abcdefghijklmnop", "F", 10).length());
        int id = BisizaloNotificationHelper.computeNotificationId("bisizalo_a_1", "t", "b");
        assertEquals(id, BisizaloNotificationHelper.computeNotificationId("bisizalo_a_1", "t", "b"));
        assertTrue(id > 0);
        // Ids start at 10000, so they can never equal 7001.
        assertNotEquals(7001, id);
        assertEquals(3, BisizaloNotificationHelper.parseUnreadCountFromTitle("(3) Bisizalo"));
        assertEquals(99, BisizaloNotificationHelper.parseUnreadCountFromTitle("(99+) Bisizalo"));
        // The count must sit at the start of the title.
        assertEquals(0, BisizaloNotificationHelper.parseUnreadCountFromTitle("Bisizalo (3)"));
        // 10000 - 1000 = 9000 is more than the 4000 window, so it notifies; 3000 - 1000 = 2000 is
        // inside the window, so it does not.
        assertTrue(BisizaloNotificationHelper.shouldNotifyForUnreadChange(1, 2, 10000, 1000, 4000));
        assertFalse(BisizaloNotificationHelper.shouldNotifyForUnreadChange(1, 2, 3000, 1000, 4000));
        // An unchanged count never notifies, whatever the timing.
        assertFalse(BisizaloNotificationHelper.shouldNotifyForUnreadChange(2, 2, 10000, 0, 4000));
    }
}
