/*
 * Wraps a JSON-over-HTTP billing service whose five calls list channels, list goods, create an
 * order, deliver a purchase and update an order state. A Builder fixes the base URL, dispatcher,
 * logger and header values, and each call POSTs a JSON body to that URL plus a method suffix. A
 * single lazily built OkHttpClient adds six metadata headers to every request, read from a shared
 * Parameters object at send time. Each call runs on the configured dispatcher and suspends until
 * its callback object resumes the continuation. Four of the calls remember their running scope so
 * that a newer call of the same kind, or clear(), cancels the older one.
 */
package libx.android.billing.api

import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import libx.android.billing.base.log.ConsoleLogger
import libx.android.billing.base.log.Logger
import libx.android.billing.base.log.e
import libx.android.billing.base.log.i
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
import libx.android.billing.base.model.api.UpdateOrderStateResponse
import libx.android.billing.base.model.sdk.JustSDKError
import libx.android.billing.base.utils.BillingUtils
import libx.android.billing.base.utils.JustResult
import libx.android.billing.base.utils.convertExtraDataToJSONObject

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The constructor is private, so instances come only from Builder.build(), which sets every
 * lateinit field before the instance is returned.
 */
class PayPlatformAPI private constructor() {

    companion object {

        private const val TAG = "API"

        /**
         * Each key is sent with hkeyPrefix in front, so "uid" goes out as the header
         * "Grpc-Metadata-uid".
         */
        private const val hkeyUID = "uid"
        private const val hkeyDeviceID = "did"
        private const val hkeyPDID = "pdid"
        private const val hkeyLang = "lang"
        private const val hkeyAppID = "appid"
        private const val hkeyPCred = "pcred"
        private const val hkeyPrefix = "Grpc-Metadata-"

        /**
         * Builder.build() falls back to this path when the configured service path is blank.
         */
        private const val defaultServicePath = "/pplat.PPlatService"

        /**
         * Method suffixes are appended directly to url, e.g. url + "/ListChannels".
         */
        private const val apiMethodListChannels = "/ListChannels"

        private const val apiMethodListGoods = "/ListGoods"

        private const val apiMethodOrder = "/Order"

        private const val apiMethodDeliver = "/Deliver"

        private const val apiMethodUpdateOrderState = "/UpdateOrderState"

        fun newBuilder(): Builder {
            return Builder()
        }

    }

    /**
     * Receives a fresh mutable copy of the six metadata headers for each outgoing request, so
     * entries it adds, changes or removes affect only that one request.
     */
    interface HeaderInterceptor {

        fun onRequestHeaderBuilt(headers: MutableMap<String, String>)

    }

    /**
     * Set from the builder (Dispatchers.IO unless overridden); request building and the suspension
     * of every call run on it.
     */
    private lateinit var dispatcher: CoroutineDispatcher

    internal lateinit var logger: Logger

    /**
     * Created on first use by ensureClient() and reused by all later calls.
     */
    private var client: OkHttpClient?= null

    private lateinit var url: String

    private lateinit var parameters: Parameters

    private var headerInterceptor: HeaderInterceptor?= null

    /**
     * Each holds the withContext scope of the latest call of its kind; it is read to cancel an
     * unfinished predecessor and by clear().
     */
    private var channelScope: CoroutineScope?= null
    private var goodsScope: CoroutineScope?= null
    private var orderScope: CoroutineScope?= null
    private var deliverScope: CoroutineScope?= null

    /**
     * This property and the five after it read and write the shared Parameters, and the
     * interceptor reads them per request, so a change applies to the next request sent, including
     * retries by the client.
     */
    var uid: String
        get() = parameters.headerUid
        set(value) {parameters.headerUid = value}

    var did: String
        get() = parameters.headerDid
        set(value) {parameters.headerDid = value}

    var pdid: String
        get() = parameters.headerPDid
        set(value) {parameters.headerPDid = value}

    var appId: String
        get() = parameters.headerAppID
        set(value) {parameters.headerAppID = value}

