/*
 * Holds one payment channel entry (name, icon, discount, numeric channel id, method id) and lets
 * it be passed between Android components as a Parcel. writeToParcel and the Parcel constructor
 * must use the same field order, CREATOR rebuilds instances from that stream, and toString
 * delegates to marshalPChannel.
 */
package libx.android.billing.base.model.api

import android.os.Parcel
import android.os.Parcelable
import libx.android.billing.base.utils.marshalPChannel

data class PChannel(
    var name: String = "",
    var icon: String = "",
    var discount: String = "",
    var channelId: Long = 0,
    var methodId: String = ""
) : Parcelable {
    // Field order must match writeToParcel
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString() ?: ""
    )

    override fun toString(): String {
        return marshalPChannel(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeString(discount)
        parcel.writeLong(channelId)
        parcel.writeString(methodId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android Parcelable mechanism finds it as the required static creator
     * field.
     */
    companion object CREATOR : Parcelable.Creator<PChannel> {
        override fun createFromParcel(parcel: Parcel): PChannel {
            return PChannel(parcel)
        }

        override fun newArray(size: Int): Array<PChannel?> {
            return arrayOfNulls(size)
        }
    }
}
