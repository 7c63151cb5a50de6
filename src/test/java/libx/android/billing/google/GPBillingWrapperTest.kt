/*
 * Drives GPBillingWrapper through PlayState, which plants products and pending orders in the
 * wrapper and pushes purchase updates, and records what the wrapper hands its delegate: deliveries
 * on success, errors on failed updates. The wrapper runs its work on GlobalScope with
 * Dispatchers.Main, so each update is followed by idling the main looper. The tests cover matching
 * a purchase to an order by token or sku, dropping the order a failed update names, and a purchase
 * query that ends with BILLING_UNAVAILABLE here.
 */
package libx.android.billing.google

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.unity3d.player.Game
import libx.android.billing.base.abstraction.IQueryPurchaseWrapper
import libx.android.billing.base.abstraction.ThirdPartyBillingSdkDelegate
import libx.android.billing.base.log.ConsoleLogger
import libx.android.billing.base.model.api.DeliverRequest
import libx.android.billing.base.model.api.QueryPurchasesMode
import libx.android.billing.base.utils.JustResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GPBillingWrapperTest {

    private val deliveries = mutableListOf<JustResult<DeliverRequest>>()
    private val errors = mutableListOf<JustResult<Any>>()
    private val wrapper = GPBillingWrapper.Builder(
        RuntimeEnvironment.getApplication(),
        GlobalScope,
        object : ThirdPartyBillingSdkDelegate {
            // onSuccess is never invoked, so the tests only see what the wrapper asked to deliver.
            override fun onRequestDelivery(result: JustResult<DeliverRequest>, onSuccess: suspend () -> Unit) {
                deliveries += result
            }

            override fun onPurchasesError(result: JustResult<Any>) {
                errors += result
            }
        },
        ConsoleLogger(),
        Dispatchers.Main
    ).build()
    /**
     * PlayState reaches the wrapper's private fields by reflection, so renaming those fields
     * breaks these tests.
     */
    private val play = PlayState(wrapper)

    @After
    fun release() = wrapper.release()

    /**
     * The order id is "GPA." plus the token; state 0, the default, is the paid case the tests
     * deliver.
     */
    private fun purchase(token: String, sku: String, state: Int = 0) = Purchase(
        """{"orderId":"GPA.$token","productId":"$sku","purchaseState":$state,"purchaseToken":"$token","acknowledged":false}""",
        "signature"
    )

    private fun update(code: Int, vararg purchases: Purchase) {
        play.update(code, *purchases)
        // One idle pass may not drain work that posts further work, so the main looper is idled
        // five times before any assert.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun aPurchaseFindsItsOrderByTokenElseTheOldestOpenOrderOfItsSku() {
        play.addSkuDetails("coins_100", BillingClient.SkuType.INAPP)
        play.addPendingOrder("coins_100", "PO1")
        play.addPendingOrder("coins_100", "PO2")
        play.addPendingOrder("coins_100", "PO3")

        // Token t1 matches no order, so it takes the oldest open one, PO1, which keeps t1 as its
        // token.
        update(BillingClient.BillingResponseCode.OK, purchase("t1", "coins_100"))
        assertEquals("PO1", deliveries.last().data!!.orderId)
        assertEquals(listOf("PO1:t1", "PO2:", "PO3:"), play.pendingOrders())

        // The same token again is matched to PO1 by token rather than taking PO2.
        update(BillingClient.BillingResponseCode.OK, purchase("t1", "coins_100"))
        assertEquals("PO1", deliveries.last().data!!.orderId)

        // A pending purchase takes the newest open order of its sku, and is delivered to it once paid.
        update(BillingClient.BillingResponseCode.OK, purchase("t3", "coins_100", state = 4))
        // A pending purchase delivers nothing, so the count stays 2, but it binds t3 to PO3, the
        // newest open order.
        assertEquals(2, deliveries.size)
        assertEquals(listOf("PO1:t1", "PO2:", "PO3:t3"), play.pendingOrders())
        update(BillingClient.BillingResponseCode.OK, purchase("t3", "coins_100"))
        assertEquals("PO3", deliveries.last().data!!.orderId)

        // A product Play cannot describe is not delivered; one with no order left, with no order id.
        update(BillingClient.BillingResponseCode.OK, purchase("t9", "coins_9"))
        assertEquals(3, deliveries.size)
        play.addSkuDetails("coins_9", BillingClient.SkuType.INAPP)
        update(BillingClient.BillingResponseCode.OK, purchase("t9", "coins_9"))
        assertEquals("", deliveries.last().data!!.orderId)
        assertEquals("EUR", deliveries.last().data!!.extraData!!.currency)
    }

    @Test
    fun aFailedUpdateDropsAndReportsTheOrderItFailed() {
        play.addPendingOrder("coins_100", "PO1")
        play.addPendingOrder("coins_100", "PO2", token = "t2")
        play.addPendingOrder("coins_100", "PO3")

        // A failed update with no purchases is pinned on the newest order, PO3, which is removed
        // and reported with the update's code.
        update(BillingClient.BillingResponseCode.USER_CANCELED)
        assertEquals("PO3", errors.single().context.orderId)
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, errors.single().errorCode)
        assertEquals(listOf("PO1:", "PO2:t2"), play.pendingOrders())

        // A failed update carrying token t2 is pinned on PO2 by that token instead.
        update(BillingClient.BillingResponseCode.ERROR, purchase("t2", "coins_100"))
        assertEquals("PO2", errors.last().context.orderId)
        assertEquals(listOf("PO1:"), play.pendingOrders())
    }

    @Test
    fun aPurchaseQueryPlayCannotAnswerIsAnError() {
        var result: JustResult<List<IQueryPurchaseWrapper>>? = null
        // The query runs on the main dispatcher, so Game.settle has to keep the looper running,
        // and the assert needs it to report that the result arrived.
        GlobalScope.launch(Dispatchers.Main) { result = wrapper.queryPurchases(QueryPurchasesMode.ALL) }
        assertTrue(Game.settle { result != null })
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, result!!.errorCode)
    }
}
