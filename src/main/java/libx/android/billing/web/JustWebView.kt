/*
 * Wraps the platform WebView in one fixed configuration and passes page events to a single
 * optional listener. Each constructor turns on JavaScript, multiple windows, DOM storage and
 * databases. It also raises the minimum font size, turns off file access and HTTP caching,
 * installs a chrome client and a page client, and makes the global cookie manager accept cookies.
 * The clients read the listener field only when an event fires, so it can be set at any time after
 * construction. Pop-up windows become new instances of this class, and uncommon URL schemes are
 * handed off before the default loading decision is made.
 */
package libx.android.billing.web

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import libx.android.billing.base.log.e
import libx.android.billing.base.log.i
import libx.android.billing.base.log.logger
import libx.android.billing.base.log.w

/**
 * There is no primary constructor, so each of the three secondary constructors calls the matching
 * WebView super constructor and then runs its own copy of the setup. A change to settings or
 * clients has to be made in all three, or views built in code and views inflated from layout XML
 * will behave differently.
 */
class JustWebView : WebView {

  /**
   * Used when building the view in code, and also by onCreateWindow to build pop-up views, which
   * therefore get this same configuration.
   */
  constructor(context: Context) : super(context) {
    val settings: WebSettings = this.settings
    // Wide viewport plus overview mode lays pages out at their declared viewport width and zooms
    // out to fit the screen.
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    // Multiple-window support, together with JavaScript being allowed to open windows, sends
    // window.open and target=_blank links to onCreateWindow instead of loading them in place.
    settings.setSupportMultipleWindows(true)
    settings.javaScriptEnabled = true
    settings.javaScriptCanOpenWindowsAutomatically = true
    // Adds a fixed 8 to the platform's current minimum instead of setting an absolute value, so a
    // minimum of 8 becomes 16.
    settings.minimumFontSize = settings.minimumFontSize + 8
    settings.allowFileAccess = false
    settings.setAppCacheEnabled(true)
    settings.setAppCachePath(this.context.cacheDir.path)

    // Every page and resource is fetched from the network and never served from the HTTP cache.
    settings.cacheMode = WebSettings.LOAD_NO_CACHE

    settings.setDomStorageEnabled(true)
    settings.setDatabaseEnabled(true)

    webChromeClient = object : WebChromeClient() {
      override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // A listener that returns false vetoes the window before any view is created. With no
        // listener, creation always goes ahead.
        if (null != listener) {
          val yes: Boolean = listener!!.shouldCreateNewWindow(
              view, isDialog, isUserGesture, resultMsg
          )
          if (!yes) return false
        }
        // Only a message carrying a WebViewTransport can hand a view back to the engine. A null
        // message or any other payload falls through to the default handling.
        if (null != resultMsg) {
          val obj: Any? = resultMsg.obj
          if (obj is WebViewTransport) {
            val transport: WebViewTransport = obj
            // The pop-up view uses the same context and the one-argument constructor, so it gets
            // identical settings and clients. Its listener is assigned before onNewWebViewCreated
            // is called.
            val webView: JustWebView = JustWebView(this@JustWebView.context)
            webView.listener = listener
            listener?.onNewWebViewCreated(
                webView = webView,
            )
            // Setting the transport's view and sending the message back gives the new view to the
            // engine, which loads the pop-up's content into it. Returning true reports the window
            // as created.
            transport.webView = webView
            resultMsg.sendToTarget()
            return true
          }
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
      }

      override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title is passed on as an empty string.
        listener?.onReceivedTitle(title ?: "")
      }

      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        listener?.onProgressChanged(view, newProgress)
      }
    }

    webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url: String? = request?.url?.toString()
        // Reduces the request-based overload to the string form so both platform paths share one
        // decision. A null request gives a null url.
        return this.shouldOverrideUrlLoading(view, url)
      }

      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // 非 http(s) scheme 先交给 listener，再交给 JustUrlSchemeUtils 处理
        if (url != null && !(url.startsWith("http", true) || url.startsWith("https", true))) {
          logger.i(TAG, "shouldOverrideUrlLoading, 收到特殊网页 scheme")

          // Only an explicit true counts as handled; a missing listener or a false result falls
          // through.
          if (listener?.onCustomSchemeUri(uri = Uri.parse(url)) == true) {
            logger.i(TAG, "shouldOverrideUrlLoading, 已被 listener 处理")
            return true
          }

          // JustUrlSchemeUtils needs an Activity, so with any other context, such as an
          // application context, this step is skipped.
          val activity: Activity? = context as? Activity
          if (null != activity) {
            logger.i(TAG, "shouldOverrideUrlLoading, context 是 Activity")
            val handled: Boolean = JustUrlSchemeUtils.handle(
                activity = activity,
                uri = Uri.parse(url)
            )
            if (handled) {
              logger.i(TAG, "shouldOverrideUrlLoading, JustUrlSchemeUtils 已处理 url")
              return true
            }
          }
        }
        val overridden: Boolean = super.shouldOverrideUrlLoading(view, url)
        if (!overridden) {
          logger.i(TAG, "即将跳转至 $url")
        }
        return overridden
      }

      // Every SSL error is logged, and the listener then decides case by case. True calls proceed
      // on the handler and the page loads. False or no listener defers to the default handling,
      // which cancels the load.
      override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        logger.w(TAG, "onReceivedSslError, $error")
        val ignorable: Boolean = listener?.onIgnoreSslError(
            view = view,
            handler = handler,
            error = error
        ) ?: false
        if (ignorable) {
          logger.i(TAG, "onReceivedSslError, will process")
          handler?.proceed()
          return
        }
        logger.i(TAG, "onReceivedSslError, stop")
        super.onReceivedSslError(view, handler, error)
      }

      // Errors from both overloads end up here. Null description and url are turned into empty
      // strings before the listener is told, and the default handling runs afterwards.
      @Suppress("OVERRIDE_DEPRECATION")
      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        listener?.onReceivedError(
            code = errorCode,
            description = description ?: "",
            url = failingUrl ?: "",
        )
        super.onReceivedError(view, errorCode, description, failingUrl)
      }

      // Converts to the older signature so the listener sees one shape for every error. A missing
      // error object yields code 0, which then reaches the listener together with an empty
      // description.
      override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        val code: Int = error?.errorCode ?: 0
        val description: String? = error?.description?.toString()
        val url: String? = request?.url?.toString()
        this.onReceivedError(view, code, description, url)
      }

      // The listener hears of the page start before the default handling runs.
      override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        listener?.onPageStarted(url = url)
        super.onPageStarted(view, url, favicon)
      }

      // After each finished page, automatic image loading is switched back on if something had
      // turned it off. A null view defaults to true, so nothing changes, and any exception from
      // the settings is logged instead of thrown.
      override fun onPageFinished(view: WebView?, url: String?) {
        listener?.onPageFinished(url = url)
        try {
          val loadImageAuto = view?.settings?.loadsImagesAutomatically ?: true
          if (!loadImageAuto) {
            view!!.settings.loadsImagesAutomatically = true
          }
        } catch (t: Throwable) {
          logger.e(TAG, "onPageFinished, setLoadsImageAutomatically, $t")
        }
        super.onPageFinished(view, url)
      }
    }

    // CookieManager is a process-wide singleton, so this turns on cookie acceptance for every
    // WebView in the app, and it stays on after this view is gone.
    if (!CookieManager.getInstance().acceptCookie()) {
      CookieManager.getInstance().setAcceptCookie(true)
    }
  }

  /**
   * Called when the view is inflated from layout XML. The body repeats the first constructor's
   * settings, clients and cookie step.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    val settings: WebSettings = this.settings
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    settings.setSupportMultipleWindows(true)
    settings.javaScriptEnabled = true
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.minimumFontSize = settings.minimumFontSize + 8
    settings.allowFileAccess = false
    settings.setAppCacheEnabled(true)
    settings.setAppCachePath(this.context.cacheDir.path)

    settings.cacheMode = WebSettings.LOAD_NO_CACHE

    settings.setDomStorageEnabled(true)
    settings.setDatabaseEnabled(true)

    // Behaves like the first constructor's chrome client; its pop-ups are still built with the
    // one-argument constructor.
    webChromeClient = object : WebChromeClient() {
      override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        if (null != listener) {
          val yes: Boolean = listener!!.shouldCreateNewWindow(
              view, isDialog, isUserGesture, resultMsg
          )
          if (!yes) return false
        }
        if (null != resultMsg) {
          val obj: Any? = resultMsg.obj
          if (obj is WebViewTransport) {
            val transport: WebViewTransport = obj
            val webView: JustWebView = JustWebView(this@JustWebView.context)
            webView.listener = listener
            listener?.onNewWebViewCreated(
                webView = webView
            )
            transport.webView = webView
            resultMsg.sendToTarget()
            return true
          }
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
      }

      override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        listener?.onReceivedTitle(title ?: "")
      }

      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        listener?.onProgressChanged(view, newProgress)
      }
    }

    // Same url, SSL, error and page-event routing as the first constructor's page client.
    webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url: String? = request?.url?.toString()
        return this.shouldOverrideUrlLoading(view, url)
      }

      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // 非 http(s) scheme 先交给 listener，再交给 JustUrlSchemeUtils 处理
        if (url != null && !(url.startsWith("http", true) || url.startsWith("https", true))) {
          logger.i(TAG, "shouldOverrideUrlLoading, 收到特殊网页 scheme")

          if (listener?.onCustomSchemeUri(uri = Uri.parse(url)) == true) {
            logger.i(TAG, "shouldOverrideUrlLoading, 已被 listener 处理")
            return true
          }

          val activity: Activity? = context as? Activity
          if (null != activity) {
            logger.i(TAG, "shouldOverrideUrlLoading, context 是 Activity")
            val handled: Boolean = JustUrlSchemeUtils.handle(
                activity = activity,
                uri = Uri.parse(url)
            )
            if (handled) {
              logger.i(TAG, "shouldOverrideUrlLoading, JustUrlSchemeUtils 已处理 url")
              return true
            }
          }
        }
        val overridden: Boolean = super.shouldOverrideUrlLoading(view, url)
        if (!overridden) {
          logger.i(TAG, "即将跳转至 $url")
        }
        return overridden
      }

      override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        logger.w(TAG, "onReceivedSslError, $error")
        val ignorable: Boolean = listener?.onIgnoreSslError(
            view = view,
            handler = handler,
            error = error
        ) ?: false
        if (ignorable) {
          logger.i(TAG, "onReceivedSslError, will process")
          handler?.proceed()
          return
        }
        logger.i(TAG, "onReceivedSslError, stop")
        super.onReceivedSslError(view, handler, error)
      }

      @Suppress("OVERRIDE_DEPRECATION")
      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        listener?.onReceivedError(
            code = errorCode,
            description = description ?: "",
            url = failingUrl ?: "",
        )
        super.onReceivedError(view, errorCode, description, failingUrl)
      }

      override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        val code: Int = error?.errorCode ?: 0
        val description: String? = error?.description?.toString()
        val url: String? = request?.url?.toString()
        this.onReceivedError(view, code, description, url)
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        listener?.onPageStarted(url = url)
        super.onPageStarted(view, url, favicon)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        listener?.onPageFinished(url = url)
        try {
          val loadImageAuto = view?.settings?.loadsImagesAutomatically ?: true
          if (!loadImageAuto) {
            view!!.settings.loadsImagesAutomatically = true
          }
        } catch (t: Throwable) {
          logger.e(TAG, "onPageFinished, setLoadsImageAutomatically, $t")
        }
        super.onPageFinished(view, url)
      }
    }

    if (!CookieManager.getInstance().acceptCookie()) {
      CookieManager.getInstance().setAcceptCookie(true)
    }
  }

  /**
   * Used for inflation with a default style attribute, with the same setup as the first
   * constructor.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    val settings: WebSettings = this.settings
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    settings.setSupportMultipleWindows(true)
    settings.javaScriptEnabled = true
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.minimumFontSize = settings.minimumFontSize + 8
    settings.allowFileAccess = false
    settings.setAppCacheEnabled(true)
    settings.setAppCachePath(this.context.cacheDir.path)

    settings.cacheMode = WebSettings.LOAD_NO_CACHE

    settings.setDomStorageEnabled(true)
    settings.setDatabaseEnabled(true)

    webChromeClient = object : WebChromeClient() {
      override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        if (null != listener) {
          val yes: Boolean = listener!!.shouldCreateNewWindow(
              view, isDialog, isUserGesture, resultMsg
          )
          if (!yes) return false
        }
        if (null != resultMsg) {
          val obj: Any? = resultMsg.obj
          if (obj is WebViewTransport) {
            val transport: WebViewTransport = obj
            val webView: JustWebView = JustWebView(this@JustWebView.context)
            webView.listener = listener
            listener?.onNewWebViewCreated(
                webView = webView
            )
            transport.webView = webView
            resultMsg.sendToTarget()
            return true
          }
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
      }

      override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        listener?.onReceivedTitle(title ?: "")
      }

      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        listener?.onProgressChanged(view, newProgress)
      }
    }

    webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url: String? = request?.url?.toString()
        return this.shouldOverrideUrlLoading(view, url)
      }

      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // 非 http(s) scheme 先交给 listener，再交给 JustUrlSchemeUtils 处理
        if (url != null && !(url.startsWith("http", true) || url.startsWith("https", true))) {
          logger.i(TAG, "shouldOverrideUrlLoading, 收到特殊网页 scheme")

          if (listener?.onCustomSchemeUri(uri = Uri.parse(url)) == true) {
            logger.i(TAG, "shouldOverrideUrlLoading, 已被 listener 处理")
            return true
          }

          val activity: Activity? = context as? Activity
          if (null != activity) {
            logger.i(TAG, "shouldOverrideUrlLoading, context 是 Activity")
            val handled: Boolean = JustUrlSchemeUtils.handle(
                activity = activity,
                uri = Uri.parse(url)
            )
            if (handled) {
              logger.i(TAG, "shouldOverrideUrlLoading, JustUrlSchemeUtils 已处理 url")
              return true
            }
          }
        }
        val overridden: Boolean = super.shouldOverrideUrlLoading(view, url)
        if (!overridden) {
          logger.i(TAG, "即将跳转至 $url")
        }
        return overridden
      }

      override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        logger.w(TAG, "onReceivedSslError, $error")
        val ignorable: Boolean = listener?.onIgnoreSslError(
            view = view,
            handler = handler,
            error = error
        ) ?: false
        if (ignorable) {
          logger.i(TAG, "onReceivedSslError, will process")
          handler?.proceed()
          return
        }
        logger.i(TAG, "onReceivedSslError, stop")
        super.onReceivedSslError(view, handler, error)
      }

      @Suppress("OVERRIDE_DEPRECATION")
      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        listener?.onReceivedError(
            code = errorCode,
            description = description ?: "",
            url = failingUrl ?: "",
        )
        super.onReceivedError(view, errorCode, description, failingUrl)
      }

      override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        val code: Int = error?.errorCode ?: 0
        val description: String? = error?.description?.toString()
        val url: String? = request?.url?.toString()
        this.onReceivedError(view, code, description, url)
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        listener?.onPageStarted(url = url)
        super.onPageStarted(view, url, favicon)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        listener?.onPageFinished(url = url)
        try {
          val loadImageAuto = view?.settings?.loadsImagesAutomatically ?: true
          if (!loadImageAuto) {
            view!!.settings.loadsImagesAutomatically = true
          }
        } catch (t: Throwable) {
          logger.e(TAG, "onPageFinished, setLoadsImageAutomatically, $t")
        }
        super.onPageFinished(view, url)
      }
    }

    if (!CookieManager.getInstance().acceptCookie()) {
      CookieManager.getInstance().setAcceptCookie(true)
    }
  }

  /**
   * Read by the clients only when an event fires, so replacing or clearing it takes effect from
   * the next callback on. Pop-up views copy the value held at the moment they are created and do
   * not follow later changes.
   */
  var listener: Listener? = null

  /**
   * Receives every event the clients forward. Every method is abstract, so an implementer has to
   * supply each one.
   */
  interface Listener {

    /**
     * Return true once the non-http uri has been dealt with. That stops the WebView from loading
     * it and skips JustUrlSchemeUtils.
     */
    fun onCustomSchemeUri(uri: Uri): Boolean

    /**
     * 新窗口对应的 JustWebView，已设置相同的 listener
     */
    fun onNewWebViewCreated(webView: JustWebView)

    /**
     * @return false 则不创建新窗口
     */
    fun shouldCreateNewWindow(
      view: WebView?,
      dialog: Boolean,
      userGesture: Boolean,
      resultMsg: Message?,
    ): Boolean

    /**
     * Receives the page title, or an empty string when the engine reports none.
     */
    fun onReceivedTitle(title: String)

    fun onProgressChanged(view: WebView?, newProgress: Int)

    /**
     * Receives the url exactly as the engine gives it, which may be null.
     */
    fun onPageStarted(url: String?)

    /**
     * Called before the image-loading check in onPageFinished, with a url that may be null.
     */
    fun onPageFinished(url: String?)

    /**
     * code is 0 when the engine supplies no error object; description and url are empty strings,
     * never null.
     */
    fun onReceivedError(code: Int, description: String, url: String)

    /**
     * @return true 则使用 [handler].proceed()
     */
    fun onIgnoreSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?): Boolean
  }

  companion object {
    /**
     * Tag on every log line the clients write.
     */
    private const val TAG = "JustWebView"
  }
}
