/*
 * Robolectric tests that start MainActivity and check its WebView through shadows: the URL it last
 * loaded, its registered JavaScript interfaces and the JavaScript it last evaluated. One test
 * covers a plain launch. The other passes account and thread extras, first when the activity is
 * created and then through a new intent to the running activity.
 */
package vn.welvevo.bisizalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Looks the WebView up by the web_view id, so it returns a view only after setup() has
     * inflated the layout; it is package-visible because RoutingAndPageJobsTest reuses it.
     */
    static WebView webViewOf(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /** Job 1: the launcher start loads the router's launch URL and shows the version badge. */
    @Test
    public void startLoadsLaunchUrlAndShowsVersion() {
        // setup() runs create, start and resume, so the first page load has already happened when
        // the shadow is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(webViewOf(activity)).getLastLoadedUrl();
        // Only the prefix up to "?_v=" is pinned, not the value after it; the URL is also the
        // assertion message, so a failure shows what was actually loaded.
        assertTrue(url, url.startsWith(BisizaloUrlRouter.BISIZALO_WEB_URL + "?_v="));
        TextView version = activity.findViewById(R.id.tv_app_version);
        // Expects the format string filled with "2.2", the same name that bridgeCalls expects from
        // getAppVersionName.
        assertEquals(activity.getString(R.string.version_format, "2.2"), version.getText().toString());
        // Both interface names must be registered; if either lookup gives null, the test fails.
        assertTrue(shadowOf(webViewOf(activity)).getJavascriptInterface("BisizaloAndroidBridge") != null);
        assertTrue(shadowOf(webViewOf(activity)).getJavascriptInterface("ZaloAndroidBridge") != null);
    }

    /** Job 2: a notification intent opens that conversation at start and through onNewIntent. */
    @Test
    public void notificationIntentOpensConversation() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("bisizalo_account_id", "acc1").putExtra("bisizalo_thread_id", "t9");
        // The extras go in at build time, so they are already on the intent while the activity is
        // created.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        String url = shadowOf(webViewOf(controller.get())).getLastLoadedUrl();
        // Checks that account comes before threadId and that both come ahead of the _v parameter.
        assertTrue(url, url.contains("account=acc1&threadId=t9&_v="));

        // Uses a different account and thread, so the evaluated JavaScript can only come from this
        // new intent and not from the one given at start.
        controller.newIntent(new Intent().putExtra("bisizalo_account_id", "acc2").putExtra("bisizalo_thread_id", "t7"));
        // Runs work posted to the main looper; without it the navigation script may not have been
        // evaluated yet.
        shadowOf(controller.get().getMainLooper()).idle();
        String js = shadowOf(webViewOf(controller.get())).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("handleBisizaloNotificationNavigation('acc2', 't7')"));
    }
}
