/*
 * Describes the result of an SDK call as an integer code plus a message. The companion holds one
 * shared instance for each known code and wraps caught exceptions as internal errors. Callers
 * check success by code alone. Equality and hashing use both code and description, so two errors
 * with the same code but different messages are not equal.
 */
package libx.android.billing.base.model.sdk

data class JustSDKError(
    val code: Int,
    val desc: String
) {
    /**
     * True only for CODE_OK. The description is ignored, so any code 0 instance counts as success.
     */
    val success: Boolean get() = CODE_OK == code

    override fun toString(): String = "JustSDKError{code:${code}, msg:${desc}}"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JustSDKError) return false

        if (code != other.code) return false
        if (desc != other.desc) return false

        return true
    }

    /**
     * Uses the same two fields as equals. For example, code 8 contributes 248 before the
     * description's hash is added.
     */
    override fun hashCode(): Int = 31 * code + desc.hashCode()

    companion object {

        const val CODE_OK = 0

        // Sdk not initialized
        const val CODE_API_NOT_INITIALIZED = 1
        // Sdk initialized but vendor SDK not ready
        const val CODE_VENDOR_SDK_NOT_READY = 2
        // Vendor SDK not supported
        const val CODE_VENDOR_SDK_NOT_SUPPORTED = 3
        // 当前的环境不支持该 channel
        const val CODE_CHANNEL_NOT_SUPPORTED = 4
        // 当前的调用不支持底层的具体实现
        const val CODE_METHOD_NOT_SUPPORTED = 5
        // 启动Internal Http 失败
        const val CODE_HTTP_CLIENT_CREATION = 6
        // 商品详情不可获取
        const val CODE_GOODS_DETAIL_UNAVAILABLE = 7
        // 内部错误 or 异常
        const val CODE_INTERNAL_ERROR = 8

        const val CODE_CONNECTION_FAILURE = 9

        // Turns any exception into an internal error. It keeps the exception's localized message
        // and falls back to the shared internal description when that message is null.
        fun from(e: Exception): JustSDKError {
            return JustSDKError(CODE_INTERNAL_ERROR, e.localizedMessage ?: internal.desc)
        }

        // Applies the same mapping to any Throwable. An Exception argument binds to the overload
        // above because that type is more specific.
        fun from(e: Throwable): JustSDKError {
            return JustSDKError(CODE_INTERNAL_ERROR, e.localizedMessage ?: internal.desc)
        }

        // Shared instances, one per code above. ok carries an empty description.
        val ok = JustSDKError(CODE_OK, "")
        val apiNotInitialized = JustSDKError(CODE_API_NOT_INITIALIZED, "payment platform API not initialized")
        val vendorSDKNotReady = JustSDKError(CODE_VENDOR_SDK_NOT_READY, "vendor SDK not ready")
        val vendorSDKNotSupported = JustSDKError(CODE_VENDOR_SDK_NOT_SUPPORTED, "vendor SDK not supported")
        val channelNotSupported = JustSDKError(CODE_CHANNEL_NOT_SUPPORTED, "channel not supported")
        val methodNotSupported = JustSDKError(CODE_METHOD_NOT_SUPPORTED, "method not supported")
        val httpClientCreation = JustSDKError(CODE_HTTP_CLIENT_CREATION, "cannot create or initialize http client")
        val goodsDetailUnavailable = JustSDKError(CODE_GOODS_DETAIL_UNAVAILABLE, "goods details unavailable")
        val internal = JustSDKError(CODE_INTERNAL_ERROR, "internal error/exception")
        val connectionFailure = JustSDKError(CODE_CONNECTION_FAILURE, "failed to connect")
    }
}
