/*
 * Holds the order and transaction ids returned for a delivery. It is Parcelable, so it can be
 * passed through a Parcel, and toString returns marshalDeliverResponse's output.
 */
package libx.android.billing.base.model.api

import android.os.Parcel
import android.os.Parcelable

import libx.android.billing.base.utils.marshalDeliverResponse

data class DeliverResponse(
    var orderId: String = "",
    var txId: String = ""
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them, and turns a null string into an
     * empty one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun toString(): String = marshalDeliverResponse(this)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(orderId)
            writeString(txId)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeliverResponse> {
        override fun createFromParcel(parcel: Parcel): DeliverResponse {
            return DeliverResponse(parcel)
        }

        override fun newArray(size: Int): Array<DeliverResponse?> {
            return arrayOfNulls(size)
        }
    }
}
