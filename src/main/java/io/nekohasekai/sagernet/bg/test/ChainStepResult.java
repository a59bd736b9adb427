/*
 * An immutable Parcelable result for one hop of a chain test, carrying the hop value, an alone
 * flag, a latency and an error string. writeToParcel flattens it and the nested Creator rebuilds
 * it, so both must keep the same field order.
 */
package io.nekohasekai.sagernet.bg.test;

import android.os.Parcel;
import android.os.Parcelable;

public final class ChainStepResult implements Parcelable {

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ChainStepResult> CREATOR = new Creator();
    private final boolean alone;
    private final int hop;
    private final String error;
    private final int latency;

    public ChainStepResult(int hop, boolean alone, int latency, String error) {
        this.hop = hop;
        this.alone = alone;
        this.latency = latency;
        this.error = error;
    }

    public int describeContents() {
        return 0;
    }

    public final boolean getAlone() {
        return this.alone;
    }

    public final String getError() {
        return this.error;
    }

    public final int getHop() {
        return this.hop;
    }

    public final int getLatency() {
        return this.latency;
    }

    /**
     * Written in the order hop, alone, latency, error, which differs from the field declaration
     * order; the boolean goes out as 1 or 0 because it is stored as an int.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.hop);
        out.writeInt(this.alone ? 1 : 0);
        out.writeInt(this.latency);
        out.writeString(this.error);
    }

    public static final class Creator implements Parcelable.Creator<ChainStepResult> {
        @Override
        public final ChainStepResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order; any
            // nonzero int reads back as true.
            return new ChainStepResult(in.readInt(), in.readInt() != 0, in.readInt(), in.readString());
        }

        @Override
        public final ChainStepResult[] newArray(int size) {
            return new ChainStepResult[size];
        }
    }
}