    var pcred: String
        get() = parameters.headerPCred
        set(value) {parameters.headerPCred = value}

    var lang: String
        get() = parameters.headerLang
        set(value) {parameters.headerLang = value}

    /**
     * Cancelling a stored scope makes the suspended caller of that call end with a
     * CancellationException instead of a result; updateOrderState keeps no scope and is not
     * affected.
     */
    fun clear() {
        channelScope?.cancel()
        goodsScope?.cancel()
        orderScope?.cancel()
        deliverScope?.cancel()
        channelScope = null
        goodsScope = null
        orderScope = null
        deliverScope = null
    }

    /**
     * Returns ret with sdkError set when the client or the request cannot be built, otherwise
     * whatever GoodsCallback puts into ret before resuming.
     */
    suspend fun goods(
        channelId: String,
        methodId: String,
        goodsKind: GoodsKind = GoodsKind.CONSUMABLE,
        filter: GoodsFilter? = null
    ): JustResult<ListGoodsResponse> {
        // The same holder is returned on early failure and handed to the callback to fill.
        val ret = JustResult<ListGoodsResponse>()
        val c = ensureClient()
        if (c == null) {
            ret.sdkError = JustSDKError.httpClientCreation
            return ret
        }
        // Only one goods request runs at a time; the previous one is cancelled
        val currentScope = goodsScope
        // A scope whose withContext block has already finished is no longer active, so only a call
        // still in flight gets cancelled.
        if (currentScope != null && currentScope.isActive) {
            w(logger, TAG, "listGoods, 即将取消上一次未完成的请求")
            currentScope.cancel()
        }
        // The scope is recorded inside withContext, after the old one was cancelled, so the stored
        // scope is always that of the newest call.
        return withContext(dispatcher) {
            goodsScope = this
            val jsonReq = GoodsListReq(
                channelId,
                methodId,
                goodsKind.code,
                filter
            ).toString()
            i(logger, TAG, "listGoods, request body: $jsonReq")
            // requestBuilder returns null when url plus method is not a valid URL, which is
            // reported as JustSDKError.internal.
            val request = requestBuilder(url, apiMethodListGoods)?.apply {
                post(jsonReq.toRequestBody())
            }?.build()
            if (request == null) {
                ret.sdkError = JustSDKError.internal
                return@withContext ret
            }
            // The coroutine stays suspended until the continuation s, passed to GoodsCallback
            // together with ret, is resumed.
            return@withContext suspendCancellableCoroutine { s ->
                c.newCall(request).enqueue(GoodsCallback(this@PayPlatformAPI, s, ret))
            }
        }
    }

    /**
     * Follows the same steps as goods(), but the body comes from OrderReq and the result is filled
     * by OrderCallback.
     */
    suspend fun order(
        requestId: String = "",
        channelId: Long = 0L,
        methodId: String = "",
        goods: Goods,
        kind: GoodsKind = GoodsKind.CONSUMABLE,
        extraData: ExtraData? = null
    ): JustResult<OrderResponse> {
        val ret = JustResult<OrderResponse>()
        val c = ensureClient()
        if (c == null) {
            ret.sdkError = JustSDKError.httpClientCreation
            return ret
        }
        val currentScope = orderScope
        if (currentScope != null && currentScope.isActive) {
            w(logger, TAG, "order, 即将取消上一次未完成的请求")
            currentScope.cancel()
        }
        return withContext(dispatcher) {
            orderScope = this
            val orderReq = OrderReq(
                channelId,
                methodId,
                goods.goodsId,
                kind.code,
                goods.ticket,
                extraData,
                requestId
            )
            // A blank request id is replaced by a generated one
            if (requestId.isBlank()) {
                // For example, an omitted or "  " requestId becomes the hash of a random UUID
                // string, so two such orders never send the same id.
                orderReq.requestId = generateRequestId()
            }
            val jsonReq = orderReq.toString()
            i(logger, TAG, "order, request body: $jsonReq")
            val request = requestBuilder(url, apiMethodOrder)?.apply {
                post(jsonReq.toRequestBody())
            }?.build()
            if (request == null) {
                ret.sdkError = JustSDKError.internal
                return@withContext ret
            }
            return@withContext suspendCancellableCoroutine { s ->
                c.newCall(request).enqueue(OrderCallback(this@PayPlatformAPI, s, ret))
            }
        }
    }

