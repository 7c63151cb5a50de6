/*
 * JustPay is a process-wide singleton that connects a PayPlatformAPI HTTP client with a
 * third-party billing SDK. It places orders on the server and then starts either the vendor
 * purchase flow or a web payment page. setup must run first: it builds both clients from
 * JustPayOptions and can start a timer that re-queries purchases, while shutdown tears them down
 * again. The SDK calls back into onPurchasesError and onRequestDelivery, which report failed order
 * states and forward delivery requests to the server before passing outcomes to the Listener. The
 * options, api and thirdPartyBillingSdk fields are shared mutable state, and the public operations
 * return apiNotInitialized or vendorSDKNotReady errors when the field they need is null.
 */
package libx.android.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import libx.android.billing.api.PayPlatformAPI
import libx.android.billing.api.getReportErrorCode
import libx.android.billing.api.getReportErrorMsg
import libx.android.billing.base.abstraction.IAbstractThirdPartyBillingSdk
import libx.android.billing.base.abstraction.ICurrencyCodeProvider
import libx.android.billing.base.abstraction.IQueryPurchaseWrapper
import libx.android.billing.base.abstraction.ThirdPartyBillingSdkDelegate
import libx.android.billing.base.log.d
import libx.android.billing.base.log.e
import libx.android.billing.base.log.i
import libx.android.billing.base.log.logger
import libx.android.billing.base.log.setGlobalLogger
import libx.android.billing.base.log.w
import libx.android.billing.base.model.api.DeliverRequest
import libx.android.billing.base.model.api.DeliverResponse
import libx.android.billing.base.model.api.ExtraData
import libx.android.billing.base.model.api.Goods
import libx.android.billing.base.model.api.GoodsFilter
import libx.android.billing.base.model.api.GoodsKind
import libx.android.billing.base.model.api.ListChannelsResponse
import libx.android.billing.base.model.api.ListGoodsResponse
import libx.android.billing.base.model.api.OrderResponse
import libx.android.billing.base.model.api.PurchaseParams
import libx.android.billing.base.model.api.QueryPurchasesMode
import libx.android.billing.base.model.sdk.JustSDKError
import libx.android.billing.base.utils.JustResult
import libx.android.billing.web.JustWebActivity

object JustPay : IJustPay, ThirdPartyBillingSdkDelegate {
    private const val TAG = "JustPay"

    /**
     * setup uses compareAndSet on this flag so that only the first caller builds the clients.
     * shutdown and updateCredential also change it, and onRequestDelivery checks it before doing
     * any work.
     */
    private var init = AtomicBoolean(false)
    val initialized get() = init.get()

    private var options = JustPayOptions()
    /**
     * The context is held weakly so the singleton does not keep the application context alive;
     * shutdown clears the reference.
     */
    private var contextRef: WeakReference<Context>? = null
    private val context get() = contextRef?.get()
    /**
     * This holds the job of the periodic purchase check, which shutdown cancels.
     */
    private var timerJob: Job? = null
    var api: PayPlatformAPI? = null
        private set
    internal var thirdPartyBillingSdk: IAbstractThirdPartyBillingSdk? = null
    val webDelegate get() = options.webDelegate

    private data class OrderContext(
        var sku: String,
        var orderId: String,
        var purchaseToken: String
    )

    /**
     * The listener receives failed purchases from SDK callbacks and from the delivery coroutine,
     * and successful delivery results on the Main dispatcher.
     */
    interface Listener {
        // 支付遇到的错误
        fun onPurchasesError(result: JustResult<Any>)

        // 处理发货请求(PayPlatform服务对发货的返回结果)
        fun onDeliveryResult(result: JustResult<DeliverResponse>)
    }

    var listener: Listener? = null

