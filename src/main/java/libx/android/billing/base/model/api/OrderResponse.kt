/*
 * OrderResponse holds three strings, orderId, prepUrl and completeNotifyUrl, and makes them
 * Parcelable. writeToParcel writes them in declaration order, the Parcel constructor reads them
 * back in that order, and CREATOR links that constructor to Android's unparceling.
 */
package libx.android.billing.base.model.api

import android.os.Parcel
import android.os.Parcelable
import libx.android.billing.base.utils.marshalOrderResponse

data class OrderResponse(
    var orderId: String = "",
    var prepUrl: String = "",
    var completeNotifyUrl:String = ""
) : Parcelable {
    /**
     * Reads the three strings in the order orderId, prepUrl, completeNotifyUrl. If this order
     * drifts from writeToParcel, the values land in the wrong fields. A null becomes "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    ) {

    }

    override fun toString(): String {
        return marshalOrderResponse(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderId)
        parcel.writeString(prepUrl)
        parcel.writeString(completeNotifyUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderResponse> {
        override fun createFromParcel(parcel: Parcel): OrderResponse {
            return OrderResponse(parcel)
        }

        override fun newArray(size: Int): Array<OrderResponse?> {
            return arrayOfNulls(size)
        }
    }
}
