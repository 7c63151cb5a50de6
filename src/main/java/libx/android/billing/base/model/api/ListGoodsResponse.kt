/*
 * ListGoodsResponse wraps a list of Goods so it can pass through a Parcel. writeToParcel and the
 * Parcel constructor handle it as one typed list, and each element goes through Goods' own parcel
 * logic.
 */
package libx.android.billing.base.model.api

import android.os.Parcel
import android.os.Parcelable
import libx.android.billing.base.utils.marshalListGoodsResponse

data class ListGoodsResponse(
    var goods: List<Goods> = listOf()
) : Parcelable {

    /**
     * Goods.CREATOR rebuilds each element, so the fields come back in Goods' write order. A null
     * list becomes an empty list.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(Goods.CREATOR) ?: listOf(),
    ) {
    }

    override fun toString(): String {
        return marshalListGoodsResponse(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(goods)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ListGoodsResponse> {
        override fun createFromParcel(parcel: Parcel): ListGoodsResponse {
            return ListGoodsResponse(parcel)
        }

        override fun newArray(size: Int): Array<ListGoodsResponse?> {
            return arrayOfNulls(size)
        }
    }
}
