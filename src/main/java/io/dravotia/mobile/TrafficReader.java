/*
 * Proxy for a native reader object identified by refnum whose only operation is read, which
 * returns a byte array from native code.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class TrafficReader implements Seq.Proxy
{
	static { Mobile.touch(); }
	public final int refnum;

	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return (refnum);
  }

	public TrafficReader(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public TrafficReader() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	private static native int __New();
	
	public native byte[] read();

	/**
	 * With no readable properties, every TrafficReader equals every other, and hashCode returns
	 * Arrays.hashCode of an empty array, which is 1 for all.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof TrafficReader)) {
			return false;
		}
		TrafficReader that = (TrafficReader)o;
		return true;
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TrafficReader").append("{");
		return b.append("}").toString();
	}
}
