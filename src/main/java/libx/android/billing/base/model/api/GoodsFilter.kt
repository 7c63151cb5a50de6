/*
 * GoodsFilter holds one category number. toString passes it to marshalGoodsFilter, while toJsonObj
 * builds a JSONObject directly.
 */
package libx.android.billing.base.model.api

import libx.android.billing.base.utils.marshalGoodsFilter
import org.json.JSONObject

data class GoodsFilter(
    var catagory:Int
){
    override fun toString(): String {
        return marshalGoodsFilter(this)
    }

    /**
     * Builds a fresh object each call; for example, catagory 3 yields {"catagory":3}.
     */
    fun toJsonObj():JSONObject{
        var jsonObject = JSONObject()
        jsonObject.put("catagory",this.catagory)
        return jsonObject
    }
}
