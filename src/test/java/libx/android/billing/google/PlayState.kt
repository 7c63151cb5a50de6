package libx.android.billing.google

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/**
 * Plays Google Play's part for a GPBillingWrapper, which Play Billing cannot reach here: the
 * products it knows, the purchase flows it started, and the purchase updates it sends.
 */
class PlayState(private val wrapper: GPBillingWrapper) {

    private fun field(name: String) = GPBillingWrapper::class.java.getDeclaredField(name).apply { isAccessible = true }

    val billing get() = field("billing").get(wrapper) as GPBilling

    @Suppress("UNCHECKED_CAST")
    fun addSkuDetails(sku: String, type: String, price: String = "$0.99") {
        (field("skuDetailsMap").get(wrapper) as HashMap<String, SkuDetails>)[sku] = SkuDetails(
            """{"productId":"$sku","type":"$type","price":"$price","price_amount_micros":990000,"price_currency_code":"EUR"}"""
        )
    }

    /** A purchase flow Play started for the order, with no token yet. */
    @Suppress("UNCHECKED_CAST")
    fun addPendingOrder(sku: String, orderId: String, token: String = "") {
        val type = Class.forName("libx.android.billing.google.GPBillingWrapper\$OrderContext")
        val context = type.getDeclaredConstructor(String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.newInstance(sku, orderId, token)
        (field("pendingOrders").get(wrapper) as MutableList<Any>).add(context)
    }

    /** The pending orders as "orderId:token", oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun pendingOrders(): List<String> = (field("pendingOrders").get(wrapper) as MutableList<Any>).toList().map {
        "${it.javaClass.getMethod("getOrderId").invoke(it)}:${it.javaClass.getMethod("getPurchaseToken").invoke(it)}"
    }

    fun update(responseCode: Int, vararg purchases: Purchase) {
        val result = BillingResult.newBuilder().setResponseCode(responseCode).build()
        billing.purchaseUpdatedChannel.trySend(Purchase.PurchasesResult(result, purchases.toList()))
    }
}
