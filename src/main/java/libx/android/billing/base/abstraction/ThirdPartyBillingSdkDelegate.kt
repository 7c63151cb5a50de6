/*
 * Callback interface through which an SDK reports back: delivery requests, each with a suspending
 * success action, and purchase errors.
 */
package libx.android.billing.base.abstraction

import libx.android.billing.base.model.api.DeliverRequest
import libx.android.billing.base.utils.JustResult

interface ThirdPartyBillingSdkDelegate {

    fun onRequestDelivery(result: JustResult<DeliverRequest>, onSuccess: suspend () -> Unit)

    fun onPurchasesError(result: JustResult<Any>)
}
