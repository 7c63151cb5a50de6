/*
 * Adapts a Play Billing BillingResult to the shared ThirdPartyResult shape. The constructor is
 * private, so instances come only from the shared Ok value or from from(). Each property reads the
 * inherited underlyingResult again on every access.
 */
package libx.android.billing.google

import androidx.annotation.Keep

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

import libx.android.billing.base.model.thirdparty.ThirdPartyResult

@Keep
class GoogleBillingResult private constructor() : ThirdPartyResult() {

    companion object {

        /**
         * One shared instance, built once, that carries a plain OK response code.
         */
        val Ok : GoogleBillingResult = GoogleBillingResult().apply {
            underlyingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        }

        @Keep
        fun from(billingResult: BillingResult) : GoogleBillingResult {
            return GoogleBillingResult().apply { underlyingResult = billingResult }
        }

    }

    /**
     * The safe cast yields null when underlyingResult is not a BillingResult; success is then
     * false and errorCode falls back to 0.
     */
    val billingResult : BillingResult?
        get() = underlyingResult as? BillingResult

    override val module: String
        get() = "gms"

    override val success: Boolean
        get() = billingResult?.responseCode == BillingClient.BillingResponseCode.OK

    override val errorCode: Int
        get() = billingResult?.responseCode ?: 0

    override val errorMessage: String
        get() = stringifyBillingResponseCode(billingResult?.responseCode ?: 0)
}
