/*
 * Goods is a Parcelable data record of eight strings and two ints, all defaulting to empty or
 * zero. writeToParcel flattens it field by field, the Parcel constructor rebuilds it in the same
 * order, and CREATOR links that constructor to Android's unparceling. toString hands the object to
 * marshalGoods.
 */
package libx.android.billing.base.model.api

import android.os.Parcel
import android.os.Parcelable
import libx.android.billing.base.utils.marshalGoods

data class Goods(
    var name: String = "",
    var goodsId: Int = 0,
    var channelProductId: String = "",
    var desc: String = "",
    var priceDesc: String = "",
    var discount: String = "",
    var tags: String = "",
    var ticket: String = "",
    var catagory: Int = 0,
    var channelPrice: String = "",
) : Parcelable {

    /**
     * Reads string, int, six strings, int, string, the same order writeToParcel writes them.
     * Reordering or adding a field in only one place shifts every later read. A null string read
     * back becomes "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
    ) {
    }

    override fun toString(): String {
        return marshalGoods(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(goodsId)
        parcel.writeString(channelProductId)
        parcel.writeString(desc)
        parcel.writeString(priceDesc)
        parcel.writeString(discount)
        parcel.writeString(tags)
        parcel.writeString(ticket)
        parcel.writeInt(catagory)
        parcel.writeString(channelPrice)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A companion object named CREATOR shows up as the static CREATOR field that Android looks up
     * to unparcel Goods.
     */
    companion object CREATOR : Parcelable.Creator<Goods> {
        override fun createFromParcel(parcel: Parcel): Goods {
            return Goods(parcel)
        }

        /**
         * Gives an array of the requested size with every slot null, for the framework to fill.
         */
        override fun newArray(size: Int): Array<Goods?> {
            return arrayOfNulls(size)
        }
    }
}
