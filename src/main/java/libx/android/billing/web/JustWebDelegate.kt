package libx.android.billing.web

import android.app.Activity
import android.net.http.SslError
import android.net.Uri
import android.webkit.SslErrorHandler

/**
 * Handed in by the library's caller through JustPayOptions to take part in the pay page.
 */
interface JustWebDelegate {

    /**
     * Extra headers for loading the url; they win over the caller's on a shared key.
     */
    fun onRequestUrlHttpHeaders(activity: Activity, url: String): Map<String, String>?

    /**
     * @return true when the delegate handled the link.
     */
    fun onCustomUrlScheme(activity: Activity, webView: JustWebView, uri: Uri): Boolean

    /**
     * @return true to load the page despite the error.
     */
    fun onIgnoreSslError(activity: Activity, handler: SslErrorHandler?, error: SslError?): Boolean
}