    /**
     * Posts req.toString() as the body; both deliver overloads share deliverScope, so a call to
     * either cancels an unfinished call of the other.
     */
    suspend fun deliver(
        req: DeliverRequest
    ) : JustResult<DeliverResponse> {
        val ret = JustResult<DeliverResponse>()
        val c = ensureClient()
        if (c == null) {
            ret.sdkError = JustSDKError.httpClientCreation
            return ret
        }
        val currentScope = deliverScope
        if (currentScope != null && currentScope.isActive) {
            w(logger, TAG, "deliver, 即将取消上一次未完成的请求")
            currentScope.cancel()
        }
        return withContext(dispatcher) {
            deliverScope = this
            val jsonReq = req.toString()
            i(logger, TAG, "deliver, request body: $jsonReq")
            val request = requestBuilder(url, apiMethodDeliver)?.apply {
                post(jsonReq.toRequestBody())
            }?.build()
            if (request == null) {
                ret.sdkError = JustSDKError.internal
                return@withContext ret
            }
            return@withContext suspendCancellableCoroutine { s ->
                c.newCall(request).enqueue(DeliverCallback(this@PayPlatformAPI, s, ret))
            }
        }
    }

    /**
     * Packs the arguments into a DeliverRequest in constructor order and delegates to the overload
     * above.
     */
    suspend fun deliver(
        orderId: String = "",
        receipt: String,
        sign: String,
        txId: String,
        channelId: Long,
        extraData: ExtraData?
    ): JustResult<DeliverResponse> = deliver(
        DeliverRequest(
            orderId,
            receipt,
            sign,
            txId,
            channelId,
            extraData
        )
    )

    /**
     * Unlike the other calls, the callback here takes the result holder before the continuation.
     */
    suspend fun channels(): JustResult<ListChannelsResponse> {
        val ret = JustResult<ListChannelsResponse>()
        val c = ensureClient()
        if (c == null) {
            ret.sdkError = JustSDKError.httpClientCreation
            return ret
        }
        val currentScope = channelScope
        if (currentScope != null && currentScope.isActive) {
            w(logger, TAG, "channels, 即将取消上一次未完成的请求")
            currentScope.cancel()
        }
        return withContext(dispatcher) {
            channelScope = this
            val request = requestBuilder(url, apiMethodListChannels)?.apply {
                // ListChannels takes no parameters, so an empty body is posted.
                post("".toRequestBody())
            }?.build()
            if (request == null) {
                ret.sdkError = JustSDKError.internal
                return@withContext ret
            }
            return@withContext suspendCancellableCoroutine { s ->
                c.newCall(request).enqueue(ChannelsCallback(this@PayPlatformAPI, ret, s))
            }
        }
    }

    /**
     * No scope is stored, so concurrent calls run side by side and neither a later call nor
     * clear() cancels them.
     */
    suspend fun updateOrderState(
        orderId: String,
        code: String,
        msg: String,
    ): JustResult<UpdateOrderStateResponse> {
        val ret = JustResult<UpdateOrderStateResponse>()
        val c = ensureClient()
        if (c == null) {
            ret.sdkError = JustSDKError.httpClientCreation
            return ret
        }
        return withContext(dispatcher) {
            val jsonReq = UpdateOrderStateReq(orderId, code, msg).toString()
            val request = requestBuilder(url, apiMethodUpdateOrderState)?.apply {
                post(jsonReq.toRequestBody())
            }?.build()
            if (request == null) {
                ret.sdkError = JustSDKError.internal
                return@withContext ret
            }
            return@withContext suspendCancellableCoroutine { s ->
                c.newCall(request).enqueue(UpdateOrderStateCallback(this@PayPlatformAPI, s, ret))
            }
        }
    }

