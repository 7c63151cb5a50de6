/*
 * Give a result's API error code and third-party error message for reporting when the third-party
 * result failed, otherwise 0L and an empty string.
 */
package libx.android.billing.api

import libx.android.billing.base.utils.JustResult

fun <T>JustResult<T>.getReportErrorCode() = if (!thirdPartyResult.success) {
    apiError.code
} else {
    0L
}

fun <T>JustResult<T>.getReportErrorMsg() = if (!thirdPartyResult.success) {
    thirdPartyResult.errorMessage
} else {
    ""
}