    override fun setup(options: JustPayOptions) {
        // Only a call made while the SDK is uninitialized proceeds. A repeated call just logs a
        // warning and keeps the existing clients and options.
        if (init.compareAndSet(false, true)) {
            contextRef = WeakReference(options.appContext)
            setGlobalLogger(options.logger)

            this.options = options

            api = PayPlatformAPI.newBuilder()
                .host(options.apiHost)
                .servicePath(options.servicePath)
                .headerUid(options.uid)
                .headerDid(options.deviceID)
                .headerPDid(options.pdid)
                .headerAppID(options.appID)
                .headerPCred(options.pcred)
                .headerLang(options.lang)
                .logger(options.logger)
                .useDispatcher(Dispatchers.IO)
                .headerInterceptor(object : PayPlatformAPI.HeaderInterceptor {
                    // The interceptor captures the same options object that later stays in
                    // this.options, so updateLang changes the header on later requests. A blank
                    // lang falls back to the device's default locale language.
                    override fun onRequestHeaderBuilt(headers: MutableMap<String, String>) {
                        val language = options.lang.ifBlank {
                            Locale.getDefault().language
                        }
                        headers["Accept-Language"] = language
                    }
                })
                .build()

            // JustPay registers itself as the delegate, so the SDK's passive callbacks arrive in
            // onPurchasesError and onRequestDelivery.
            thirdPartyBillingSdk = ConcreteThirdPartyBillingSdkBuilder()
                .context(options.appContext)
                .scope(GlobalScope)
                .delegate(this)
                .logger(options.logger)
                .dispatcher(Dispatchers.Main)
                .build()

            // A period of zero or less disables the periodic purchase check entirely.
            if (options.checkPurchasePeriodMillis > 0) {
                // 定期查询购买记录
                val repeat = options.checkPurchasePeriodMillis
                // The timer is a plain function, so each tick launches a separate Main coroutine
                // to call the suspend queryPurchases. The first tick comes after
                // checkPurchaseDelayMillis and later ticks follow every period.
                timerJob = startCoroutineTimer(options.checkPurchaseDelayMillis, repeat, {
                    GlobalScope.launch(Dispatchers.Main) {
                        options.logger.i(TAG, "scheduled queryPurchases")
                        thirdPartyBillingSdk?.queryPurchases(QueryPurchasesMode.ALL)
                    }
                })
            }

            init.set(true)
        } else {
            logger.w(TAG, "already initialized")
        }
    }

    /**
     * Clearing the flag first makes onRequestDelivery drop new requests and lets setup run again
     * later.
     */
    override fun shutdown() {
        init.set(false)
        contextRef?.clear()
        contextRef = null
        api?.clear()
        api = null
        thirdPartyBillingSdk?.release()
        thirdPartyBillingSdk = null
        timerJob?.cancel()
        timerJob = null
    }

    override fun updateCredential(pcred: String) {
        options.pcred = pcred
        api?.pcred = pcred
        // A blank credential marks the SDK uninitialized, so onRequestDelivery drops deliveries
        // until a non-blank credential arrives; setup is not rerun. Before setup it stays
        // uninitialized, so setup still runs.
        init.set(pcred.isNotBlank() && api != null)
    }

    /**
     * A null argument keeps the stored value. The stored coordinates go into the ExtraData of
     * later orders.
     */
    override fun updateLocation(longitude: Double?, latitude: Double?) {
        longitude?.also { options.longitude = it }
        latitude?.also { options.latitude = it }
    }

    override fun updateRegion(region: String?) {
        region?.also { options.region = it }
    }

    override fun updateLang(lang: String?) {
        lang?.also {
            options.lang = it
            api?.lang = it
        }
    }

    override suspend fun channels(): JustResult<ListChannelsResponse> {
        val api = api ?: return JustResult<ListChannelsResponse>().apply {
            sdkError = JustSDKError.apiNotInitialized
        }
        return api.channels()
    }

    override suspend fun goods(
        channelId: Long,
        methodId: String,
        goodsKind: GoodsKind,
        filter: GoodsFilter?
    ): JustResult<ListGoodsResponse> {
        val api = api ?: return JustResult<ListGoodsResponse>().apply {
            sdkError = JustSDKError.apiNotInitialized
        }

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is; for example, 12
        // becomes "12".
        val result = api.goods(String.format(Locale.ENGLISH, "%d", channelId), methodId, goodsKind, filter)
        if (!result.success) {
            return result
        }

        val sdk = thirdPartyBillingSdk ?: return result
        // Goods are enriched only when the requested channel is the SDK's own channel and the list
        // is non-empty. For example, a channel 3 request while the SDK reports channel 2 returns
        // the server list unchanged.
        if (channelId != sdk.channelId || result.data?.goods.isNullOrEmpty()) {
            return result
        }

        // A failed detail update is only reported to the listener; the successful server result is
        // still returned, and a null update result is ignored.
        sdk.updateGoodsDetails(goodsKind, result.data?.goods ?: emptyList())?.also {
            if (!it.success) {
                listener?.onPurchasesError(it)
            }
        }

        return result
    }

