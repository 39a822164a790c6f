/*
 * Robolectric tests for the WebView's main-frame error screen and the page's file picker. The
 * first test feeds a hand-built request and error straight into the WebViewClient, then presses
 * Retry. The second test calls the WebChromeClient's file-chooser hook and answers the picker with
 * one file, then several files, then a cancel. After each answer it checks what the page's
 * callback received.
 */
package vn.welvevo.bisizalo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorAndFileChooserJobTest {

    /** Job 10: a main-frame error shows the error layout; Retry reloads the launch URL. */
    @Test
    public void loadErrorAndRetry() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = MainActivityStartTest.webViewOf(activity);
        // A hand-built request for the launch URL, marked as main-frame and not a redirect, made
        // with the anonymous classes instead of a real network load.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(BisizaloUrlRouter.BISIZALO_WEB_URL); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // The error goes straight to the client that MainActivity installed on the WebView, so no
        // network is involved.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        // Loads a different URL first, so the last loaded URL checked below can only come from
        // Retry.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
        // The reload adds a "?_v=" query to the launch URL instead of reloading it unchanged.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(BisizaloUrlRouter.BISIZALO_WEB_URL + "?_v="));
    }

    /** Job 11: the file picker's one or several files reach the page; cancel returns null. */
    @Test
    public void fileChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = MainActivityStartTest.webViewOf(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Uri[][] received = new Uri[1][];
        // The holder keeps the latest value passed to the callback, so a cancel can overwrite an
        // earlier result with null.
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        Uri a = Uri.parse("content://files/a");
        Uri b = Uri.parse("content://files/b");

        // true means the app took over the chooser; the chooser parameters are null here.
        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        // The picker is read from the activity's started-for-result intents, and its result is fed
        // back with receiveResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, received[0]);

        chrome.onShowFileChooser(webView, callback, null);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Several files come back as ClipData items, and the page must receive them in item order.
        Intent many = new Intent();
        ClipData clip = ClipData.newRawUri("files", a);
        clip.addItem(new ClipData.Item(b));
        many.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[]{a, b}, received[0]);

        chrome.onShowFileChooser(webView, callback, null);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel with no data intent must hand null to the callback.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }
}
