/*
 * Adapts a Google Play billing client (GPBilling) to the library's third-party billing interface.
 * It looks up product details, starts purchases, reports queried purchases, and turns purchase
 * updates into delivery requests for a delegate. Builder.build creates the client and launches a
 * coroutine that passes each update from the client's purchase channel to onPurchasesUpdated.
 * startPurchaseFlow records each started order in pendingOrders without a purchase token. Later
 * updates attach a token to that order, requestDelivery reads its order id, and a successful
 * consume or acknowledge removes it. skuDetailsMap caches the product details from every
 * successful query; purchases, update handling and the currency code all read it.
 */
package libx.android.billing.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchasesResult
import com.android.billingclient.api.SkuDetails
import java.util.Collections
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libx.android.billing.base.abstraction.IAbstractThirdPartyBillingSdk
import libx.android.billing.base.abstraction.ICurrencyCodeProvider
import libx.android.billing.base.abstraction.IQueryPurchaseWrapper
import libx.android.billing.base.abstraction.ThirdPartyBillingSdkDelegate
import libx.android.billing.base.log.ConsoleLogger
import libx.android.billing.base.log.Logger
import libx.android.billing.base.log.e
import libx.android.billing.base.log.i
import libx.android.billing.base.log.logger
import libx.android.billing.base.log.w
import libx.android.billing.base.model.api.DeliverRequest
import libx.android.billing.base.model.api.ExtraData
import libx.android.billing.base.model.api.Goods
import libx.android.billing.base.model.api.GoodsKind
import libx.android.billing.base.model.api.QueryPurchasesMode
import libx.android.billing.base.model.sdk.JustSDKError
import libx.android.billing.base.model.thirdparty.ThirdPartyResult
import libx.android.billing.base.utils.JustResult

class GPBillingWrapper : ICurrencyCodeProvider, IAbstractThirdPartyBillingSdk {

    companion object {
        private const val TAG = "GPBWrapper"
        /**
         * This is 65535 entries. Once the pending list holds that many, startPurchaseFlow only
         * logs an error for new orders and does not track them. Later updates then cannot map
         * those purchases back to their order ids.
         */
        private const val PENDING_ORDER_LIST_SIZE = 64 * 1024 - 1
        const val defaultCurrencyCode = "USD"
    }

    override val channelId: Long
        get() = 2L
    private lateinit var billing: GPBilling
    private var delegate: ThirdPartyBillingSdkDelegate? = null
    /**
     * Only queryInAppProducts and querySubscriptionProducts write here, and only on an OK
     * response, keyed by sku. A later query for the same sku replaces the entry. Nothing in this
     * class clears it.
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()
    private var l: Logger = ConsoleLogger()
    /**
     * Every suspend billing call here switches to this dispatcher, and so does the
     * update-listening coroutine. build replaces the default with the Builder's value.
     */
    private var dispatcher: CoroutineDispatcher = Dispatchers.Main

    /**
     * Holds orders started by this wrapper that have not yet been consumed, acknowledged or
     * reported as failed. The purchase flow, the update listener and consume/acknowledge all read
     * and change it.
     */
    private val pendingOrders = Collections.synchronizedList(mutableListOf<OrderContext>())

    /**
     * purchaseToken stays blank from startPurchaseFlow until a pending-state update or
     * requestDelivery binds a store token to it. The fields are var so that the binding happens in
     * place in the list.
     */
    private data class OrderContext(var sku: String, var orderId: String, var purchaseToken: String)

    override fun getCurrencyCode(): String = _currencyCode

    // 取任一已缓存商品的货币代码, 没有则使用默认货币
    private val _currencyCode: String
        get() {
            // HashMap order is unspecified, so with products in several currencies the chosen code
            // can differ. A null or blank code on that one entry falls back to USD without trying
            // other entries, as does an empty map.
            if (skuDetailsMap.isNotEmpty()) {
                val anyKey = skuDetailsMap.keys.first()
                skuDetailsMap[anyKey]?.let { sku ->
                    sku.priceCurrencyCode?.let { currency ->
                        if (currency.isNotBlank()) {
                            return currency
                        }
                    }
                }
            }

            return defaultCurrencyCode
        }

