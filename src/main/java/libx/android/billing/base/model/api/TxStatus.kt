package libx.android.billing.base.model.api

enum class TxStatus(var code: Int) {
    TXSTATUS_UNSPECIFIED(0), // tx status unspecify
    ORDERED(1), // tx order
    ALREADY_PAID(2), // tx pay success
    ABNORMAL(3), // tx abnormal
    DELIVERED(5); // tx delivered

    companion object {
        /**
         * Codes without a constant, such as 4 or negatives, fall back to TXSTATUS_UNSPECIFIED
         * instead of throwing.
         */
        fun forNumber(value: Int): TxStatus {
            return when (value) {
                1 -> ORDERED
                2 -> ALREADY_PAID
                3 -> ABNORMAL
                5 -> DELIVERED
                else -> TXSTATUS_UNSPECIFIED
            }
        }
    }
}
