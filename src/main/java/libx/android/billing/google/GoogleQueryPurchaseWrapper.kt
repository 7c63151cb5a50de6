/*
 * Adapts a Play Billing Purchase to IQueryPurchaseWrapper by forwarding its acknowledgement flag,
 * token and signature, and exposes the Purchase itself through underlyingObject.
 */
package libx.android.billing.google

import androidx.annotation.Keep

import com.android.billingclient.api.Purchase

import libx.android.billing.base.abstraction.IQueryPurchaseWrapper

@Keep
class GoogleQueryPurchaseWrapper(private var raw: Purchase) : IQueryPurchaseWrapper {

    override fun isAcknowledged(): Boolean = raw.isAcknowledged

    override fun token(): String = raw.purchaseToken

    override fun signature(): String = raw.signature

    override fun underlyingObject(): Any = raw
}
