/*
 * Robolectric tests for JustPay against a local stub pay-platform server loaded from a JSON data
 * file. Setup starts the server and the activity, sends justpay init with the server's address,
 * and waits for the init_goods message that marks the end of goods loading. Teardown shuts JustPay
 * down, then stops the server. The tests cover the goods reported at init, setup after a
 * credential update, the web pay page and its cancel paths, buys that are ignored, and Play orders
 * whose delivery depends on the server's paid state.
 */
package com.unity3d.player

import android.app.Activity
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.io.File
import libx.android.billing.JustPay
import libx.android.billing.JustPayOptions
import libx.android.billing.R
import libx.android.billing.base.model.api.DeliverResponse
import libx.android.billing.base.utils.JustResult
import libx.android.billing.google.GPBillingWrapper
import libx.android.billing.google.PlayState
import libx.android.billing.web.JustWebActivity
import libx.android.billing.web.JustWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pplat.PayPlatformServer

@RunWith(RobolectricTestRunner::class)
class JustPayTest {

    private lateinit var server: PayPlatformServer
    private lateinit var activity: UnityPlayerActivity

    @Before
    fun init() {
        server = PayPlatformServer(File("stubs/pplat/pplat-data.json"), 0)
        server.start()
        activity = Game.start()
        Game.send("justpay", "init", "pcred" to "cred-1", "phost" to server.address(), "uid" to "u1", "did" to "d1")
        // settle keeps idling the main looper, where answers from network threads land, and gives
        // up after its 10-second default.
        assertTrue(Game.settle { Game.messages("justpay", "init_goods").isNotEmpty() })
    }

    @After
    fun stop() {
        JustPay.shutdown()
        server.stop()
    }

    @Test
    fun initTellsTheGameEveryChannelsGoods() {
        val data = Game.messages("justpay", "init_goods").single()
        // The channel ids come in the order 7, then 2. Each channel's goods are listed under its
        // id as a string key.
        assertEquals("[7,2]", data.getJSONArray("channels").toString())
        val web = data.getJSONArray("7")
        assertEquals(listOf(101, 102), (0 until web.length()).map { web.getJSONObject(it).getInt("goodsId") })
        val play = data.getJSONArray("2")
        assertEquals(listOf(201, 202), (0 until play.length()).map { play.getJSONObject(it).getInt("goodsId") })
        // Play answers that billing is unavailable, so the price is the server's description.
        assertEquals("US$0.99", play.getJSONObject(0).getString("gPrice"))
    }

    @Test
    fun aCredentialGivenBeforeSetupLeavesSetupToRun() {
        // Shutdown clears the setup from init. The test checks that a credential update made
        // before setup does not stop setup from creating the API.
        JustPay.shutdown()
        JustPay.updateCredential("cred-2")
        JustPay.setup(JustPayOptions.Builder().appContext(activity).apiHost(server.address()).build())
        assertNotNull(JustPay.api)
    }

    private fun buy(goodsId: String, channelId: String) {
        Game.send("justpay", "buy", "goods_id" to goodsId, "channel_id" to channelId)
    }

    @Test
    fun webBuyOpensThePayPageWhichCloseAndBackCancel() {
        buy("102", "7")
        // The pay page only opens after the order comes back from the server, hence the settle.
        assertTrue(Game.settle { shadowOf(activity).peekNextStartedActivity() != null })
        val intent = shadowOf(activity).nextStartedActivity
        val order = server.lastOrder()
        assertEquals("1200 coins", order.goods.getString("name"))
        // The page URL is the server address, then /pay/, then the order id.
        assertEquals(server.address() + "/pay/" + order.orderId, intent.getStringExtra(JustWebActivity.KEY_URL))

        val page = Robolectric.buildActivity(JustWebActivity::class.java, intent).setup().get()
        val webView = page.findViewById<JustWebView>(R.id.webView)!!
        assertEquals(intent.getStringExtra(JustWebActivity.KEY_URL), shadowOf(webView).lastLoadedUrl)
        // The page load carries an Accept-Language header among its extra headers.
        assertTrue(shadowOf(webView).lastAdditionalHttpHeaders.containsKey("Accept-Language"))
        val toolbar = page.findViewById<Toolbar>(R.id.toolBar)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)

        val again = Robolectric.buildActivity(JustWebActivity::class.java, intent).setup().get()
        // Back has the same effect as the close button.
        again.onBackPressed()
        assertTrue(again.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
    }