    /**
     * The result depends only on GPBilling.getReady(), and the activity is not used. It throws on
     * an instance not made by Builder.build, because billing is lateinit.
     */
    override suspend fun isReady(activity: Activity): JustResult<Any> {
        val ret = JustResult<Any>()
        ret.sdkError = if (billing.getReady()) JustSDKError.ok else JustSDKError.vendorSDKNotReady
        return ret
    }

    override suspend fun queryPurchases(mode: QueryPurchasesMode): JustResult<List<IQueryPurchaseWrapper>> =
        withContext(dispatcher) {
            val purchases = ArrayList<GoogleQueryPurchaseWrapper>()
            var error: ThirdPartyResult = ThirdPartyResult.ok

            fun handleResult(it: JustResult<PurchasesResult>) {
                if (it.success) {
                    // A successful result whose data or purchase list is null adds nothing.
                    it.data?.purchasesList?.forEach { purchase ->
                        purchases.add(GoogleQueryPurchaseWrapper(purchase))
                    }
                } else if (error.success) {
                    error = it.thirdPartyResult
                }
            }

            when (mode) {
                QueryPurchasesMode.IAP -> {
                    handleResult(billing.processPurchases(BillingClient.SkuType.INAPP))
                }
                QueryPurchasesMode.SUBS -> {
                    handleResult(billing.processPurchases(BillingClient.SkuType.SUBS))
                }
                else -> {
                    // Any other mode merges INAPP then SUBS results. A failed query adds nothing,
                    // and the first failure is the result's error.
                    handleResult(billing.processPurchases(BillingClient.SkuType.INAPP))
                    handleResult(billing.processPurchases(BillingClient.SkuType.SUBS))
                }
            }

            // data is set even when a query failed, so callers must check thirdPartyResult rather
            // than data being present.
            JustResult<List<IQueryPurchaseWrapper>>().apply {
                data = purchases
                thirdPartyResult = error
            }
        }

    /**
     * Clearing the list forgets every started order, so updates handled after this cannot be
     * matched to an order id by token or sku.
     */
    override fun release() {
        billing.close()
        pendingOrders.clear()
    }

