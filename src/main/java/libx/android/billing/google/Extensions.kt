/*
 * Formats Play Billing result objects as readable strings for logging. A BillingResult prints its
 * debug message when one is present; otherwise it prints a description looked up from its response
 * code by stringifyBillingResponseCode. The list, purchases and consume formatters nest these
 * strings inside their own braces.
 */
package libx.android.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase

fun BillingResult.stringify(): String {
    return if (debugMessage.isNotBlank()) {
        "BillingResult{code:$responseCode, msg:$debugMessage}"
    } else {
        "BillingResult{code:$responseCode, msg:${stringifyBillingResponseCode(responseCode)}}"
    }
}

/**
 * An empty list gives "[]"; otherwise each element's toString is joined with ", ", so a list of a
 * and b gives "[a, b]".
 */
fun <T> List<T>.stringify(): String {
    return if (isEmpty()) {
        "[]"
    } else {
        "[${joinToString(separator = ", ") { "$it" }}]"
    }
}

/**
 * A null purchasesList is concatenated as the text "null".
 */
fun Purchase.PurchasesResult.stringify(): String {
    return "PurchasesResult{" +
            "billingResult:${billingResult.stringify()}, " +
            "purchasesList:" + purchasesList?.stringify() +
            "}"
}

fun ConsumeResult.stringify(): String {
    return "ConsumeResult{" +
            "purchaseToken: $purchaseToken, " +
            "${billingResult.stringify()}" +
            "}"
}

/**
 * Any code without a case here, including codes added to the library later, maps to "unknown
 * error".
 */
fun stringifyBillingResponseCode(code: Int): String {
    return when (code) {
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing unavailable"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "developer error"
        BillingClient.BillingResponseCode.ERROR -> "error"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "feature not supported"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "item already owned"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "item not owned"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item unavailable"
        BillingClient.BillingResponseCode.OK -> "ok"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "service disconnected"
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "service timeout"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "service unavailable"
        BillingClient.BillingResponseCode.USER_CANCELED -> "user canceled"
        else -> "unknown error"
    }
}
