/*
 * Carries an order's delivery fields; toString returns marshalDeliverRequest's output, not the
 * data-class default.
 */
package libx.android.billing.base.model.api

import libx.android.billing.base.utils.marshalDeliverRequest

data class DeliverRequest(
    var orderId: String,
    var receipt: String,
    var sign: String,
    var txId: String,
    var channelId: Long,
    var extraData: ExtraData?
) {
    override fun toString(): String = marshalDeliverRequest(this)
}
