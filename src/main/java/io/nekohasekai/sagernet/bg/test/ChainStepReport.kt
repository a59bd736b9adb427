/*
 * Bundles a report's error text, invalid hop numbers, landing and abort flags, and step results
 * into a Parcelable. CREATOR must read fields in exactly the order writeToParcel writes them,
 * because a Parcel is read by position.
 */
package io.nekohasekai.sagernet.bg.test

import android.os.Parcel
import android.os.Parcelable

class ChainStepReport(
    val error: String = "",
    val invalidHops: IntArray = intArrayOf(),
    val hasLanding: Boolean = false,
    val aborted: Boolean = false,
    val results: List<ChainStepResult> = emptyList(),
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChainStepReport> = object : Parcelable.Creator<ChainStepReport> {
            override fun createFromParcel(parcel: Parcel): ChainStepReport = ChainStepReport(
                error = parcel.readString().orEmpty(),
                invalidHops = parcel.createIntArray() ?: intArrayOf(),
                hasLanding = parcel.readInt() != 0,
                aborted = parcel.readInt() != 0,
                results = List(parcel.readInt()) { ChainStepResult.CREATOR.createFromParcel(parcel) },
            )

            override fun newArray(size: Int): Array<ChainStepReport?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(error)
        parcel.writeIntArray(invalidHops)
        parcel.writeInt(if (hasLanding) 1 else 0)
        parcel.writeInt(if (aborted) 1 else 0)
        parcel.writeInt(results.size)
        results.forEach { it.writeToParcel(parcel, flags) }
    }
}
