/*
 * Declares the payment API: setup with JustPayOptions, update calls that change credential,
 * language, region and location, suspend calls that report outcomes as JustResult, plus
 * activity-result forwarding and shutdown.
 */
package libx.android.billing

import android.app.Activity
import android.content.Intent

import libx.android.billing.base.abstraction.IQueryPurchaseWrapper
import libx.android.billing.base.model.api.Goods
import libx.android.billing.base.model.api.GoodsFilter
import libx.android.billing.base.model.api.GoodsKind
import libx.android.billing.base.model.api.ListChannelsResponse
import libx.android.billing.base.model.api.ListGoodsResponse
import libx.android.billing.base.model.api.OrderResponse
import libx.android.billing.base.model.api.PurchaseParams
import libx.android.billing.base.model.api.QueryPurchasesMode
import libx.android.billing.base.utils.JustResult

interface IJustPay {

    fun setup(options: JustPayOptions)
    /**
     * Takes the same kind of value as JustPayOptions.pcred.
     */
    fun updateCredential(pcred: String)
    /**
     * Unlike the builder setters, lang, region and both coordinates accept null here.
     */
    fun updateLang(lang: String?)
    fun updateRegion(region: String?)
    fun updateLocation(longitude: Double?, latitude: Double?)

    suspend fun updateGoods(goods: List<Goods>, kind: GoodsKind = GoodsKind.CONSUMABLE): JustResult<Any>
    suspend fun queryPurchases(mode: QueryPurchasesMode = QueryPurchasesMode.ALL): JustResult<List<IQueryPurchaseWrapper>>
    suspend fun channels(): JustResult<ListChannelsResponse>
    /**
     * Without explicit arguments the goods kind is CONSUMABLE and no GoodsFilter is applied.
     */
    suspend fun goods(channelId: Long, methodId: String, goodsKind: GoodsKind = GoodsKind.CONSUMABLE, filter: GoodsFilter? = null): JustResult<ListGoodsResponse>
    suspend fun order(params: PurchaseParams): JustResult<OrderResponse>
    /**
     * Needs an OrderResponse, such as the one order returns, together with the PurchaseParams.
     */
    suspend fun purchase(activity: Activity, order: OrderResponse, params: PurchaseParams): JustResult<Any>
    suspend fun orderAndPay(activity: Activity, params: PurchaseParams): JustResult<Any>

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    fun shutdown()
}
