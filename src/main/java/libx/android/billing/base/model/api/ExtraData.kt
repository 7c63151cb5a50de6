/*
 * Holds optional purchase details: currency, price, region and a longitude/latitude pair, each
 * with an empty or zero default. It is Parcelable through the constructor and writeToParcel below,
 * and toString returns marshalExtraData's output.
 */
package libx.android.billing.base.model.api

import android.os.Parcel
import android.os.Parcelable

import libx.android.billing.base.utils.marshalExtraData

data class ExtraData(
    var currency: String = "",
    var price: String = "",
    var region: String = "",
    var longitude: Double = 0.0,
    var latitude: Double = 0.0
) : Parcelable {
    /**
     * Must read in the same order writeToParcel writes; a null string becomes empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readDouble()
    )

    override fun toString(): String = marshalExtraData(this)

    /**
     * Writes three strings, then longitude, then latitude; the Parcel constructor depends on this
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(currency)
            writeString(price)
            writeString(region)
            writeDouble(longitude)
            writeDouble(latitude)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExtraData> {
        override fun createFromParcel(parcel: Parcel): ExtraData {
            return ExtraData(parcel)
        }

        override fun newArray(size: Int): Array<ExtraData?> {
            return arrayOfNulls(size)
        }
    }
}
