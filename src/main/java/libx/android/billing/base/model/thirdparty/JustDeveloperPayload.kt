/*
 * Carries an order id and a user id as a developer payload. toString returns the text produced by
 * marshalDeveloperPayload rather than a field dump.
 */
package libx.android.billing.base.model.thirdparty

import libx.android.billing.base.utils.marshalDeveloperPayload

data class JustDeveloperPayload(
    var orderId: String = "",
    var uid: String = "",
) {
    override fun toString(): String = marshalDeveloperPayload(this)

    /**
     * Equality uses only orderId and uid, matching hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JustDeveloperPayload) return false

        if (orderId != other.orderId) return false
        if (uid != other.uid) return false

        return true
    }

    override fun hashCode(): Int = 31 * orderId.hashCode() + uid.hashCode()

}
