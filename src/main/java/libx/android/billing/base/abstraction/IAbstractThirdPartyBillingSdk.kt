/*
 * Sets the contract that a third-party billing SDK implementation fulfils, keyed by its channelId.
 * Each suspending operation reports its outcome as a JustResult instead of throwing. Activity
 * results are passed in through onActivityResult, and release ends the instance's use.
 */
package libx.android.billing.base.abstraction

import android.app.Activity
import android.content.Intent
import libx.android.billing.base.model.api.Goods
import libx.android.billing.base.model.api.GoodsKind
import libx.android.billing.base.model.api.QueryPurchasesMode
import libx.android.billing.base.utils.JustResult

interface IAbstractThirdPartyBillingSdk {

    val channelId: Long

    suspend fun isReady(activity: Activity): JustResult<Any>

    suspend fun queryPurchases(mode: QueryPurchasesMode): JustResult<List<IQueryPurchaseWrapper>>

    suspend fun updateGoodsDetails(kind: GoodsKind, goods: List<Goods>): JustResult<Any>

    suspend fun startPurchaseFlow(
        activity: Activity,
        orderId: String,
        channelGoodsId: String,
        uid: String,
        oldSkuToken: String? = null,
        prorationMode: Int = 0,
    ): JustResult<Any>

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun release()
}