    /**
     * Purchase results arrive through the billing client's update channel, not here, so this
     * always returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    override suspend fun updateGoodsDetails(kind: GoodsKind, goods: List<Goods>): JustResult<Any> {
        val ret = JustResult<Any>()

        // Every kind other than CONSUMABLE is queried as a subscription, and all goods go into one
        // query.
        val sku = goods.map { it.channelProductId }
        var iterateResult: JustResult<List<SkuDetails>> = if (kind != GoodsKind.CONSUMABLE) {
            querySubscriptionProducts(sku)
        } else {
            queryInAppProducts(sku)
        }

        // Only the first Goods with a matching channelProductId gets the price. For example, with
        // two Goods sharing id a, the second keeps its old channelPrice. Goods with no returned
        // details are left unchanged.
        if (iterateResult.success) {
            iterateResult.data?.forEach { skuDetails ->
                val found = goods.firstOrNull { it.channelProductId == skuDetails.sku }
                if (found != null) {
                    found.channelPrice = skuDetails.price
                }
            }
        }

        // The error fields are copied so the caller sees the store's response for a failed query,
        // along with whatever data the query set.
        ret.data = iterateResult.data
        // 继承错误
        ret.apiError = iterateResult.apiError
        ret.sdkError = iterateResult.sdkError
        ret.thirdPartyResult = iterateResult.thirdPartyResult

        return ret
    }

    override suspend fun startPurchaseFlow(
        activity: Activity,
        orderId: String,
        channelGoodsId: String,
        uid: String,
        oldSkuToken: String?,
        prorationMode: Int
    ): JustResult<Any> =
        withContext(dispatcher) {
            // Product details come from the cache. On a miss, INAPP is tried first, and SUBS only
            // when INAPP succeeded but returned nothing. An INAPP failure returns at once with
            // just that result and no order context.
            if (skuDetailsMap.containsKey(channelGoodsId).not()) {
                w(l, TAG, "purchase, 未能找到 $channelGoodsId 对应的商品信息, 开始拉取")

                val iap = queryInAppProduct(channelGoodsId)
                if (!iap.thirdPartyResult.success) {
                    return@withContext JustResult<Any>().apply {
                        thirdPartyResult = iap.thirdPartyResult
                    }
                } else {
                    if (iap.data?.isEmpty() == true) {
                        // Its result is not checked here. A success shows up only as a new
                        // skuDetailsMap entry, which is read below.
                        querySubscriptionProduct(channelGoodsId)
                    }
                }
            }

            val ret = JustResult<Any>()
            // The context is filled before the early return below, so a goodsDetailUnavailable
            // result still names the order and sku.
            ret.context.orderId = orderId
            ret.context.sku = channelGoodsId

            val details = skuDetailsMap[channelGoodsId]
            if (details == null) {
                w(l, TAG, "purchase, 未能拉取到 $channelGoodsId 对应的商品信息, 无法开始支付流程")

                ret.sdkError = JustSDKError.goodsDetailUnavailable
                return@withContext ret
            }

            val actual = billing.purchase(
                activity,
                details,
                uid,
                "",
                oldSkuToken,
                prorationMode
            )
            ret.data = actual
            ret.thirdPartyResult = GoogleBillingResult.from(actual)

            // An order is tracked only when ret reports success after the launch result is set. A
            // launch the store rejects leaves pendingOrders unchanged.
            if (ret.success) {
                // The tracked sku is taken from the details, not from channelGoodsId. The token
                // starts blank.
                val context = OrderContext(details.sku, orderId, "")
                if (pendingOrders.size < PENDING_ORDER_LIST_SIZE) {
                    pendingOrders.add(context)
                } else {
                    e(l, TAG, "pendingOrders size exceed limit")
                }
            }

            return@withContext ret
        }

    // ============================= 查询商品 ===================================== //
    suspend fun queryInAppProducts(skuList: List<String>): JustResult<List<SkuDetails>> =
        withContext(dispatcher) {
            val ret = JustResult<List<SkuDetails>>()

            // A non-OK response leaves skuDetailsMap untouched and does not set data. On OK a null
            // list becomes empty, so data is non-null after any OK.
            val actual = billing.queryInAppPurchases(skuList.toTypedArray())
            if (actual.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                ret.data = actual.skuDetailsList.orEmpty()
                ret.data?.forEach { skuDetailsMap[it.sku] = it }
            } else {
                ret.thirdPartyResult = GoogleBillingResult.from(actual.billingResult)
            }

            ret
        }

    suspend fun querySubscriptionProducts(skuList: List<String>): JustResult<List<SkuDetails>> =
        withContext(dispatcher) {
            val ret = JustResult<List<SkuDetails>>()

            // This runs the same flow as queryInAppProducts, but for subscriptions. Both write
            // into the one shared cache, so an sku found by either is visible to every later
            // lookup.
            val actual = billing.querySubscriptions(skuList.toTypedArray())
            if (actual.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                ret.data = actual.skuDetailsList.orEmpty()
                ret.data?.forEach { skuDetailsMap[it.sku] = it }
            } else {
                ret.thirdPartyResult = GoogleBillingResult.from(actual.billingResult)
            }

            ret
        }

    /**
     * onPurchasesUpdated reads skuDetailsMap after these calls instead of the returned list.
     * startPurchaseFlow checks the returned result and list size.
     */
    suspend fun queryInAppProduct(sku: String): JustResult<List<SkuDetails>> = queryInAppProducts(listOf(sku))
    suspend fun querySubscriptionProduct(sku: String): JustResult<List<SkuDetails>> =
        querySubscriptionProducts(listOf(sku))

