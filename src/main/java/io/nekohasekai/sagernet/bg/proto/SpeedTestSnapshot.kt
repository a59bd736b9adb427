package io.nekohasekai.sagernet.bg.proto

import android.os.Parcel
import android.os.Parcelable

/**
 * Progress of a running speed test as a test session reports it: the profile [id], the speed-test
 * [server], the rates so far ("12.3 Mbps") and the bytes moved in each direction.
 */
class SpeedTestSnapshot(
    val id: Long = 0,
    val server: String = "",
    val dlSpeed: String = "",
    val ulSpeed: String = "",
    val dlBytes: Long = 0,
    val ulBytes: Long = 0,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(server)
        parcel.writeString(dlSpeed)
        parcel.writeString(ulSpeed)
        parcel.writeLong(dlBytes)
        parcel.writeLong(ulBytes)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpeedTestSnapshot> = object : Parcelable.Creator<SpeedTestSnapshot> {
            override fun createFromParcel(parcel: Parcel) = SpeedTestSnapshot(
                parcel.readLong(), parcel.readString().orEmpty(), parcel.readString().orEmpty(),
                parcel.readString().orEmpty(), parcel.readLong(), parcel.readLong(),
            )

            override fun newArray(size: Int): Array<SpeedTestSnapshot?> = arrayOfNulls(size)
        }
    }
}
