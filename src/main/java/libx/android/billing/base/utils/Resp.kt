/*
 * Holds a response's code, message and details, each nullable.
 */
package libx.android.billing.base.utils

data class Resp(val code: Int?, val message: String?, val details: List<Details>?)
