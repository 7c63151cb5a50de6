/*
 * Checks which error a JustResult reports once several are set: a fresh result is a success and
 * prints an empty module, code 0 and empty message, and each of the third-party result, the
 * platform apiError and the sdkError, set in that order, takes over module, code and message from
 * the one before.
 */
package libx.android.billing.base.utils

import libx.android.billing.base.model.sdk.JustSDKError
import libx.android.billing.base.model.sdk.PlatformError
import libx.android.billing.base.model.thirdparty.ThirdPartyResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JustResultTest {

    private val playFailed = object : ThirdPartyResult() {
        override val success = false
        override val errorCode = 3
        override val errorMessage = "billing unavailable"
        override val module = "gms"
    }

    @Test
    fun theSdkErrorComesFirstThenThePlatformThenTheThirdParty() {
        val result = JustResult<Any>()
        assertTrue(result.success)
        assertEquals("module:, code:0, msg:", result.toString())

        result.thirdPartyResult = playFailed
        assertEquals("module:gms, code:3, msg:billing unavailable", result.toString())

        result.apiError = PlatformError(9, "order not paid", "")
        assertEquals("module:pplat, code:9, msg:order not paid", result.toString())
        // When the platform error's third value is not empty it replaces the message in errorMsg:
        // "Not paid yet" over "order not paid".
        result.apiError = PlatformError(9, "order not paid", "Not paid yet")
        assertEquals("Not paid yet", result.errorMsg)

        result.sdkError = JustSDKError.vendorSDKNotReady
        assertEquals("module:sdk, code:2, msg:vendor SDK not ready", result.toString())
    }
}
