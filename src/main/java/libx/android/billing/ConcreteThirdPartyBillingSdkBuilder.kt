/*
 * Supplies the billing SDK by passing the base builder's context, scope, delegate, logger and
 * dispatcher to GPBillingWrapper.Builder and returning what it builds.
 */
package libx.android.billing

import libx.android.billing.base.abstraction.AbstractThirdPartyBillingSdkBuilder
import libx.android.billing.base.abstraction.IAbstractThirdPartyBillingSdk
import libx.android.billing.google.GPBillingWrapper

class ConcreteThirdPartyBillingSdkBuilder : AbstractThirdPartyBillingSdkBuilder() {

    override fun build(): IAbstractThirdPartyBillingSdk {
        // The context!! assertion throws if context is still null here.
        return GPBillingWrapper.Builder(
            context!!,
            scope,
            delegate,
            logger,
            dispatcher
        ).build()
    }
}
