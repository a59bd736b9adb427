package io.nekohasekai.sagernet.bg.test

import android.os.Parcel
import android.os.Parcelable

/**
 * What a test session runs: the kind of test and the profile ids it covers; [testCurrent] marks a
 * session that tests through the running service.
 */
class TestSpec(
    val kind: Int,
    val ids: LongArray,
    val testCurrent: Boolean = false,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(kind)
        parcel.writeLongArray(ids)
        parcel.writeInt(if (testCurrent) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TestSpec> = object : Parcelable.Creator<TestSpec> {
            override fun createFromParcel(parcel: Parcel) =
                TestSpec(parcel.readInt(), parcel.createLongArray()!!, parcel.readInt() != 0)

            override fun newArray(size: Int): Array<TestSpec?> = arrayOfNulls(size)
        }
    }
}
