package libx.android.billing.base.abstraction

/**
 * A purchase found by a query, whatever billing SDK holds it.
 */
interface IQueryPurchaseWrapper {

    fun isAcknowledged(): Boolean

    fun token(): String

    fun signature(): String

    fun underlyingObject(): Any
}
