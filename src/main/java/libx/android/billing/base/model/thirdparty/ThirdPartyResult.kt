/*
 * Gives results from third-party billing modules one common form: a success flag, an error code
 * and message, and a module name. It also has an optional raw result object that whoever builds
 * the result may attach.
 */
package libx.android.billing.base.model.thirdparty

abstract class ThirdPartyResult {
    abstract val success: Boolean
    abstract val errorCode: Int
    abstract val errorMessage: String
    abstract val module: String
    var underlyingResult: Any? = null

    companion object {
        /**
         * A single shared success result with code 0 and empty strings. Its underlyingResult is
         * mutable and shared by every caller.
         */
        val ok = object : ThirdPartyResult() {
            override val success: Boolean get() = true
            override val errorCode: Int get() = 0
            override val errorMessage: String get() = ""
            override val module: String get() = ""
        }
    }
}
