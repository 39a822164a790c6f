/*
 * Robolectric tests of the activity's page handling, each on a freshly set-up activity. They cover
 * link routing in the WebViewClient, the long-press menu on images, bridge calls for version, UI
 * language and cache reload, the three stages of the back button, and full-screen video with a
 * camera request. Outside launches are observed through the shadow activity's queue of started
 * intents. The WebView and bridge come from helpers in MainActivityStartTest and DownloadJobTest.
 */
package vn.welvevo.bisizalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RoutingAndPageJobsTest {

    /**
     * Drains the whole queue of started intents and returns the last ACTION_VIEW one, or null if
     * there is none. Because it drains the queue, each call sees only the intents started since
     * the previous call.
     */
    private static Intent lastViewIntent(MainActivity activity) {
        Intent started;
        Intent last = null;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) last = started;
        }
        return last;
    }

    /** Job 3: own and auth pages stay; redirect links are unwrapped to the browser; other schemes go out. */
    @Test
    public void linkRouting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = MainActivityStartTest.webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A false result means the WebView loads the page itself: here an own-host chat page with
        // a query and an auth login path.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://admin.chatportal.example/tools/zalo/chat?x=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://admin.chatportal.example/api/zalo/auth/login"));
        // Empties the queue, so the assertions below cannot pick up an intent left over from
        // startup or from the calls above.
        lastViewIntent(activity);

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://go.zalo.me/l?u=https%3A%2F%2Fnews.example%2Fa"));
        assertEquals("https://news.example/a", lastViewIntent(activity).getDataString());
        // A non-web scheme is handed out unchanged as the data of the VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123"));
        assertEquals("tel:0123", lastViewIntent(activity).getDataString());
        // The bridge's link handler returns false as well for an own-host tools page.
        assertFalse(DownloadJobTest.bridgeOf(activity).handleLinkClick("https://admin.chatportal.example/tools/zalo/"));
    }

    /** Job 5: long-press on an image offers save / open / copy; copy puts the link on the clipboard. */
    @Test
    public void imageLongPressCopiesLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = MainActivityStartTest.webViewOf(activity);
        // Makes the WebView report an image under the touch, which is what the long-click listener
        // inspects.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://cdn.example/p.jpg"));
        // A true result means the long press was consumed, so no default handling follows.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The menu has three items, and index 2, the third one, is the copy action.
        assertEquals(3, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item must hold exactly the image URL that the hit test reported.
        assertEquals("https://cdn.example/p.jpg", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Job 8: version, UI language kept in preferences, cache clear reloads with _r. */
    @Test
    public void bridgeCalls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.BisizaloAndroidBridge bridge = DownloadJobTest.bridgeOf(activity);
        assertEquals("2.2", bridge.getAppVersionName());
        // The version code 23 belongs with the name "2.2" checked in MainActivityStartTest.
        assertEquals(23, bridge.getAppVersionCode());
        bridge.setPreferredUiLang("vi");
        // Reads the stored value back through the bridge, so it checks the round trip through
        // preferences.
        assertEquals("vi", bridge.getPreferredUiLang());
        bridge.clearWebCacheAndReload();
        // The reload only happens after the main looper is idled, and the reloaded URL must carry
        // an _r= parameter.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shadowOf(MainActivityStartTest.webViewOf(activity)).getLastLoadedUrl().contains("_r="));
    }

    /** Job 9: back closes the page's modal first, then goes back in the WebView, then leaves. */
    @Test
    public void backButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(MainActivityStartTest.webViewOf(activity));
        // The first press evaluates JavaScript and waits for the reply. The test answers with a
        // JSON-quoted "handled", as evaluateJavascript delivers strings, and expects no goBack.
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertEquals(0, web.getGoBackInvocations());
        // When the page passes and the WebView can go back, exactly one goBack is expected.
        web.setCanGoBack(true);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"pass\"");
        assertEquals(1, web.getGoBackInvocations());
        // When the page passes and there is no history, the activity must finish.
        web.setCanGoBack(false);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"pass\"");
        assertTrue(activity.isFinishing());
    }

    /** Job 12: full-screen video goes into fullscreen_container and back; a camera request is granted. */
    @Test
    public void fullScreenVideo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = MainActivityStartTest.webViewOf(activity);
        // Any View serves as the custom view; the one-element array lets the lambda record that
        // the hide callback ran.
        View video = new View(activity);
        boolean[] hidden = {false};
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // While full screen, the container is shown and the WebView is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreen_container).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // Hiding must call the callback, detach the custom view and show the WebView again.
        shadowOf(webView).getWebChromeClient().onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The app-level CAMERA permission is granted first, and the test then expects the page's
        // video-capture request to be granted.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        String[][] granted = new String[1][];
        // A request from the router's own web URL asking only for video capture; grant records the
        // resources it is handed.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new android.webkit.PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(BisizaloUrlRouter.BISIZALO_WEB_URL); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        // The grant is checked only after idling, so it may be posted to the main looper.
        shadowOf(activity.getMainLooper()).idle();
        // The first granted resource must be video capture.
        assertEquals(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0][0]);
    }
}
