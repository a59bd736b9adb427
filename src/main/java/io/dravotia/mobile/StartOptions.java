/*
 * Java proxy for a set of start options held in native memory under refnum: core and Xray
 * configuration strings, an outbound DNS strategy, a lazy-start flag and two integer idle values.
 * Each property is written and read through a native setter and getter pair. equals, hashCode and
 * toString work only on those seven getter-backed properties, not on refnum.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class StartOptions implements Seq.Proxy
{
	static { Mobile.touch(); }
	public final int refnum;

	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return (refnum);
  }

	/**
	 * Wraps an existing native object by its refnum instead of allocating a new one with __New.
	 */
	public StartOptions(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public StartOptions() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	private static native int __New();
	
	public final native void setCoreConfig(String v);
	public final native String getCoreConfig();
	public final native void setNeedXray(boolean v);
	public final native boolean getNeedXray();
	public final native void setXrayConfig(String v);
	public final native String getXrayConfig();
	public final native void setXrayOutboundDNSStrategy(String v);
	public final native String getXrayOutboundDNSStrategy();
	public final native void setXrayLazyStart(boolean v);
	public final native boolean getXrayLazyStart();
	public final native void setXrayIdleSeconds(int v);
	public final native int getXrayIdleSeconds();
	public final native void setXrayFullIdleSeconds(int v);
	public final native int getXrayFullIdleSeconds();
	/**
	 * The only non-final native method here; it has no getter, and equals, hashCode and toString
	 * call only the seven property getters.
	 */
	public native void addXrayFullConfig(String tag);

	/**
	 * Compares the seven properties by value, strings null-safely, so separate native objects with
	 * equal settings are equal.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof StartOptions)) {
			return false;
		}
		StartOptions that = (StartOptions)o;
		String v0 = this.getCoreConfig();
		String v1 = that.getCoreConfig();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		if (this.getNeedXray() != that.getNeedXray()) { return false; }
		v0 = this.getXrayConfig();
		v1 = that.getXrayConfig();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		v0 = this.getXrayOutboundDNSStrategy();
		v1 = that.getXrayOutboundDNSStrategy();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		if (this.getXrayLazyStart() != that.getXrayLazyStart()) { return false; }
		if (this.getXrayIdleSeconds() != that.getXrayIdleSeconds()) { return false; }
		if (this.getXrayFullIdleSeconds() != that.getXrayFullIdleSeconds()) { return false; }
		return true;
	}

	/**
	 * Boxes the two booleans and two ints into the array so that Arrays.hashCode hashes them
	 * alongside the three strings, matching the properties equals checks.
	 */
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {getCoreConfig(), getNeedXray(), getXrayConfig(), getXrayOutboundDNSStrategy(), getXrayLazyStart(), getXrayIdleSeconds(), getXrayFullIdleSeconds()});
	}

	/**
	 * Output ends with a comma before the brace, for example
	 * StartOptions{CoreConfig:null,NeedXray:false,...,XrayFullIdleSeconds:0,}.
	 */
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("StartOptions").append("{");
		b.append("CoreConfig:").append(getCoreConfig()).append(",");
		b.append("NeedXray:").append(getNeedXray()).append(",");
		b.append("XrayConfig:").append(getXrayConfig()).append(",");
		b.append("XrayOutboundDNSStrategy:").append(getXrayOutboundDNSStrategy()).append(",");
		b.append("XrayLazyStart:").append(getXrayLazyStart()).append(",");
		b.append("XrayIdleSeconds:").append(getXrayIdleSeconds()).append(",");
		b.append("XrayFullIdleSeconds:").append(getXrayFullIdleSeconds()).append(",");
		return b.append("}").toString();
	}
}
