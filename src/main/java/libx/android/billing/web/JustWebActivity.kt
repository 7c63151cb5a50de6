/*
 * Shows a payment web page inside a JustWebView under a toolbar. start() packs the URL, headers
 * and user-agent tokens into an Intent. onCreate reads them back, adds headers from
 * JustPay.webDelegate, extends the user agent and loads the page. The activity acts as the view's
 * listener: page and progress callbacks drive the progress area and the title, while custom
 * schemes and SSL errors go to the delegate. Every close path in this class sets RESULT_CANCELED.
 */
package libx.android.billing.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.SslErrorHandler
import android.webkit.WebView

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import libx.android.billing.JustPay
import libx.android.billing.R
import libx.android.billing.base.log.e
import libx.android.billing.base.log.i
import libx.android.billing.base.log.logger

@Keep
class JustWebActivity : AppCompatActivity(), JustWebView.Listener {

    companion object {
        private const val TAG = "JustWebPayActivity"

        @Keep
        const val KEY_URL = "url"

        @Keep
        const val KEY_EXTRA_UA = "extra_ua"

        @Keep
        const val KEY_ADDITIONAL_HEADERS = "additional_headers"

        /**
         * Headers travel as a Serializable HashMap. extraUA is stored only when non-null, so
         * onCreate reads a missing key as an empty list.
         */
        @Keep
        fun start(
            context: Context,
            url: String,
            additionalHeaders: HashMap<String, String> = hashMapOf(),
            extraUA : ArrayList<String>? = null
        ) {
            context.startActivity(
                Intent(context, JustWebActivity::class.java)
                    .apply { putExtra(KEY_URL, url) }
                    .apply { putExtra(KEY_ADDITIONAL_HEADERS, additionalHeaders) }
                    .apply { if (null != extraUA) { putStringArrayListExtra(KEY_EXTRA_UA, extraUA) } }
            )
        }
    }

    /**
     * These views are looked up again on every access. webView is null when the view is missing or
     * is not a JustWebView.
     */
    private val webView : JustWebView? get() = findViewById<View>(R.id.webView) as? JustWebView
    private val flWebViewContainer : ViewGroup? get() = findViewById(R.id.flWebViewContainer)

    private val rlProgress : View? get() = findViewById(R.id.rlProgress)
    private val loadingProgressBar : View? get() = findViewById(R.id.loadingProgressBar)
    private val toolBar : Toolbar? get() = findViewById(R.id.toolBar)