    // ============================= 商品消耗和订阅确认 ============================== //
    suspend fun consume(purchase: Purchase): JustResult<ConsumeResult> =
        withContext(dispatcher) {
            val ret = JustResult<ConsumeResult>()

            // The result is returned whether or not a pending order matches. A purchase with no
            // tracked order leaves ret.context unset.
            val actual = billing.consumePurchase(purchase)
            ret.data = actual

            ret.thirdPartyResult = GoogleBillingResult.from(actual.billingResult)

            // The loop does not stop at the first match. Every pending order with this token is
            // visited, and the last one supplies the context. On success all of them are removed;
            // on failure they stay in the list.
            val iterator = pendingOrders.iterator()
            while (iterator.hasNext()) {
                val context = iterator.next()
                if (context.purchaseToken == purchase.purchaseToken) {
                    ret.context.orderId = context.orderId
                    ret.context.sku = context.sku

                    if (ret.success) {
                        i(logger, TAG, "consume, 票据消费成功, 从 pending 队列中移除: $context")
                        iterator.remove()
                    } else {
                        e(logger, TAG, "consume, 票据消费失败, $ret")
                    }
                }
            }

            ret
        }

    suspend fun acknowledge(purchase: Purchase): JustResult<BillingResult> = withContext(dispatcher) {
        val ret = JustResult<BillingResult>()

        val actual = billing.acknowledgePurchase(purchase)
        ret.data = actual
        ret.thirdPartyResult = GoogleBillingResult.from(actual)

        // Matching works as in consume, but for subscriptions: a successful acknowledge removes
        // every pending order carrying this purchase token.
        val iterator = pendingOrders.iterator()
        while (iterator.hasNext()) {
            val context = iterator.next()
            if (context.purchaseToken == purchase.purchaseToken) {
                ret.context.orderId = context.orderId
                ret.context.sku = context.sku

                if (ret.success) {
                    i(logger, TAG, "acknowledge, 订阅确认成功, 从 pending 队列中移除: $context")
                    iterator.remove()
                } else {
                    e(logger, TAG, "acknowledge, 订阅确认失败, $ret")
                }
            }
        }

        ret
    }

    /**
     * Called from the Builder's listening coroutine for each update, one at a time.
     */
    private suspend fun onPurchasesUpdated(updatedPurchases: PurchasesResult) {
        // A non-OK response, such as a cancelled or failed launch, ends the matching pending
        // order. The delegate gets onPurchasesError instead of a delivery request.
        if (updatedPurchases.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            w(l, TAG, "onPurchasesUpdated, ${updatedPurchases.stringify()}")

            val ret = JustResult<Any>()

            val purchases = updatedPurchases.purchasesList
            if (purchases.isNullOrEmpty()) {
                // With no purchases to match by token, the newest order still lacking a token is
                // dropped, treating it as the flow that just failed. Example: [A blank, B token t,
                // C blank] removes C. Removing through asReversed changes pendingOrders itself.
                val iterator = pendingOrders.asReversed().iterator()
                while (iterator.hasNext()) {
                    val context = iterator.next()
                    if (context.purchaseToken.isBlank()) {
                        ret.context.orderId = context.orderId
                        ret.context.sku = context.sku
                        iterator.remove()
                        break
                    }
                }
            } else {
                // Each purchase removes at most one order, the oldest with the same token.
                // ret.context ends up naming the last order removed.
                for (purchase in purchases) {
                    val iterator = pendingOrders.iterator()
                    while (iterator.hasNext()) {
                        val context = iterator.next()
                        if (context.purchaseToken == purchase.purchaseToken) {
                            ret.context.orderId = context.orderId
                            ret.context.sku = context.sku
                            iterator.remove()
                            break
                        }
                    }
                }
            }

            ret.thirdPartyResult = GoogleBillingResult.from(updatedPurchases.billingResult)
            ret.data = updatedPurchases

            delegate?.onPurchasesError(ret)
            return
        }

        // Each purchase is handled by its state. Acknowledged and unspecified ones are skipped,
        // pending ones only bind their token, and purchased ones go to delivery.
        val purchases = updatedPurchases.purchasesList.orEmpty()

        for (purchase in purchases) {
            if (purchase.isAcknowledged) {
                i(l, TAG, "onPurchasesUpdated, ignore acknowledged purchase, $purchase")
                continue
            }

            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                i(l, TAG, "onPurchasesUpdated, ignore pending purchase, $purchase")
                // For each sku, the newest order for that sku still without a token takes this
                // token. break leaves only the inner loop, so a purchase with two skus can bind
                // two orders. Example: orders [X sku a, Y sku a], both blank, and a pending
                // purchase of a with token t, so Y gets t.
                for (sku in purchase.skus)
                    for (context in pendingOrders.asReversed())
                        if (context.sku == sku)
                            if (context.purchaseToken.isBlank()) {
                                context.purchaseToken = purchase.purchaseToken
                                break
                            }
                continue
            }

            if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                w(l, TAG, "onPurchasesUpdated, ignore purchase in unspecified state, $purchase")
                continue
            }

            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                i(l, TAG, "onPurchasesUpdated, 处理已成功的购买, $purchase")

