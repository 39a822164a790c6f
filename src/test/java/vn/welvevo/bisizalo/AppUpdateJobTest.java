/*
 * Robolectric tests for the in-app update flow, run against a stub server that is created before
 * each test and stopped after it. The stub serves the APK bytes and the update details shown in
 * the prompt, such as "2.3" and "Faster sync". Each test builds MainActivity, starts an update
 * through the page bridge and answers the dialogs it shows. The tests then check the installer
 * intent, the checksum refusal, or that no dialog shows once the screen is gone.
 */
package vn.welvevo.bisizalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vn.welvevo.bisizalo.stubs.UpdateServerStub;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobTest {

    /**
     * Only the length matters to closedScreenGetsNoDialog, which waits until the saved file
     * reaches this many bytes.
     */
    private static final byte[] APK = "PK\3\4 bisizalo update apk bytes".getBytes();
    private UpdateServerStub server;

    @Before
    public void start() throws Exception {
        server = new UpdateServerStub(APK, 24, "2.3", "Faster sync");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls through DownloadJobTest.waitFor, up to about 5 s, for the latest dialog to be a
     * showing AlertDialog whose message contains text. Only the latest dialog is inspected. The
     * one-slot array holds the result because a lambda can only capture effectively final locals.
     */
    private static AlertDialog waitForDialog(String text) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        DownloadJobTest.waitFor(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        assertTrue("no dialog with " + text, found[0] != null);
        return found[0];
    }

    /** Job 7: silent check marks the badge; manual check prompts, downloads, verifies and opens the installer. */
    @Test
    public void updateFromBridgeToInstaller() throws Exception {
        // Requests to the stub's primary path fail, so the whole flow below has to succeed without
        // it.
        server.failingPaths.add(UpdateServerStub.PRIMARY_PATH);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView version = activity.findViewById(R.id.tv_app_version);
        // The launch-time check finishes off the main thread, so the test polls until the version
        // label shows the new version before asserting the exact formatted string.
        DownloadJobTest.waitFor(() -> version.getText().toString().contains("2.3"));
        assertEquals(activity.getString(R.string.version_update_available, "2.2", "2.3"), version.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.version_badge_container).getVisibility());

        DownloadJobTest.bridgeOf(activity).triggerAppUpdate();
        AlertDialog prompt = waitForDialog("Faster sync");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog permission = waitForDialog("unknown sources");
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Other intents may have been started earlier, so they are skipped until the one that
        // opens the unknown-app-sources settings screen.
        while (started != null && !Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(started != null);

        // Permission is granted while the app is in settings; the pause and resume that follow are
        // what the test relies on to continue the pending install.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        shadowOf(activity.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installer must be a VIEW intent for an APK type whose URI comes from the app's
        // FileProvider authority.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("vn.welvevo.bisizalo.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void wrongMd5IsRefused() throws Exception {
        // The stub advertises an overridden MD5, and the test expects the download to be refused
        // with a checksum mismatch message.
        server.md5Override = "00000000000000000000000000000000";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadJobTest.bridgeOf(activity).triggerAppUpdate();
        waitForDialog("Faster sync").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitForDialog itself asserts that the mismatch dialog appeared; no further check is
        // needed.
        waitForDialog("Checksum mismatch");
    }

    /** Closing the screen while the update downloads shows nothing on its dead window. */
    @Test
    public void closedScreenGetsNoDialog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DownloadJobTest.bridgeOf(activity).triggerAppUpdate();
        waitForDialog("Faster sync").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The activity is destroyed after the download has started but before it finishes.
        controller.pause().stop().destroy();
        File apk = new File(activity.getExternalFilesDir(null), "Bisizalo-update.apk");
        // Waits until the file in the app's external files folder holds every APK byte, so the
        // download's completion has run.
        DownloadJobTest.waitFor(() -> apk.length() == APK.length);
        // The sleep and the idle that follows give any completion callback time to post and run on
        // the main looper before the check.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }
}
