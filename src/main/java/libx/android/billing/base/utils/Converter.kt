/*
 * Converts billing API models to and from JSON text with org.json, pairing each unmarshal function
 * with a marshal function that uses the same key names. Unmarshallers that take a String parse
 * inside a try. On any Throwable they print the stack trace and return null, or an empty list
 * response. The JSONObject overloads have no try, so failures rise to the caller. List responses
 * reuse the single-item converters for each element, and DeliverRequest nests ExtraData as a child
 * object. Error bodies are parsed by unmarshalResponse first, then unmarshalErrorResponse turns a
 * non-zero code into a JustResult carrying a PlatformError.
 */
package libx.android.billing.base.utils

import libx.android.billing.base.model.api.DeliverRequest
import libx.android.billing.base.model.api.DeliverResponse
import libx.android.billing.base.model.api.ExtraData
import libx.android.billing.base.model.api.Goods
import libx.android.billing.base.model.api.GoodsFilter
import libx.android.billing.base.model.api.ListChannelsResponse
import libx.android.billing.base.model.api.ListGoodsResponse
import libx.android.billing.base.model.api.OrderResponse
import libx.android.billing.base.model.api.PChannel
import libx.android.billing.base.model.api.UpdateOrderStateResponse
import libx.android.billing.base.model.sdk.PlatformError
import libx.android.billing.base.model.thirdparty.JustDeveloperPayload
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array returns an empty list, so a nullable array can be passed in without a check.
 */
fun unmarshalResponseDetails(jArr: JSONArray?): List<Details> {
    jArr ?: return emptyList()
    return mutableListOf<Details>().also { list ->
        for (i in 0 until jArr.length()) {
            // getJSONObject throws JSONException for an element that is not an object. That throw
            // is not caught here, so it reaches unmarshalResponse's catch, which then returns null
            // for the whole body.
            jArr.getJSONObject(i)?.also {
                list.add(Details(message = safeGet(it, "message", "")))
            }
        }
    }.toList()
}

/**
 * Any parse failure, including text that is not valid JSON, is printed and turned into null rather
 * than thrown.
 */
