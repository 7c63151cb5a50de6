/*
 * Opens JustWebActivity on a URL and checks its web view's clients: how links with custom schemes
 * are handed to other apps, and when a request for a new window is honoured. Each test takes a
 * client from the web view's shadow and calls its callback directly.
 */
package libx.android.billing.web

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import android.widget.FrameLayout
import libx.android.billing.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JustWebActivityTest {

    private val page = Robolectric.buildActivity(JustWebActivity::class.java,
        Intent().putExtra(JustWebActivity.KEY_URL, "https://pay.example/order/1")).setup().get()
    private val webView = page.findViewById<JustWebView>(R.id.webView)!!

    @Test
    fun customSchemesOpenInTheAppThatTakesThemOrStayUnhandled() {
        val client = shadowOf(webView).webViewClient
        // With activity checks on, starting an intent no registered activity resolves fails, and
        // the client must answer false, leaving the URL unhandled.
        shadowOf(page.application).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(webView, "upi://pay?pa=shop"))

        // With checks off the start succeeds, the client answers true, and the started intent
        // carries the raw URL as its data.
        shadowOf(page.application).checkActivities(false)
        assertTrue(client.shouldOverrideUrlLoading(webView, "upi://pay?pa=shop"))
        assertEquals("upi://pay?pa=shop", shadowOf(page).nextStartedActivity.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView,
            "intent://pay/1#Intent;scheme=wallet;package=com.example.wallet;end"))
        val intent = shadowOf(page).nextStartedActivity
        assertEquals("com.example.wallet", intent.`package`)
        assertEquals("wallet://pay/1", intent.dataString)
    }

    @Test
    fun aNewWindowOpensOnlyOnAUserGesture() {
        val chrome = shadowOf(webView).webChromeClient
        val container = page.findViewById<FrameLayout>(R.id.flWebViewContainer)!!
        val views = container.childCount
        // Each call gets a fresh message, because its WebViewTransport is where a new window's
        // view is handed back.
        fun request() = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = webView.WebViewTransport() }

        // Without a user gesture the request is refused and the container gains no view; with one,
        // a new JustWebView is added after the existing children and set on the transport.
        assertFalse(chrome.onCreateWindow(webView, false, false, request()))
        assertEquals(views, container.childCount)
        val message = request()
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        val window = container.getChildAt(views) as JustWebView
        assertEquals(window, (message.obj as WebView.WebViewTransport).webView)
    }
}
