/*
 * ListChannelsResponse carries a list of PChannel entries and a maxDiscount string across Parcels.
 * writeToParcel writes the list first and then the string, and the Parcel constructor reads them
 * back in that order through CREATOR.
 */
package libx.android.billing.base.model.api

import android.os.Parcel
import android.os.Parcelable
import libx.android.billing.base.utils.marshalListChannelsResponse

data class ListChannelsResponse(
    var channels: List<PChannel> = listOf(),
    var maxDiscount: String = "",//优惠最大减免
) : Parcelable {

    /**
     * createTypedArrayList rebuilds each element with PChannel.CREATOR, pairing with
     * writeTypedList below. A null list falls back to an empty one, and a null string falls back
     * to "".
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(PChannel.CREATOR) ?: listOf(),
        parcel.readString() ?: "",
    ) {
    }

    override fun toString(): String {
        return marshalListChannelsResponse(this)
    }

    /**
     * The list must stay ahead of maxDiscount to match the constructor's read order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(channels)
        parcel.writeString(maxDiscount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ListChannelsResponse> {
        override fun createFromParcel(parcel: Parcel): ListChannelsResponse {
            return ListChannelsResponse(parcel)
        }

        override fun newArray(size: Int): Array<ListChannelsResponse?> {
            return arrayOfNulls(size)
        }
    }
}