fun unmarshalResponse(raw: String): Resp? {
    return try {
        val json = JSONObject(raw)
        Resp(
            safeGet(json, "code", 0),
            safeGet(json, "message", ""),
            unmarshalResponseDetails(safeGetArray(json, "details")))
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

/**
 * Gives a result only for a parsed body with a non-zero code. A zero or null code, or an
 * unparsable body, gives null. Example: {"code":401,"message":"m","details":[{"message":"d"}]}
 * gives PlatformError(401, "m", "d").
 */
fun unmarshalErrorResponse(body: String): JustResult<Unit>? {
    val err = unmarshalResponse(body)
    if (err != null) {
        if (err.code != null && err.code != 0) {
            return JustResult<Unit>().apply {
                // Only the first detail's message is used. A null or empty details list gives an
                // empty string.
                apiError = PlatformError(err.code, err.message ?: "", if(err.details.isNullOrEmpty()) "" else err.details?.first()?.message ?: "")
            }
        }
    }
    return null
}

fun unmarshalPChannel(body: String): PChannel? {
    return try {
        val json = JSONObject(body)
        PChannel(
            safeGet(json, "name", ""),
            safeGet(json, "icon", ""),
            safeGet(json, "discount", ""),
            safeGet(json, "channelId", 0L),
            safeGet(json, "methodId", "")
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

/**
 * Unlike the String overload, this has no try, so any exception propagates to the caller. In
 * unmarshalListChannelsResponse that caller's catch then discards the whole list.
 */
fun unmarshalPChannel(json: JSONObject): PChannel {
        return PChannel(
            safeGet(json, "name", ""),
            safeGet(json, "icon", ""),
            safeGet(json, "discount", ""),
            safeGet(json, "channelId", 0L),
            safeGet(json, "methodId", "")
        )
}

/**
 * Writes the same key names that unmarshalPChannel reads.
 */
fun marshalPChannel(obj: PChannel): String {
    return JSONObject().also {
        it.put("name", obj.name)
        it.put("icon", obj.icon)
        it.put("discount", obj.discount)
        it.put("channelId", obj.channelId)
        it.put("methodId", obj.methodId)
    }.toString()
}

/**
 * On any failure this returns an empty ListChannelsResponse instead of null, so callers always get
 * an object.
 */
fun unmarshalListChannelsResponse(raw: String): ListChannelsResponse {
    return try {
        val json = JSONObject(raw)
        ListChannelsResponse().also {
            // Each array element is converted with the JSONObject overload of unmarshalPChannel.
            it.channels = json.safeGetList("channels") { jsonObj -> unmarshalPChannel(jsonObj) }
            it.maxDiscount = safeGet(json, "maxDiscount", "")
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        ListChannelsResponse()
    }
}

fun marshalListChannelsResponse(obj: ListChannelsResponse) : String {
    return JSONObject().also {
        it.put("maxDiscount", obj.maxDiscount)
        it.put("channels", JSONArray().also { arr ->
            obj.channels.forEach { p -> arr.put(marshalPChannel(p)) }
        })
    }.toString()
}

/**
 * Reads the key "catagory" spelled as it stands. marshalGoods and marshalGoodsFilter write the
 * same spelling, so renaming one side breaks the round trip.
 */
fun unmarshalGoods(body: String): Goods? {
    return try {
        val json = JSONObject(body)
        Goods(
            safeGet(json, "name", ""),
            safeGet(json, "goodsId", 0),
            safeGet(json, "channelProductId", ""),
            safeGet(json, "desc", ""),
            safeGet(json, "priceDesc", ""),
            safeGet(json, "discount", ""),
            safeGet(json, "tags", ""),
            safeGet(json, "ticket", ""),
            safeGet(json, "catagory", 0),
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

/**
 * No try here, so a failing element aborts the caller's whole list conversion.
 */
fun unmarshalGoods(json: JSONObject): Goods {
    return Goods(
        safeGet(json, "name", ""),
        safeGet(json, "goodsId", 0),
        safeGet(json, "channelProductId", ""),
        safeGet(json, "desc", ""),
        safeGet(json, "priceDesc", ""),
        safeGet(json, "discount", ""),
        safeGet(json, "tags", ""),
        safeGet(json, "ticket", ""),
        safeGet(json, "catagory", 0),
    )
}

fun marshalGoods(obj: Goods): String {
    return JSONObject().also {
        it.put("name", obj.name)
        it.put("goodsId", obj.goodsId)
        it.put("channelProductId", obj.channelProductId)
        it.put("desc", obj.desc)
        it.put("priceDesc", obj.priceDesc)
        it.put("discount", obj.discount)
        it.put("tags", obj.tags)
        it.put("ticket", obj.ticket)
        it.put("catagory", obj.catagory)
    }.toString()
}

/**
 * Returns an empty ListGoodsResponse on any failure, including one bad element, since
 * unmarshalGoods(JSONObject) does not catch.
 */
fun unmarshalListGoodsResponse(body: String): ListGoodsResponse {
    return try {
        val json = JSONObject(body)
        ListGoodsResponse(
            json.safeGetList("goods") { unmarshalGoods(it) }
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        ListGoodsResponse()
    }
}

fun marshalListGoodsResponse(obj: ListGoodsResponse): String {
    return JSONObject().also {
        it.put("goods", JSONArray().also { arr ->
            obj.goods.forEach { p -> arr.put(marshalGoods(p)) }
        })
    }.toString()
}

fun unmarshalOrderResponse(body: String): OrderResponse? {
    return try {
        val json = JSONObject(body)
        OrderResponse(
            safeGet(json, "orderId", ""),
            safeGet(json, "prepUrl", ""),
            safeGet(json, "completeNotifyUrl", "")
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

fun marshalOrderResponse(obj: OrderResponse): String {
    return JSONObject().also {
        it.put("orderId", obj.orderId)
        it.put("prepUrl", obj.prepUrl)
        it.put("completeNotifyUrl", obj.completeNotifyUrl)
    }.toString()
}

/**
 * Reads the orderId and txId pair that marshalDeliverResponse writes, and gives null for
 * unparsable text.
 */
fun unmarshalDeliverResponse(body: String): DeliverResponse? {
    return try {
        val json = JSONObject(body)
        DeliverResponse(
            safeGet(json, "orderId", ""),
            safeGet(json, "txId", "")
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

fun marshalDeliverResponse(obj: DeliverResponse): String {
    return JSONObject().also {
        it.put("orderId", obj.orderId)
        it.put("txId", obj.txId)
    }.toString()
}

/**
 * Reads the orderId and uid pair that marshalDeveloperPayload writes, and gives null for
 * unparsable text.
 */
fun unmarshalDeveloperPayload(body: String): JustDeveloperPayload? {
    return try {
        val json = JSONObject(body)
        JustDeveloperPayload(
            safeGet(json, "orderId", ""),
            safeGet(json, "uid", "")
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

fun marshalDeveloperPayload(obj: JustDeveloperPayload): String {
    return JSONObject().also {
        it.put("orderId", obj.orderId)
        it.put("uid", obj.uid)
    }.toString()
}

fun unmarshalUpdateOrderStateResponse(body: String): UpdateOrderStateResponse? {
    return try {
        val json = JSONObject(body)
        UpdateOrderStateResponse(
            safeGet(json, "orderId", "")
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

fun marshalUpdateOrderStateResponse(obj: UpdateOrderStateResponse): String {
    return JSONObject().also {
        it.put("orderId", obj.orderId)
    }.toString()
}

fun unmarshalExtraData(body: String): ExtraData? {
    return try {
        val json = JSONObject(body)
        ExtraData(
            safeGet(json, "currency", ""),
            safeGet(json, "price", ""),
            safeGet(json, "region", ""),
            safeGet(json, "longitude", 0.0),
            safeGet(json, "latitude", 0.0),
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

/**
 * Null input gives null, so unmarshalDeliverRequest treats an absent extraData object as no extra
 * data.
 */
fun unmarshalExtraData(jObj: JSONObject?): ExtraData? {
    jObj ?: return null
    return ExtraData(
        safeGet(jObj, "currency", ""),
        safeGet(jObj, "price", ""),
        safeGet(jObj, "region", ""),
        safeGet(jObj, "longitude", 0.0),
        safeGet(jObj, "latitude", 0.0),
    )
}

/**
 * A null object becomes the empty JSON object text "{}" rather than "null".
 */
fun marshalExtraData(obj: ExtraData?): String {
    obj ?: return "{}"
    return JSONObject().also {
        it.put("currency", obj.currency)
        it.put("price", obj.price)
        it.put("region", obj.region)
        // org.json's put rejects NaN and infinite doubles with a JSONException, which is not
        // caught in this function.
        it.put("longitude", obj.longitude)
        it.put("latitude", obj.latitude)
    }.toString()
}

fun unmarshalDeliverRequest(body: String): DeliverRequest? {
    return try {
        val json = JSONObject(body)
        DeliverRequest(
            safeGet(json, "orderId", ""),
            safeGet(json, "receipt", ""),
            safeGet(json, "sign", ""),
            safeGet(json, "txId", ""),
            safeGet(json, "channelId", 0L),
            unmarshalExtraData(json.safeGetObject("extraData"))
        )
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

/**
 * Returns a JSONObject rather than a string so the data can be nested as a child object. Its keys
 * match marshalExtraData.
 */
fun convertExtraDataToJSONObject(obj: ExtraData): JSONObject {
    return JSONObject().also {
        it.put("currency", obj.currency)
        it.put("price", obj.price)
        it.put("region", obj.region)
        it.put("longitude", obj.longitude)
        it.put("latitude", obj.latitude)
    }
}

fun marshalDeliverRequest(obj: DeliverRequest): String {
    return JSONObject().also {
        it.put("orderId", obj.orderId)
        it.put("receipt", obj.receipt)
        it.put("sign", obj.sign)
        it.put("txId", obj.txId)
        it.put("channelId", obj.channelId)
        // The extraData key is left out when there is no extra data, and unmarshalDeliverRequest
        // reads that back as null.
        obj.extraData?.also { extra ->
            it.put("extraData", convertExtraDataToJSONObject(extra))
        }
    }.toString()
}

/**
 * Only the catagory field is written, using the same key spelling as unmarshalGoods.
 */
fun marshalGoodsFilter(obj: GoodsFilter): String {
    return JSONObject().also {
        it.put("catagory", obj.catagory)
    }.toString()
}
