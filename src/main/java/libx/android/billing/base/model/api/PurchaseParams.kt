/*
 * Carries the inputs of one purchase request: channel and method ids, the goods, and whether it is
 * a consumable or a subscription buy. The companion builders fill these fields. Only
 * buildChangeSubscribe sets the old purchase token and replace mode; otherwise they keep their
 * empty and zero defaults.
 */
package libx.android.billing.base.model.api

class PurchaseParams {
    var channelId: Long = 0
    var methodId: String = ""
    var goods: Goods? = null
    var goodsKind: GoodsKind = GoodsKind.CONSUMABLE
    var oldSkuPurchaseToken: String = ""
    var replaceSkusProrationMode: Int = 0 // Subscription switch charging mode

    override fun toString(): String {
        // goods is nullable, so a bare PurchaseParams() with no goods set prints goodsId:null
        // here.
        return "{channelId:$channelId, methodId:$methodId, goodsId:${goods?.goodsId}, goodsKind:$goodsKind, oldSku:$oldSkuPurchaseToken, replaceMode:$replaceSkusProrationMode}"
    }

    companion object {
        fun buildConsumable(channelId: Long, methodId: String, goods: Goods): PurchaseParams {
            val params = PurchaseParams()
            params.channelId = channelId
            params.methodId = methodId
            params.goods = goods
            params.goodsKind = GoodsKind.CONSUMABLE
            return params
        }

        fun buildSubscribe(channelId: Long, methodId: String, goods: Goods): PurchaseParams {
            val params = PurchaseParams()
            params.channelId = channelId
            params.methodId = methodId
            params.goods = goods
            params.goodsKind = GoodsKind.SUBSCRIBE
            return params
        }

        /**
         * Used to switch subscriptions: oldToken identifies the purchase being replaced, and
         * replaceMode is stored as given, with no range check.
         */
        fun buildChangeSubscribe(
            channelId: Long,
            methodId: String,
            goods: Goods,
            oldToken: String,
            replaceMode: Int
        ): PurchaseParams {
            val params = PurchaseParams()
            params.channelId = channelId
            params.methodId = methodId
            params.goods = goods
            params.goodsKind = GoodsKind.SUBSCRIBE
            params.oldSkuPurchaseToken = oldToken
            params.replaceSkusProrationMode = replaceMode
            return params
        }
    }
}
