package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

/** Traffic counters of one profile: bytes sent ([tx]) and received ([rx]). */
class TrafficData(
    val id: Long,
    val tx: Long,
    val rx: Long,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(tx)
        parcel.writeLong(rx)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrafficData> = object : Parcelable.Creator<TrafficData> {
            override fun createFromParcel(parcel: Parcel) =
                TrafficData(parcel.readLong(), parcel.readLong(), parcel.readLong())

            override fun newArray(size: Int): Array<TrafficData?> = arrayOfNulls(size)
        }
    }
}