    @Test
    fun buyOfGoodsNotLoadedDoesNothing() {
        // Goods 103 is not in channel 7's list and channel 9 was never loaded, so neither buy
        // places an order.
        buy("103", "7")
        buy("101", "9")
        // There is no event to wait for, so a fixed pause gives a wrong order time to reach the
        // server before the check.
        Thread.sleep(300)
        Game.idle()
        assertNull(server.lastOrder())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun playBuyPlacesTheOrderAndFailsWithoutPlay() {
        buy("201", "2")
        // The order is placed with the server before the Play step fails and logs its failure line
        // under JustPay.
        assertTrue(Game.settle { Game.logs("JustPay").any { it.startsWith("交易失败") } })
        // The order records the goods' Play product id, coins_100 for goods 201.
        assertEquals("coins_100", server.lastOrder().goods.getString("channelProductId"))
    }

    /**
     * Builds a Play Purchase from its JSON form with purchaseState 0 and acknowledged false. The
     * token is used both as the order id suffix and as the purchase token.
     */
    private fun purchase(token: String, sku: String) = Purchase(
        """{"orderId":"GPA.$token","packageName":"com.zendarel.match3","productId":"$sku","purchaseTime":1,""" +
            """"purchaseState":0,"purchaseToken":"$token","acknowledged":false}""", "signature"
    )

    @Test
    fun paidPlayPurchaseIsDeliveredAndConsumedAndUnpaidIsRefused() {
        val errors = mutableListOf<JustResult<Any>>()
        val listener = JustPay.listener!!
        // Wraps the installed listener so errors are recorded and still passed on.
        JustPay.listener = object : JustPay.Listener {
            override fun onPurchasesError(result: JustResult<Any>) {
                errors += result
                listener.onPurchasesError(result)
            }

            override fun onDeliveryResult(result: JustResult<DeliverResponse>) = listener.onDeliveryResult(result)
        }
        // A web purchase of 1200 coins sets the size bucket the delivery reports.
        buy("102", "7")
        assertTrue(Game.settle { shadowOf(activity).nextStartedActivity != null })
        buy("201", "2")
        assertTrue(Game.settle { Game.logs("JustPay").any { it.startsWith("交易失败") } })
        val paid = server.lastOrder()
        // Only this first Play order is marked paid; the later one stays unpaid.
        server.markPaid(paid.orderId)

        // Play took the payment: the order's flow and the product are as Play would have them.
        val play = PlayState(JustPay.thirdPartyBillingSdk as GPBillingWrapper)
        play.addSkuDetails("coins_100", BillingClient.SkuType.INAPP)
        play.addPendingOrder("coins_100", paid.orderId)
        play.update(BillingClient.BillingResponseCode.OK, purchase("token-1", "coins_100"))
        // A successful update for coins_100 must lead to delivery of the paid order and at least
        // four AppsFlyer lines.
        assertTrue(Game.settle { paid.delivered && Game.logs("AppsFlyer").size >= 4 })
        assertTrue(Game.logs("AppsFlyer").any { it.startsWith("event Purchase success") })
        // The size-bucket event is logged after the purchase success event.
        assertTrue(Game.logs("AppsFlyer").last().startsWith("event Middle one change"))
        // The purchase is consumed after delivery, as logged under the Play billing tag.
        assertTrue(Game.settle { Game.logs("Billing.v2.GPBilling").any { it.contains("consumePurchase, 开始") } })

        buy("202", "2")
        // Waits until a new order has replaced the paid one and a second Play failure has been
        // logged.
        assertTrue(Game.settle { server.lastOrder() !== paid && Game.logs("JustPay").count { it.startsWith("交易失败") } == 2 })
        val unpaid = server.lastOrder()
        play.addSkuDetails("coins_3000", BillingClient.SkuType.INAPP)
        play.addPendingOrder("coins_3000", unpaid.orderId)
        play.update(BillingClient.BillingResponseCode.OK, purchase("token-2", "coins_3000"))
        // The unpaid order ends in an error for that order with code 9 and is never delivered.
        assertTrue(Game.settle { errors.any { it.context.orderId == unpaid.orderId } })
        assertEquals(9, errors.last { it.context.orderId == unpaid.orderId }.errorCode)
        assertFalse(unpaid.delivered)
    }
}
