/*
 * Bridges OkHttp's asynchronous callbacks to a suspended coroutine for the pay platform's API
 * calls. The abstract base writes the outcome into the caller's JustResult and then resumes the
 * waiting continuation with that same object. Each concrete subclass only fixes the response type
 * and the unmarshal function for its endpoint. Failures and non-2xx answers are logged through the
 * API's logger under the tag API.
 */
package libx.android.billing.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import libx.android.billing.base.log.e
import libx.android.billing.base.model.api.DeliverResponse
import libx.android.billing.base.model.api.ListChannelsResponse
import libx.android.billing.base.model.api.ListGoodsResponse
import libx.android.billing.base.model.api.OrderResponse
import libx.android.billing.base.model.api.UpdateOrderStateResponse
import libx.android.billing.base.model.sdk.JustSDKError
import libx.android.billing.base.model.sdk.PlatformError
import libx.android.billing.base.utils.JustResult
import libx.android.billing.base.utils.unmarshalDeliverResponse
import libx.android.billing.base.utils.unmarshalErrorResponse
import libx.android.billing.base.utils.unmarshalListChannelsResponse
import libx.android.billing.base.utils.unmarshalListGoodsResponse
import libx.android.billing.base.utils.unmarshalOrderResponse
import libx.android.billing.base.utils.unmarshalUpdateOrderStateResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Fills ret from the answer and resumes the caller: a 2xx body into data, any other status into
 * apiError, a failed connection into sdkError. A caller no longer waiting is not resumed.
 */
abstract class PayPlatformCallback<T>(
    private val api: PayPlatformAPI,
    private val continuation: CancellableContinuation<JustResult<T>>,
    private val ret: JustResult<T>,
    private val unmarshal: (String) -> T?
) : Callback {

    override fun onFailure(call: Call, ex: IOException) {
        // A transport failure has no status or body, so only the URL and the exception message are
        // logged.
        e(api.logger, TAG, "${call.request().url}, ${ex.localizedMessage}")
        ret.sdkError = JustSDKError.connectionFailure
        resume()
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, and its body with it, after the block, even if unmarshalling
        // throws.
        response.use {
            // A missing body becomes an empty string, so both unmarshal functions always get a
            // non-null string.
            val body = it.body?.string().orEmpty()
            if (it.isSuccessful) {
                // data takes whatever unmarshal returns, null included, so a 2xx answer can still
                // leave data null.
                ret.data = unmarshal(body)
            } else {
                e(api.logger, TAG, "${call.request().url}, status:${it.code}, body:$body")
                // The server's own error parsed from the body wins. When none can be read, the
                // fallback uses the HTTP status and reason phrase, e.g. 503 with "Service
                // Unavailable" and an empty third field.
                ret.apiError = unmarshalErrorResponse(body)?.apiError ?: PlatformError(it.code, it.message, "")
            }
        }
        resume()
    }

    private fun resume() {
        // Skips a continuation that was cancelled or already completed, so a caller that stopped
        // waiting is left alone.
        if (continuation.isActive) continuation.resume(ret)
    }

    companion object {
        private const val TAG = "API"
    }
}

class GoodsCallback(
    api: PayPlatformAPI,
    continuation: CancellableContinuation<JustResult<ListGoodsResponse>>,
    ret: JustResult<ListGoodsResponse>
) : PayPlatformCallback<ListGoodsResponse>(api, continuation, ret, ::unmarshalListGoodsResponse)

class OrderCallback(
    api: PayPlatformAPI,
    continuation: CancellableContinuation<JustResult<OrderResponse>>,
    ret: JustResult<OrderResponse>
) : PayPlatformCallback<OrderResponse>(api, continuation, ret, ::unmarshalOrderResponse)

class DeliverCallback(
    api: PayPlatformAPI,
    continuation: CancellableContinuation<JustResult<DeliverResponse>>,
    ret: JustResult<DeliverResponse>
) : PayPlatformCallback<DeliverResponse>(api, continuation, ret, ::unmarshalDeliverResponse)

/**
 * Unlike its siblings, this takes ret before continuation, so call sites must pass them in this
 * order. It hands them to the base in the base's own order.
 */
class ChannelsCallback(
    api: PayPlatformAPI,
    ret: JustResult<ListChannelsResponse>,
    continuation: CancellableContinuation<JustResult<ListChannelsResponse>>
) : PayPlatformCallback<ListChannelsResponse>(api, continuation, ret, ::unmarshalListChannelsResponse)

class UpdateOrderStateCallback(
    api: PayPlatformAPI,
    continuation: CancellableContinuation<JustResult<UpdateOrderStateResponse>>,
    ret: JustResult<UpdateOrderStateResponse>
) : PayPlatformCallback<UpdateOrderStateResponse>(api, continuation, ret, ::unmarshalUpdateOrderStateResponse)
