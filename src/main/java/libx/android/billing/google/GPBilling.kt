/*
 * Wraps the Google Play BillingClient in suspend functions that query, buy, acknowledge and
 * consume products. Each public operation first awaits connect(), which reuses a ready client or
 * builds a new one and suspends until setup finishes. It then bridges the client's callback with
 * suspendCancellableCoroutine and returns the callback's result. Purchase updates from the client
 * listener and from processPurchases are broadcast on purchaseUpdatedChannel. connectScope and
 * queryScope remember the latest connect and query so a later connect or close() can cancel them.
 * close() must come last: it clears the context, so later connect() calls build no client.
 */
package libx.android.billing.google

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProrationMode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult

import java.lang.ref.WeakReference

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BroadcastChannel

import libx.android.billing.base.log.ConsoleLogger
import libx.android.billing.base.log.Logger
import libx.android.billing.base.log.d
import libx.android.billing.base.log.e
import libx.android.billing.base.log.i
import libx.android.billing.base.log.w
import libx.android.billing.base.utils.JustResult

/**
 * The Context is held only through a WeakReference. useDispatcher, or Dispatchers.Main by default,
 * is where connect, query, acknowledge and consume run their client calls.
 */
class GPBilling(
    context: Context,
    var logger: Logger = ConsoleLogger(),
    useDispatcher: CoroutineDispatcher? = null
) {

    /*
    * 弱引用持有 Context，避免内存泄漏。
    * 定义一个只读的 val 属性 dispatcher，用于存储主线程调度器。通过 useDispatcher 参数指定一个调度器，或者使用默认的主线程调度器。*/
    private val contextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Used by every withContext in this class. purchase and getPurchased do not switch context
     * themselves, so only the connect() they call runs on this dispatcher.
     */
    private val dispatcher: CoroutineDispatcher = useDispatcher ?: Dispatchers.Main

    /**
     * Null once the Context has been collected or close() has cleared the reference. connect()
     * then leaves billingClient null.
     */
    private val _context: Context?
        get() = contextRef.get()

    /**
     * False both when no client has been built yet and after a failed setup, a disconnect or
     * close(), because each of these sets billingClient to null.
     */
    fun getReady() = billingClient?.isReady ?: false

    /**
     * Set only by connect() and nulled on failed setup, service disconnect and close(). Every call
     * site therefore uses ?. and must cope with null.
     */
    internal var billingClient: BillingClient? = null

    // 使用广播实现一对多订阅和发布消息机制
    val purchaseUpdatedChannel: BroadcastChannel<Purchase.PurchasesResult> =
        BroadcastChannel(kChannelCapacity)

    /**
     * Queries the purchases owned for skuType and publishes the result on purchaseUpdatedChannel,
     * so subscribers get it the same way as listener updates. The same result is returned wrapped
     * in JustResult, with thirdPartyResult built from its billingResult.
     */
    suspend fun processPurchases(skuType: String): JustResult<Purchase.PurchasesResult> {
        d(logger, TAG, "processPurchases, skuType:$skuType")
        val result = getPurchased(skuType)
        // The channel is closed for send only after close(). trySend never suspends, and its
        // outcome is not checked here.
        if (!purchaseUpdatedChannel.isClosedForSend) {
            purchaseUpdatedChannel.trySend(result)
        } else {
            w(logger, TAG, "processPurchases, channel closed")
        }
        return JustResult<Purchase.PurchasesResult>().also {
            it.data = result
            it.thirdPartyResult = GoogleBillingResult.from(result.billingResult)
        }
    }

    /*
    * 执行本地查询/历史数据查询操作
    */

    suspend fun getPurchasesInApp() = getPurchased(BillingClient.SkuType.INAPP)

    suspend fun getPurchasesSubscription() = getPurchased(BillingClient.SkuType.SUBS)


    /*
    * 执行商品信息查询操作
    */
    suspend fun queryInAppPurchases(skuIds: Array<String>) =
        query(BillingClient.SkuType.INAPP, skuIds.toList())

    /**
     * An empty array gives DEVELOPER_ERROR without connecting, because query checks the list
     * before connect().
     */
    suspend fun querySubscriptions(skuIds: Array<String>) =
        query(BillingClient.SkuType.SUBS, skuIds.toList())


    /*
    * 执行商品确认操作
    * */
    suspend fun acknowledgePurchase(purchased: Purchase) = withContext(dispatcher) {
        d(logger, TAG, "acknowledgePurchase, 开始")

        // Any non-OK connect result is returned unchanged, so the caller sees the real setup
        // response code.
        val result = connect()
        if (result.responseCode != BillingResponseCode.OK) {
            e(logger, TAG, "acknowledgePurchase, cannot connect to Google Play service")
            return@withContext result
        }

        // An already acknowledged purchase returns the OK result from connect() without any
        // request. The caller therefore cannot tell this case apart from a fresh acknowledgement.
        if (purchased.isAcknowledged) {
            w(logger, TAG, "acknowledgePurchase, 此笔订阅已被确认, $purchased")
            return@withContext result
        }

        // acknowledge unconfirmed purchases
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchased.purchaseToken)
            .build()

        // Suspends until the acknowledge callback fires. If billingClient has become null since
        // connect(), no request is sent and the coroutine waits until it is cancelled.
        suspendCancellableCoroutine<BillingResult> { continuation ->
            d(logger, TAG, "acknowledgePurchase, 准备发起请求")
            billingClient?.acknowledgePurchase(
                params
            ) { ackResult ->
                i(logger, TAG, "acknowledgePurchase, ${ackResult.stringify()}")
                // The isActive check skips resuming a continuation that was already cancelled, for
                // example by close() or a newer connect().
                if (continuation.isActive) continuation.resume(ackResult)
            }
        }
    }

    /*
    * 执行商品消耗操作
    * */
    suspend fun consumePurchase(purchased: Purchase): ConsumeResult {
        d(logger, TAG, "consumePurchase, 开始")

        return withContext(dispatcher) {
            val result = connect()
            if (result.responseCode != BillingResponseCode.OK) {
                e(logger, TAG, "consumePurchase, cannot connect to Google Play service")
                // On connect failure the purchase token is returned as an empty string, so callers
                // should check the response code rather than the token.
                return@withContext ConsumeResult(result, "")
            }

            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchased.purchaseToken)
                .build()

            suspendCancellableCoroutine<ConsumeResult> { continuation ->
                d(logger, TAG, "consumePurchase, 准备发起请求")
                // outToken is the token of the consumed purchase. It is passed through so the
                // caller can match the result to its purchase.
                billingClient?.consumeAsync(params) { consumeResult, outToken ->
                    i(
                        logger,
                        TAG,
                        "consumePurchase, 请求结果: ${consumeResult.stringify()}, token:$outToken"
                    )
                    if (continuation.isActive) {
                        continuation.resume(
                            ConsumeResult(
                                consumeResult,
                                outToken
                            )
                        )
                    }
                }
            }
        }
    }
    /*
* 执行商品购买/支付操作
* */

    suspend fun purchase(
        activity: Activity,
        product: SkuDetails,
        accountId: String? = null,
        profileId: String? = null,
        oldSkuToken: String? = null,
        @BillingFlowParams.ProrationMode prorationMode: Int = ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY
    ): BillingResult {

        // Unlike acknowledge and consume, this method has no withContext. launchBillingFlow runs
        // in the caller's context, so callers usually call it from the main thread holding the
        // activity.
        i(
            logger, TAG,
            "purchase, 开始发起支付流程, product:$product, account:$accountId, profile:$profileId, " +
                    "oldSkuToken:$oldSkuToken, proration:$prorationMode"
        )

        val result = connect()
        if (result.responseCode != BillingResponseCode.OK) {
            e(logger, TAG, "purchase, 支付流程发起失败, cannot connect to Google Play service")
            return result
        }

        // BillingFlowParams is used to communicate information about requested purchases
        // and their related purchases.
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(product)
            .also {
                // Null or blank ids are left out instead of being sent as empty strings.
                if (!accountId.isNullOrBlank()) it.setObfuscatedAccountId(accountId)
                if (!profileId.isNullOrBlank()) it.setObfuscatedProfileId(profileId)

                // Both conditions must hold. For example, oldSkuToken "t" with the default
                // proration mode starts a plain purchase with no subscription update.
                if (oldSkuToken != null && prorationMode != ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY) {
                    i(logger, TAG, "purchase, 开始订阅升降级流程")
                    it.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(oldSkuToken)
                            .setReplaceSkusProrationMode(prorationMode).build()
                    )
                }
            }
            .build()

        // Trigger the billing flow
        // responseCode indicates return status of launchBillingFlow.
        val clientResult = billingClient?.launchBillingFlow(activity, params)

        // A null client result, meaning billingClient became null after connect(), is replaced by
        // a DEVELOPER_ERROR carrying errMsgClientNotReady. The return value is therefore never
        // null.
        val billingResult = clientResult ?: BillingResult.newBuilder()
            .setResponseCode(BillingResponseCode.DEVELOPER_ERROR)
            .setDebugMessage(errMsgClientNotReady)
            .build()

        if (clientResult != null) {
            i(logger, TAG, "purchase, 支付流程发起完毕, ${billingResult.stringify()}")
        } else {
            e(logger, TAG, "purchase, 支付流程发起失败, $errMsgNoResult")
        }

        return billingResult
    }

    private suspend fun getPurchased(skuType: String): Purchase.PurchasesResult {
        d(logger, TAG, "getPurchased, 开始")

        val result = connect()
        // 失败直接返回错误
        if (result.responseCode != BillingResponseCode.OK) {
            // A failed connection yields a PurchasesResult with a null purchase list and the
            // connect response code.
            return Purchase.PurchasesResult(result, null)
        }

        // The callback's billingResult and purchases are passed through together. A non-OK code
        // from the query itself still resumes normally.
        return suspendCancellableCoroutine<Purchase.PurchasesResult> { continuation ->
            billingClient?.queryPurchasesAsync(skuType) { billingResult, purchases ->
                i(
                    logger,
                    TAG,
                    "getPurchased, result:${billingResult.stringify()}, purchases: ${
                        purchases.stringify()
                    }"
                )
                if (continuation.isActive) {
                    continuation.resume(Purchase.PurchasesResult(billingResult, purchases))
                }
            }
        }
    }

    /**
     * Holds the withContext scope of the most recent query so close() can cancel it. A concurrent
     * query overwrites it, so only the latest one is tracked.
     */
    private var queryScope: CoroutineScope? = null

    private suspend fun query(skuType: String, skuList: List<String>): SkuDetailsResult {
        d(logger, TAG, "query, 开始, $skuList")
        // Checked before connect(), so an empty list never opens a connection and always returns
        // DEVELOPER_ERROR with a null list.
        if (skuList.isEmpty()) {
            e(logger, TAG, "query, 无效的商品列表")
            return SkuDetailsResult(
                BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.DEVELOPER_ERROR)
                    .build(), null
            )
        }
        return withContext(dispatcher) {
            // Recorded before connect() so that close() can also cancel a query that is still
            // waiting for the connection.
            queryScope = this

            val result = connect()
            if (result.responseCode != BillingResponseCode.OK) {
                e(logger, TAG, "query, cannot connect to Google Play service")
                return@withContext SkuDetailsResult(result, null)
            }

            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(skuType)
                .build()

            return@withContext suspendCancellableCoroutine<SkuDetailsResult> { continuation ->
                billingClient?.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                    i(
                        logger, TAG,
                        "query, ${billingResult.stringify()}, list:${skuDetailsList?.stringify() ?: "null"}"
                    )
                    if (continuation.isActive) {
                        continuation.resume(SkuDetailsResult(billingResult, skuDetailsList))
                    }
                }
            }
        }
    }

    private var connectScope: CoroutineScope? = null

    private suspend fun connect(): BillingResult {
        // Fast path: a ready client returns a locally built OK result without touching the
        // service.
        if (billingClient?.isReady == true) {
            return BillingResult.newBuilder()
                .setResponseCode(BillingResponseCode.OK)
                .build()
        } else {
            // Only one connect attempt is kept. Cancelling the previous scope aborts the earlier
            // caller's wait, and that caller then gets a CancellationException instead of a
            // result.
            if (connectScope?.isActive == true) {
                d(logger, TAG, "connect, 即将取消上一次未完成的连接操作")
                connectScope?.cancel()
            }
        }

        return withContext(dispatcher) {
            // Recorded so a later connect() or close() can cancel this attempt while it waits for
            // onBillingSetupFinished.
            connectScope = this
            // A new client is built on every connect that does not find a ready one. If the
            // context is gone this assigns null, and the startConnection below is skipped.
            billingClient =
                _context?.let {
                    // enablePendingPurchases is required by the library before build(). The
                    // listener forwards every purchase update into purchaseUpdatedChannel.
                    BillingClient.newBuilder(it)
                        .enablePendingPurchases()
                        .setListener { purchaseResult, purchaseList ->
                            val result = Purchase.PurchasesResult(purchaseResult, purchaseList)
                            i(
                                logger,
                                TAG,
                                "onPurchasesUpdated, ${result.stringify()}"
                            )
                            // 检查 Channel 是否已经关闭，如果关闭打印警告
                            if (!purchaseUpdatedChannel.isClosedForSend) purchaseUpdatedChannel.trySend(
                                result
                            )
                            else w(logger, TAG, "onPurchasesUpdated, purchaseUpdatedChannel is closed")
                        }
                        .build()
                }

            // Resumed only from onBillingSetupFinished, so the caller gets the setup result
            // whether it succeeded or not.
            suspendCancellableCoroutine<BillingResult> { continuation ->
                d(logger, TAG, "connect, 即将开始连接")
                billingClient?.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        // On failure the client is ended and dropped, so the next connect() starts
                        // from scratch instead of reusing a half-set-up client.
                        if (billingResult.responseCode != BillingResponseCode.OK) {
                            billingClient?.endConnection()
                            billingClient = null
                            w(
                                logger,
                                TAG,
                                "cannot connect to Google Play service, ${billingResult.stringify()}"
                            )
                        } else w(
                            logger,
                            TAG,
                            "至 Google Play 服务的连接已建立, ${billingResult.stringify()}"
                        )
                        // Guards against resuming after the scope was cancelled by a newer
                        // connect() or by close().
                        if (continuation.isActive) continuation.resume(billingResult)
                    }

                    // Never resumes the continuation. It only nulls billingClient so the next
                    // operation reconnects.
                    override fun onBillingServiceDisconnected() {
                        w(logger, TAG, "至 Google Play 服务的连接已断开")
                        billingClient = null
                    }
                })
            }
        }
    }

    /**
     * Order matters here. Clearing the context first stops any connect() from building a new
     * client, and closing the channel makes later sends log a warning. The pending connect and
     * query are cancelled before the connection is ended.
     */
    fun close() {
        i(logger, TAG, "close")

        contextRef.clear()

        purchaseUpdatedChannel.close()

        if (connectScope?.isActive == true) {
            i(logger, TAG, "cancel last connect operation")
            connectScope?.cancel()
            connectScope = null
        }

        if (queryScope?.isActive == true) {
            i(logger, TAG, "cancel last query operation")
            queryScope?.cancel()
            queryScope = null
        }

        billingClient?.endConnection()
        billingClient = null

        i(logger, TAG, "closed")
    }

    companion object {
        /**
         * Buffer size of purchaseUpdatedChannel, shared by all of its subscribers.
         */
        const val kChannelCapacity: Int = 128

        private const val errMsgNoResult = "no result from billing client"
        private const val errMsgClientNotReady = "billing client not ready"
        private const val errMsgCannotConnect = "cannot connect to Google Play service"

        private const val TAG = "GPBilling"
    }
}