    // 更新商品详情
    override suspend fun updateGoods(list: List<Goods>, kind: GoodsKind): JustResult<Any> {
        logger.d(TAG, "updateGoods, 开始更新商品信息, $list")

        // A null result, whether because the SDK is missing or because it returned null, is
        // reported as vendorSDKNotReady.
        val result = thirdPartyBillingSdk?.updateGoodsDetails(kind, list)
        if (result == null) {
            val r = JustResult<Any>()
            logger.d(TAG, "updateGoods, 外部支付 SDK 尚未就绪")
            r.sdkError = JustSDKError.vendorSDKNotReady
            return r
        }
        return result
    }

    override suspend fun orderAndPay(activity: Activity, params: PurchaseParams): JustResult<Any> {
        val goods = params.goods ?: run {
            val r = JustResult<Any>()
            logger.e(TAG, "orderAndPay, goods 信息缺失")
            r.sdkError = JustSDKError.goodsDetailUnavailable
            return r
        }

        // Inside apply, context refers to the result's own context and not the JustPay property,
        // so the sku is recorded on the returned error.
        val api = api ?: return JustResult<Any>().apply {
            context.sku = goods.channelProductId
            sdkError = JustSDKError.apiNotInitialized
        }

        // Errors from prepareExtraData are not checked here; only its data is used, and that is
        // never null.
        val result = prepareExtraData(params.channelId, params.goodsKind, goods)
        val extraData = result.data

        val r = api.order(
            "", params.channelId, params.methodId, goods, params.goodsKind, extraData
        )

        // The server result is typed OrderResponse, so its error fields are copied into a
        // JustResult<Any> to match the return type.
        if (!r.success) {
            return JustResult<Any>().apply {
                sdkError = r.sdkError
                apiError = r.apiError
                thirdPartyResult = r.thirdPartyResult
            }
        }

        val order = r.data
        // A missing or blank order id counts as failure because purchase and later state reports
        // are keyed on it.
        if (order == null || order.orderId.isBlank()) {
            return JustResult<Any>().apply {
                sdkError = JustSDKError(
                    JustSDKError.CODE_INTERNAL_ERROR,
                    "unable to place order, payment api respond invalid data: $r"
                )
            }
        }

        return purchase(activity, order, params)
    }

    /**
     * This only places the order without starting payment; the caller can pass the response to
     * purchase later.
     */
    override suspend fun order(params: PurchaseParams): JustResult<OrderResponse> {
        val goods = params.goods ?: run {
            return JustResult<OrderResponse>().apply {
                sdkError = JustSDKError.goodsDetailUnavailable
            }
        }

        val api = api ?: return JustResult<OrderResponse>().apply {
            sdkError = JustSDKError.apiNotInitialized
        }

        val result = prepareExtraData(params.channelId, params.goodsKind, goods)
        val extraData = result.data

        return api.order(
            "", params.channelId, params.methodId, goods, params.goodsKind, extraData
        )
    }

    override suspend fun purchase(
        activity: Activity,
        response: OrderResponse,
        params: PurchaseParams
    ): JustResult<Any> {
        val goods = params.goods ?: run {
            val result = JustResult<Any>()
            logger.e(TAG, "purchase, 无效的商品信息")
            result.sdkError = JustSDKError.goodsDetailUnavailable
            return result
        }

        // The returned result carries the order id and sku in its context so callers can match it
        // to the order.
        val result = JustResult<Any>().apply {
            context.orderId = response.orderId
            context.sku = goods.channelProductId
        }

        // Channel ids 0, 2 and 5 go through the third-party SDK flow; every other id goes through
        // the web page branch below.
        if (params.channelId == 0L
            || params.channelId == 2L
            || params.channelId == 5L
        ) {
            // The purchase query's result is discarded here.
            queryPurchases(QueryPurchasesMode.ALL)

            val subResult = startThirdPartySdkPurchaseFlow(activity, response.orderId, params)
            // A nonzero report code is sent to the server as the order state, and the call waits
            // for it before the SDK outcome is returned.
            if (subResult.getReportErrorCode() != 0L) {
                api?.also { api ->
                    val reportErrorCode = String.format(Locale.ENGLISH, "%d", subResult.getReportErrorCode())
                    val reportErrorMsg = subResult.getReportErrorMsg()
                    api.updateOrderState(response.orderId, reportErrorCode, reportErrorMsg)
                }
            }

            result.sdkError = subResult.sdkError
            result.apiError = subResult.apiError
            result.thirdPartyResult = subResult.thirdPartyResult
            result.data = subResult.data
        } else {
            // In the web branch the result carries no error once the page is launched, so success
            // means the page was opened, not that payment finished.
            if (response.prepUrl.isNotBlank()) {
                JustWebActivity.start(
                    activity,
                    response.prepUrl,
                    hashMapOf("Accept-Language" to options.lang),
                    options.extraUserAgents
                )
            } else {
                result.sdkError = JustSDKError.channelNotSupported
            }

            if (!result.success) {
                logger.e(TAG, "无法发起支付流程, $result")
            }
        }

        return result
    }

