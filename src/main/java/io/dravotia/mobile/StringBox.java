/*
 * Single-string proxy whose value is stored natively under refnum and read or written through
 * getValue and setValue; equality and hashing follow the current value.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class StringBox implements Seq.Proxy
{
	static { Mobile.touch(); }
	public final int refnum;

	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return (refnum);
  }

	public StringBox(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public StringBox() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	private static native int __New();
	
	public final native String getValue();
	public final native void setValue(String v);

	/**
	 * Two boxes are equal when both values are null or both are equal strings, whatever their
	 * refnums.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof StringBox)) {
			return false;
		}
		StringBox that = (StringBox)o;
		String v0 = this.getValue();
		String v1 = that.getValue();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		return true;
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {getValue()});
	}

	/**
	 * Prints, for example, StringBox{Value:abc,} with a trailing comma.
	 */
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("StringBox").append("{");
		b.append("Value:").append(getValue()).append(",");
		return b.append("}").toString();
	}
}
