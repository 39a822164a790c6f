/*
 * Tests the notification calls of the JavaScript bridge, reached through DownloadJobTest.bridgeOf.
 * The tests grant or deny POST_NOTIFICATIONS on the shadow application and read posted
 * notifications back from the shadow NotificationManager. They check the permission string, a
 * conversation notification whose tap intent carries the account and thread, and an unread summary
 * that depends on the "(n)" prefix of the page title.
 */
package vn.welvevo.bisizalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    /** Job 6: a web notification opens its conversation; a title "(2) ..." posts the unread summary. */
    @Test
    public void showNotificationAndUnreadSummary() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.BisizaloAndroidBridge bridge = DownloadJobTest.bridgeOf(activity);
        assertEquals("granted", bridge.getNotificationPermission());

        // The expected results show that the markup in the title is dropped and that the tag
        // yields account "acc_1", with its own underscore kept, and thread "42".
        bridge.showNotification("An <b>Nguyen</b>", "Hello\nthere", "bisizalo_acc_1_42");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("An Nguyen", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent reads the Intent wrapped inside the content PendingIntent, which is the
        // intent a tap would deliver.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("acc_1", open.getStringExtra("bisizalo_account_id"));
        assertEquals("42", open.getStringExtra("bisizalo_thread_id"));

        bridge.reportTitleUnread("(2) Bisizalo");
        // With a conversation notification already shown, a "(2)" title leaves the total at one,
        // so no summary is added on top.
        assertEquals(1, shadowOf(manager).size());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A denied permission reports "default", not a separate denied value.
        assertEquals("default", bridge.getNotificationPermission());
    }

    @Test
    public void unreadSummaryPostedWhenNoDirectNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DownloadJobTest.bridgeOf(activity).reportTitleUnread("(2) Bisizalo");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Read by the fixed id 7001; the text must carry the count taken from the "(2)" title
        // prefix.
        Notification summary = shadowOf(manager).getNotification(7001);
        assertTrue(summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2"));
        // A title with no "(n)" prefix must remove the summary, which is checked by identity
        // against the object fetched above.
        DownloadJobTest.bridgeOf(activity).reportTitleUnread("Bisizalo");
        assertFalse(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> n == summary));
    }
}