    /**
     * Pairs keys and values by position, so the two arrays must keep the same order; e.g. the
     * fourth key "appid" gets headerAppID and becomes "Grpc-Metadata-appid".
     */
    private fun getHttpHeaders(): Map<String, String> {
        return arrayOf(
            hkeyUID,
            hkeyDeviceID,
            hkeyPDID,
            hkeyAppID,
            hkeyPCred,
            hkeyLang
        ).zip(
            arrayOf(
                parameters.headerUid,
                parameters.headerDid,
                parameters.headerPDid,
                parameters.headerAppID,
                parameters.headerPCred,
                parameters.headerLang
            )
        ).associate { (k, v) ->
            "$hkeyPrefix${k}" to v
        }
    }

    /**
     * Builds the client only once; later calls return the same instance.
     */
    private fun ensureClient(): OkHttpClient? {
        if (client == null) {
            client = OkHttpClient.Builder().apply {
                // Adds the metadata headers to every request
                addInterceptor { chain ->
                    val req = chain.request()
                    val reqBuilder = req.newBuilder()
                    // The map is copied into a new HashMap on every request, so the interceptor
                    // cannot change the stored Parameters through it.
                    val headers = HashMap(getHttpHeaders())
                    headerInterceptor?.onRequestHeaderBuilt(headers)
                    for ((k, v) in headers) {
                        // addHeader appends, so a header of the same name already on the request
                        // is kept next to the new one rather than replaced.
                        reqBuilder.addHeader(k, v)
                    }
                    // The method and body are copied unchanged; only the headers differ from the
                    // incoming request.
                    val newReq = reqBuilder.method(req.method, req.body).build()
                    return@addInterceptor chain.proceed(newReq)
                }
            }.build()
        }
        return client
    }

    /**
     * The result depends only on a random UUID, so it carries no information about the order
     * itself.
     */
    private fun generateRequestId(): String {
        val uuid = UUID.randomUUID()
        return BillingUtils.toMD5String(uuid.toString())
    }

    /**
     * Request.Builder.url throws on a malformed URL; the Throwable is logged and turned into null
     * so callers can report an internal error instead of crashing.
     */
    internal fun requestBuilder(url: String, method: String): Request.Builder? {
        return try {
            Request.Builder().url("${url}${method}")
        } catch (t: Throwable) {
            e(logger, TAG, "invalid url/method, url:${url}, method:${method}")
            null
        }
    }

    /**
     * Every setter returns the same Builder so calls can be chained before build().
     */
    class Builder {

        /**
         * Used when host() is never called.
         */
        private var host: String = "http://localhost"

        private var servicePath = defaultServicePath

        /**
         * build() hands this same object to the API instance without copying, so later header
         * setters on this Builder, or a second build(), share and change it.
         */
        private var parameters: Parameters = Parameters()

        private var logger: Logger = ConsoleLogger()

        private var useDispatcher = Dispatchers.IO

        private var interceptor: HeaderInterceptor?= null

        fun host(host: String): Builder {
            this.host = host
            return this
        }

        fun servicePath(servicePath: String): Builder {
            this.servicePath = servicePath
            return this
        }

        fun headerUid(headerUid: String): Builder {
            parameters.headerUid = headerUid
            return this
        }

        fun headerDid(headerDid: String): Builder {
            parameters.headerDid = headerDid
            return this
        }

        fun headerPDid(headerPDid: String): Builder {
            parameters.headerPDid = headerPDid
            return this
        }

        fun headerAppID(headerAppID: String): Builder {
            parameters.headerAppID = headerAppID
            return this
        }

        fun headerPCred(headerPCred: String): Builder {
            parameters.headerPCred = headerPCred
            return this
        }