    /**
     * Both values are written by the pre-draw listener in setupUI. progressBarWidth stays 0 until
     * the first measured pass, and onProgressChanged then uses a fixed width.
     */
    private var hasMeasured: Boolean = false
    private var progressBarWidth : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_just_web_pay)

        setupUI()

        // The listener is attached before any URL is loaded, so callbacks raised during loading
        // reach this activity.
        webView?.listener = this

        val url = this.intent?.getStringExtra(KEY_URL) ?: ""

        // A missing or blank URL closes the activity at once with a cancelled result, and nothing
        // is loaded.
        if (url.isBlank()) {
            finishWithResult(Activity.RESULT_CANCELED)
            return
        }

        val extraUA : ArrayList<String> = intent?.getStringArrayListExtra(KEY_EXTRA_UA) ?: arrayListOf()

        // Headers passed by the caller, extended with those supplied by the web delegate
        val additionalHeaders : HashMap<String, String> = hashMapOf<String, String>().apply {
            // A value that is not a HashMap is ignored. Delegate headers are added afterwards with
            // putAll, so on a duplicate key they replace the caller's value.
            val extraHeaders = this@JustWebActivity.intent?.getSerializableExtra(KEY_ADDITIONAL_HEADERS)
            if (extraHeaders is HashMap<*, *>)
                @Suppress("UNCHECKED_CAST")
                putAll(try { extraHeaders as HashMap<String, String> } catch (e: Throwable) { hashMapOf() })

            JustPay.webDelegate?.onRequestUrlHttpHeaders(this@JustWebActivity, url)?.let { putAll(it) }
        }

        openUrl(url, additionalHeaders, extraUA)
    }

    /**
     * The view is detached from its container before it is destroyed. A failure here is only
     * logged, so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            val view = webView
            flWebViewContainer?.removeView(view)
            view?.destroy()
        } catch (throwable: Throwable) {
            logger.e(TAG, "onDestroy, ${throwable.localizedMessage}")
        }
        System.gc()
        System.runFinalization()

        super.onDestroy()
    }

    /**
     * Back steps through the page history first and closes the activity only when there is nothing
     * to go back to.
     */
    override fun onBackPressed() {
        val canBack = webView?.canGoBack() ?: false
        if (canBack) {
            logger.i(TAG, "onBackPressed, goBack")
            webView?.goBack()
        } else {
            logger.i(TAG, "onBackPressed, finish")
            finishWithResult(Activity.RESULT_CANCELED)
        }
    }

    private fun setupUI() {
        rlProgress?.apply {
            visibility = View.VISIBLE

            // Remember the full width of the progress area once it has been measured
            val listener = ViewTreeObserver.OnPreDrawListener {
                if (!hasMeasured) {
                    progressBarWidth = measuredWidth
                    hasMeasured = true
                }
                true
            }

            viewTreeObserver.addOnPreDrawListener(listener)
        }

        toolBar?.apply {
            setNavigationIcon(R.drawable.ic_title_close_gray)
            setNavigationOnClickListener { finishWithResult(Activity.RESULT_CANCELED) }
        }
    }

    /**
     * When no Intent is given, an empty one is passed with the result code.
     */
    private fun finishWithResult(code: Int, intent: Intent? = null) {
        setResult(code, intent ?: Intent())
        finish()
    }

    private fun openUrl(url: String, headers : HashMap<String, String>, ua : ArrayList<String>) {
        logger.i(TAG, "openUrl, $url, headers:$headers, ua:$ua")

        // A failure while changing the user agent or loading is only logged, and the activity
        // stays open.
        try {
            if (ua.isNotEmpty()) {
                val extuaBuilder = StringBuilder(webView?.settings?.userAgentString ?: "")
                // Tokens are joined with spaces and appended to the current user agent after a
                // space, e.g. ["a","b"] adds " a b".
                ua.joinToString(" ", prefix = " ").let { extuaBuilder.append(it) }
                webView?.settings?.userAgentString = extuaBuilder.toString()
            }

            webView?.loadUrl(url, headers)
        } catch (throwable: Throwable) {
            logger.e(TAG, "openUrl, ${throwable.localizedMessage}")
        }
    }

    /**
     * Views created for new windows are placed in the same container as the main view.
     */
    override fun onNewWebViewCreated(webView: JustWebView) {
        flWebViewContainer?.addView(webView)
    }

    override fun onReceivedTitle(title: String) {
        toolBar?.title = title
    }

    /**
     * At 100 the whole progress area is hidden. Below 100 the bar width scales with progress: with
     * progressBarWidth 600 and progress 40, the width is 40 * 600 / 100 = 240. Before measurement,
     * or at progress 0, a fixed width of 100 is used.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (newProgress == 100) {
            logger.i(TAG, "第三方支付网页加载完毕: ${view?.url}")
            rlProgress?.visibility = View.GONE
        } else {
            loadingProgressBar?.let {
                val lp = it.layoutParams
                if (progressBarWidth != 0 && newProgress != 0) {
                    lp.width = newProgress * progressBarWidth / 100
                } else {
                    lp.width = 100
                }
                it.layoutParams = lp
            }
        }
    }

    /**
     * The delegate decides whether the URI is handled. The result is false when there is no
     * delegate, or when the call throws, which includes webView!! failing on a missing view.
     */
    override fun onCustomSchemeUri(uri: Uri): Boolean {
        return try {
            JustPay.webDelegate?.onCustomUrlScheme(this, webView!!, uri) ?: false
        } catch (throwable : Throwable) {
            logger.e(TAG, "onCustomSchemeUri, ${throwable.localizedMessage}")
            false
        }
    }

    /**
     * Without a delegate this answers false.
     */
    override fun onIgnoreSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?): Boolean = JustPay.webDelegate?.onIgnoreSslError(this@JustWebActivity, handler, error) ?: false

    override fun onReceivedError(errorCode: Int, description: String, url: String) {
        logger.e(TAG, "onReceivedError, code:$errorCode, desc:$description, url:$url")
    }

    override fun onPageStarted(url: String?) {
        logger.i(TAG, "onPageStarted, $url")
        rlProgress?.visibility = View.VISIBLE
    }

    override fun onPageFinished(url: String?) {
        logger.i(TAG, "onPageFinished, $url")
        rlProgress?.visibility = View.GONE
    }

    /**
     * Answers true only when the request came from a user gesture.
     */
    override fun shouldCreateNewWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        return isUserGesture
    }
}
