/*
 * Holds one message from an error response's details array.
 */
package libx.android.billing.base.utils

data class Details(
    val message: String?
)
