package io.nekohasekai.sagernet.bg.proto

import android.os.Parcel
import android.os.Parcelable

/** Progress of a running speed test as a test session reports it. */
class SpeedTestSnapshot : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpeedTestSnapshot> = object : Parcelable.Creator<SpeedTestSnapshot> {
            override fun createFromParcel(parcel: Parcel) = SpeedTestSnapshot()

            override fun newArray(size: Int): Array<SpeedTestSnapshot?> = arrayOfNulls(size)
        }
    }
}
