/*
 * Wraps the order id returned by an order-state update and makes it Parcelable. Its single string
 * is written and read back in the same slot, and toString delegates to
 * marshalUpdateOrderStateResponse.
 */
package libx.android.billing.base.model.api

import android.os.Parcel
import android.os.Parcelable
import libx.android.billing.base.utils.marshalUpdateOrderStateResponse

data class UpdateOrderStateResponse(
    var orderId: String
) : Parcelable {
    /**
     * A null string read from the parcel becomes "", so orderId stays non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: ""
    )

    override fun toString(): String {
        return marshalUpdateOrderStateResponse(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UpdateOrderStateResponse> {
        override fun createFromParcel(parcel: Parcel): UpdateOrderStateResponse {
            return UpdateOrderStateResponse(parcel)
        }

        override fun newArray(size: Int): Array<UpdateOrderStateResponse?> {
            return arrayOfNulls(size)
        }
    }
}
