package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

/**
 * Live statistics samples newer than a client's serial: one time per sample, and [values] holds
 * the sample's metrics one after another.
 */
class LiveStatsBatch(
    val session: Long,
    val serial: Long,
    val times: LongArray,
    val values: FloatArray,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(session)
        parcel.writeLong(serial)
        parcel.writeLongArray(times)
        parcel.writeFloatArray(values)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LiveStatsBatch> = object : Parcelable.Creator<LiveStatsBatch> {
            override fun createFromParcel(parcel: Parcel) = LiveStatsBatch(
                parcel.readLong(), parcel.readLong(), parcel.createLongArray()!!, parcel.createFloatArray()!!,
            )

            override fun newArray(size: Int): Array<LiveStatsBatch?> = arrayOfNulls(size)
        }
    }
}