        fun headerLang(headerLang: String): Builder {
            parameters.headerLang = headerLang
            return this
        }

        fun logger(logger: Logger): Builder {
            this.logger = logger
            return this
        }

        fun useDispatcher(dispatcher: CoroutineDispatcher): Builder {
            this.useDispatcher = dispatcher
            return this
        }

        fun headerInterceptor(interceptor: HeaderInterceptor): Builder {
            this.interceptor = interceptor
            return this
        }

        fun build(): PayPlatformAPI {
            // Host without trailing slashes, service path without leading slashes
            val finalHost = host.trim().run {
                var trimmed = this
                // After trimming, host must hold at least one character other than '/', because
                // last() is called on the shrinking string.
                while (trimmed.last() == '/') {
                    trimmed = trimmed.removeSuffix("/")
                }
                trimmed
            }
            // A blank service path, empty or only whitespace, is replaced by defaultServicePath; a
            // non-blank one is used untrimmed.
            val finalServicePath = servicePath.run {
                if (isNotBlank()) {
                    servicePath
                } else {
                    defaultServicePath
                }
            }.run {
                var trimmed = this
                // A service path made only of '/' characters is not blank, and first() is then
                // called on an empty string, so the path needs some other character.
                while (trimmed.first() == '/') {
                    trimmed = trimmed.removePrefix("/")
                }
                trimmed
            }
            return PayPlatformAPI().apply {
                // Exactly one '/' joins host and path, since the host's trailing slashes and the
                // path's leading slashes were removed above.
                this.url = "$finalHost/$finalServicePath"
                this.logger = this@Builder.logger
                this.dispatcher = this@Builder.useDispatcher
                this.headerInterceptor = this@Builder.interceptor
                this.parameters = this@Builder.parameters
            }
        }

    }

    /**
     * Holds the six header values, each empty unless set, and is shared between the builder, the
     * properties and the interceptor.
     */
    internal data class Parameters(
        var headerUid: String = "",
        var headerDid: String = "",
        var headerPDid: String = "",
        var headerAppID: String = "",
        var headerPCred: String = "",
        var headerLang: String = ""
    )

    /**
     * toString() is overridden to give the JSON body sent to ListGoods, not a debug text.
     */
    data class GoodsListReq(
        val channelId: String,
        val methodId: String,
        val kind: Int,
        val filter: GoodsFilter? = null
    ) {
        override fun toString(): String {
            val json = JSONObject()
            json.put("channelId", channelId)
            json.put("methodId", methodId)
            json.put("kind", kind)
            // The "filter" key is omitted entirely when no filter is given, rather than sent as
            // null.
            if (filter != null) {
                json.put("filter", filter.toJsonObj())
            }
            return json.toString()
        }
    }

    /**
     * The fields are mutable so order() can replace a blank requestId after construction;
     * toString() yields the JSON body.
     */
    data class OrderReq(
        var channelId: Long,
        var methodId: String,
        var goodsId: Int,
        var kind: Int,
        var ticket: String,
        var extraData: ExtraData?,
        var requestId: String,
    ) {
        override fun toString(): String {
            val json = JSONObject()
            json.put("channelId", channelId)
            json.put("methodId", methodId)
            json.put("goodsId", goodsId)
            json.put("kind", kind)
            json.put("ticket", ticket)
            json.put("requestId", requestId)
            if (extraData != null) {
                // extraData is a mutable property, so Kotlin cannot smart-cast it after the null
                // check and the non-null assertion is needed.
                json.put("extraData", convertExtraDataToJSONObject(extraData!!))
            }
            return json.toString()
        }
    }

    /**
     * Serialized by toString() into the three-field JSON body sent to UpdateOrderState.
     */
    data class UpdateOrderStateReq(
        var orderId: String,
        var code: String,
        var msg: String
    ) {
        override fun toString(): String {
            val json = JSONObject()
            json.put("orderId", orderId)
            json.put("code", code)
            json.put("msg", msg)
            return json.toString()
        }
    }

}