    private suspend fun startThirdPartySdkPurchaseFlow(
        activity: Activity,
        orderId: String,
        params: PurchaseParams
    ): JustResult<Any> {
        val sku = params.goods?.channelProductId ?: run {
            return JustResult<Any>().apply {
                sdkError = JustSDKError.goodsDetailUnavailable
            }
        }

        // In this apply, context is the result's context, so the order id and sku travel with the
        // vendorSDKNotReady error.
        val sdk = thirdPartyBillingSdk ?: return JustResult<Any>().apply {
            context.orderId = orderId
            context.sku = sku
            sdkError = JustSDKError.vendorSDKNotReady
        }

        // When the SDK is not ready, its own result is returned with the order id and sku
        // attached.
        val ready = sdk.isReady(activity)
        if (!ready.success) {
            logger.i(TAG, "startThirdPartySdkPurchaseFlow, 第三方 SDK 尚未就绪")
            ready.context.orderId = orderId
            ready.context.sku = sku
            return ready
        }

        logger.i(TAG, "startThirdPartySdkPurchaseFlow, 即将发起支付流程, orderId:$orderId, sku:$sku")

        val result = sdk.startPurchaseFlow(
            activity,
            orderId,
            sku,
            options.uid,
            params.oldSkuPurchaseToken,
            params.replaceSkusProrationMode
        )

        if (result.success) {
            logger.i(TAG, "startThirdPartySdkPurchaseFlow, 支付流程调起成功, orderId:$orderId, sku:$sku")
        } else {
            logger.e(TAG, "startThirdPartySdkPurchaseFlow, 支付流程调起失败, orderId:$orderId, sku:$sku, result:$result")
        }

        return result
    }