                for (sku in purchase.skus) {
                    // Details missing from the cache, such as after a restart, are fetched: INAPP
                    // first, then SUBS. A failed query just leaves the cache without the sku.
                    if (skuDetailsMap.containsKey(sku).not()) {
                        w(l, TAG, "onPurchasesUpdated, 未能找到对应商品信息, $sku")

                        queryInAppProduct(sku)
                        if (skuDetailsMap.containsKey(sku).not()) {
                            w(l, TAG, "onPurchasesUpdated, 未能在 INAPP 商品类型中找到对应信息")

                            querySubscriptionProduct(sku)
                            if (skuDetailsMap.containsKey(sku).not()) {
                                w(l, TAG, "onPurchasesUpdated, 未能在 SUBS 商品类型中找到对应信息")
                            }
                        }
                    }
                    val details = skuDetailsMap[sku]

                    if (details == null) {
                        e(l, TAG, "onPurchasesUpdated, 未能找到对应商品信息, $sku, abort")
                    } else {
                        // details.type decides the flow. INAPP items are consumed after delivery,
                        // SUBS items are acknowledged, and any other type is only logged.
                        when (details.type) {
                            BillingClient.SkuType.INAPP -> {
                                // 消耗品处理流程
                                requestDelivery(purchase, details, BillingClient.SkuType.INAPP)
                            }

                            BillingClient.SkuType.SUBS -> {
                                // 订阅商品处理流程

                                if (purchase.isAcknowledged) {
                                    i(
                                        l,
                                        TAG,
                                        "onPurchasesUpdated, 订阅支付已被 acknowledged, $details, abort"
                                    )
                                } else {
                                    requestDelivery(purchase, details, BillingClient.SkuType.SUBS)
                                }
                            }

                            else -> {
                                e(l, TAG, "onPurchasesUpdated, 未知的商品类型, $details, abort")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the order id for a purchased item and asks the delegate to deliver it. The trailing
     * lambda consumes or acknowledges the purchase, and this method never runs it itself.
     */
    private fun requestDelivery(purchase: Purchase, details: SkuDetails, skuType: String) {
        w(l, TAG, "requestDelivery, 请求发货: type:$skuType, purchase:$purchase, details:$details")

        var orderId: String? = null
        // 查找 pending 列表中对应的订单号
        for (context in pendingOrders) {
            // The first choice is an order already bound to this token, either by a pending-state
            // update or by an earlier requestDelivery for the same purchase.
            if (context.purchaseToken.isNotBlank() && context.purchaseToken == purchase.purchaseToken) {
                orderId = context.orderId
                w(l, TAG, "requestDelivery, 找到可用的 pending 订单号, context:$context")
                break
            }
        }

        // 如果没有, 则先用产品 id 做一次兜底筛选, 找到第一个对应的待处理订单号
        if (orderId.isNullOrBlank()) {
            w(l, TAG, "requestDelivery, 未找到可用的 pending 订单号, 开始查找同类 sku 订单号")

            // The fallback takes the oldest unbound order for the sku, while pending-state updates
            // bind the newest. Example: [X sku a blank, Y sku a blank] with token t binds X.
            // Binding the token here lets a later consume or acknowledge remove this order.
            pendingOrders.firstOrNull { context ->
                context.purchaseToken.isBlank() && context.sku == details.sku
            }?.let { context ->
                orderId = context.orderId
                context.purchaseToken = purchase.purchaseToken
                w(l, TAG, "requestDelivery, 找到可用的普通订单号, context:$context")
            }
        }

        if (orderId.isNullOrBlank()) {
            // 走到这里的分支说明应用可能经过了重启操作, 或是设备变更
            w(l, TAG, "requestDelivery, 无法找到可用订单号, 应用可能经过了重启操作, 或是设备变更")
        }

        // If no order is found, orderId stays null: the context carries null and the
        // DeliverRequest gets orderId.orEmpty(). The store's purchase JSON, signature and order id
        // are still sent. The price comes from this product's details.
        delegate?.onRequestDelivery(
            JustResult<DeliverRequest>().apply {
                context.sku = details.sku
                context.orderId = orderId
            }.apply {
                data = DeliverRequest(
                    orderId.orEmpty(),
                    purchase.originalJson,
                    purchase.signature,
                    purchase.orderId,
                    channelId,
                    ExtraData(_currencyCode, details.price)
                )
            }
        ) {
            // skuType comes from details.type in onPurchasesUpdated, so only INAPP or SUBS reach
            // here and exactly one branch runs.
            if (skuType == BillingClient.SkuType.INAPP) {
                // 消耗品异步消耗
                consume(purchase)
            } else if (skuType == BillingClient.SkuType.SUBS) {
                acknowledge(purchase)
            }
        }
    }

    /**
     * Collects the wrapper's dependencies. Each chained setter returns the Builder itself, and
     * build wires the values into a new wrapper.
     */
    data class Builder(
        var context: Context,
        var scope: CoroutineScope = GlobalScope,
        var delegate: ThirdPartyBillingSdkDelegate? = null,
        var logger: Logger = ConsoleLogger(),
        var dispatcher: CoroutineDispatcher = Dispatchers.Main
    ) {
        fun context(context: Context) = apply { this.context = context }
        fun scope(scope: CoroutineScope) = apply { this.scope = scope }
        fun delegate(delegate: ThirdPartyBillingSdkDelegate?) = apply { this.delegate = delegate }
        fun logger(logger: Logger) = apply { this.logger = logger }
        fun dispatcher(dispatcher: CoroutineDispatcher) = apply { this.dispatcher = dispatcher }

        fun build(): GPBillingWrapper {
            // All fields are set before the listener is launched, so the first update handled
            // already sees the logger, delegate and dispatcher.
            val gp = GPBillingWrapper()
            gp.l = logger
            gp.billing = GPBilling(context)
            gp.delegate = delegate
            gp.dispatcher = dispatcher

            // 监听 purchaseUpdated 事件
            val channel = gp.billing.purchaseUpdatedChannel.openSubscription()
            // The subscription is opened in build itself, before the coroutine starts. The
            // coroutine runs in the given scope on the wrapper's dispatcher, so cancelling that
            // scope stops update handling.
            scope.launch(gp.dispatcher) {
                i(logger, TAG, "开始监听 purchasesUpdated 事件")
                // Updates are received and handled one at a time, and each onPurchasesUpdated call
                // finishes before the next receive. The loop ends once the subscription is closed
                // for receive.
                while (!channel.isClosedForReceive) {
                    channel.receiveCatching().let { r ->
                        when {
                            r.isSuccess -> {
                                r.getOrNull()?.let {
                                    i(logger, TAG, "channel, receive purchasesUpdated, ${it.stringify()}")
                                    gp.onPurchasesUpdated(it)
                                }
                            }
                            // A failed receive is only logged. The loop then checks again whether
                            // the channel is closed for receive.
                            r.isFailure -> {
                                r.exceptionOrNull()?.let { error ->
                                    e(logger, TAG, "channel recv failure: ${error.localizedMessage}")
                                } ?: e(logger, TAG, "channel failure without exception")
                            }
                            r.isClosed -> {
                                w(logger, TAG, "channel closed")
                                cancel()
                            }
                            else -> {
                                w(logger, TAG, "recv unknown channel state")
                            }
                        }
                    }
                }
            }

            return gp
        }
    }
}
