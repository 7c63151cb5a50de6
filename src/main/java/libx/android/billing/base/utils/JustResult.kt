/*
 * Carries an operation's data together with three error sources (SDK, platform API, third party)
 * and a small key-value context for order id and sku. The result counts as successful only when
 * all three sources succeed. The module, code and message getters each read from the first failing
 * source in the fixed order SDK, API, third party. When several sources fail, only the earliest
 * one is reported.
 */
package libx.android.billing.base.utils

import java.util.HashMap

import libx.android.billing.base.model.sdk.JustSDKError
import libx.android.billing.base.model.sdk.PlatformError
import libx.android.billing.base.model.thirdparty.ThirdPartyResult

class JustResult<T> {
    var data: T? = null

    var context: Context = Context()

    var sdkError: JustSDKError = JustSDKError.ok

    var apiError: PlatformError = PlatformError(0, "", "")

    var thirdPartyResult: ThirdPartyResult = ThirdPartyResult.ok

    val success: Boolean
        get() {
            if (!sdkError.success) return false
            if (!apiError.success) return false
            if (!thirdPartyResult.success) return false
            return true
        }

    val errorModule: String
        get() {
            // A successful result reports no module, code 0 and an empty message, so toString
            // gives "module:, code:0, msg:".
            if (success) return ""
            if (!sdkError.success) return "sdk"
            // API failures are labelled "pplat" as written.
            if (!apiError.success) return "pplat"
            if (!thirdPartyResult.success) return thirdPartyResult.module
            return ""
        }

    val errorCode: Int
        get() {
            if (success) return 0
            if (!sdkError.success) return sdkError.code
            if (!apiError.success) return apiError.code
            if (!thirdPartyResult.success) return thirdPartyResult.errorCode
            // This fallback is reached only if success was false but none of the three checks
            // below finds a failure.
            return -1
        }

    val errorMsg: String
        get() {
            if (success) return ""
            if (!sdkError.success) return sdkError.desc
            if (!apiError.success) return apiError.desc
            if (!thirdPartyResult.success) return thirdPartyResult.errorMessage
            return ""
        }

    override fun toString(): String {
        return "module:$errorModule, code:$errorCode, msg:$errorMsg"
    }

    class Context {
        private val kvs: MutableMap<String, String> = HashMap<String, String>()

        private fun getField(name: String): String? = kvs[name]

        /**
         * Passing null removes the key instead of storing it. The map therefore never holds null
         * values, and the getter returns null again after this call.
         */
        private fun setField(name: String, value: String?) {
            if (null == value) {
                kvs.remove(name)
            } else {
                kvs[name] = value
            }
        }

        /**
         * Stored in the map under "order_id", and sku under "sku".
         */
        var orderId: String?
            get() = getField(KEY_ORDER_ID)
            set(value) = setField(KEY_ORDER_ID, value)

        var sku: String?
            get() = getField(KEY_SKU)
            set(value) = setField(KEY_SKU, value)

        companion object {
            private const val KEY_ORDER_ID = "order_id"
            private const val KEY_SKU = "sku"
        }
    }
}