    override suspend fun queryPurchases(mode: QueryPurchasesMode): JustResult<List<IQueryPurchaseWrapper>> {
        // A null here, from either a missing SDK or a null query result, becomes
        // vendorSDKNotReady.
        return thirdPartyBillingSdk?.queryPurchases(mode) ?: run {
            JustResult<List<IQueryPurchaseWrapper>>().apply {
                sdkError = JustSDKError.vendorSDKNotReady
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Without an SDK this returns false, leaving the activity result to the caller.
        return thirdPartyBillingSdk?.onActivityResult(requestCode, resultCode, data) ?: false
    }

    //region Interface to receive passive callback from BillingSdk
    override fun onPurchasesError(result: JustResult<Any>) {
        // The listener is told first; reporting to the server happens afterwards, in the
        // background.
        logger.w(TAG, "onPurchasesError, 不成功的支付, $result")
        listener?.onPurchasesError(result)

        // 上报错误
        val reportErrorCode = result.getReportErrorCode()
        if (reportErrorCode != 0L) {
            // Without an order id there is nothing to update on the server, so the report is
            // skipped.
            val orderId = result.context.orderId ?: return
            // The api is read inside the coroutine, so a shutdown that happens before it runs
            // skips the report.
            GlobalScope.launch(Dispatchers.IO) {
                api?.also { api ->
                    val errorCode = String.format(Locale.ENGLISH, "%d", result.getReportErrorCode())
                    val reportErrorMsg = result.getReportErrorMsg()
                    api.updateOrderState(orderId, errorCode, reportErrorMsg)
                }
            }
        }
    }

    override fun onRequestDelivery(
        result: JustResult<DeliverRequest>,
        onSuccess: suspend () -> Unit
    ) {
        // The request is dropped: onSuccess is never invoked and the listener is not told.
        if (!initialized) {
            logger.e(TAG, "onRequestDelivery, SDK 尚未初始化")
            return
        }

        val input = result.data ?: return
        val api = api ?: return
        // The api is captured before launch, so a shutdown after this point still delivers through
        // the old client.
        GlobalScope.launch(Dispatchers.Main, CoroutineStart.DEFAULT) {
            logger.i(TAG, "onRequestDelivery, 开始发货流程, ${result.data}")
            val r = api.deliver(input)
            // The order id and sku are copied onto the response so the listener can match it to
            // the purchase.
            r.context.orderId = input.orderId
            r.context.sku = result.context.sku

            if (!r.success) {
                logger.e(TAG, "onRequestDelivery, 发货结果: $r")
                listener?.also { listener ->
                    listener.onPurchasesError(
                        JustResult<Any>().apply {
                            context = r.context
                            apiError = r.apiError
                            sdkError = r.sdkError
                            thirdPartyResult = r.thirdPartyResult
                            data = r.data
                        }
                    )
                }
            } else {
                val m = r.data?.toString() ?: "n/a"
                logger.i(TAG, "onRequestDelivery, 发货结果: $m")
                listener?.onDeliveryResult(r)
                // onSuccess runs only after the server confirms delivery and after the listener
                // has been notified.
                onSuccess()
            }
        }
    }
    //endregion

    private val extraData get() = ExtraData().apply {
        // This getter builds a new ExtraData on every access from the current options, so location
        // and region updates apply to later orders.
        region = options.region
        longitude = options.longitude
        latitude = options.latitude
    }

    // 查询一些与价格相关的信息
    private suspend fun prepareExtraData(channelId: Long, goodsKind: GoodsKind, goods: Goods): JustResult<ExtraData> {
        val result = JustResult<ExtraData>()

        val extra = extraData

        (thirdPartyBillingSdk as? ICurrencyCodeProvider)?.also {
            // The currency is set only when the SDK implements ICurrencyCodeProvider; a null code
            // becomes an empty string.
            extra.currency = it.currencyCode ?: ""
        }

        // When the goods already carry a channel price, the method returns without querying the
        // store.
        if (goods.channelPrice.isNotBlank()) {
            result.context.sku = goods.channelProductId
            result.data = extra
            return result
        }

        // fetch goods details from market place
        val sdk = thirdPartyBillingSdk
        // Store details are fetched only when the SDK exists and serves this channel; otherwise
        // only region, location and currency are sent.
        if (sdk == null || channelId != sdk.channelId) {
            result.context.sku = goods.channelProductId
            result.data = extra
            return result
        }

        // After a successful call the price is read back from goods.channelPrice, so it relies on
        // updateGoodsDetails writing into the passed Goods object.
        val r = sdk.updateGoodsDetails(goodsKind, listOf(goods))
        if (r != null) {
            if (r.success) {
                extra.price = goods.channelPrice
            }
            result.apiError = r.apiError
            result.sdkError = r.sdkError
            result.thirdPartyResult = r.thirdPartyResult
        }
        result.context.sku = goods.channelProductId
        result.data = extra
        return result
    }

    /**
     * The action first runs after delayMillis. If repeatMillis is positive it then repeats until
     * the returned Job is cancelled; otherwise it runs once. For example, a delay of 5000 and a
     * repeat of 60000 run the action at 5 s, 65 s, 125 s and so on.
     */
    private fun startCoroutineTimer(
        delayMillis: Long = 0,
        repeatMillis: Long = 0,
        action: () -> Unit,
        scope: CoroutineScope = GlobalScope,
        dispatcher: CoroutineContext = EmptyCoroutineContext
    ) = scope.launch(dispatcher) {
        delay(delayMillis)
        if (repeatMillis > 0) {
            // The loop ends only when cancellation makes delay throw. With the default dispatcher
            // argument, the timer runs on GlobalScope's default dispatcher.
            while (true) {
                action()
                delay(repeatMillis)
            }
        } else {
            action()
        }
    }
}
