/*
 * Java proxy for a speed-test result record whose fields live in native memory behind the integer
 * refnum and are reached only through the native getters and setters. Both constructors register
 * the proxy with Seq.trackGoRef: one wraps an existing refnum, the other obtains a fresh one from
 * __New. equals, hashCode and toString read every field back through those getters, so they
 * reflect the current native values rather than object identity.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class SpeedTestResult implements Seq.Proxy
{
	static { Mobile.touch(); }
	public final int refnum;

	/**
	 * Increments the Seq reference count for refnum with this proxy attached, and returns the same
	 * refnum so callers can pass it on as a handle.
	 */
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return (refnum);
  }

	/**
	 * Wraps an object that already has a refnum; no new native record is created.
	 */
	public SpeedTestResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public SpeedTestResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	private static native int __New();
	
	public final native String getTag();
	public final native void setTag(String v);
	public final native String getDlSpeed();
	public final native void setDlSpeed(String v);
	public final native String getUlSpeed();
	public final native void setUlSpeed(String v);
	public final native long getDlBytes();
	public final native void setDlBytes(long v);
	public final native long getUlBytes();
	public final native void setUlBytes(long v);
	public final native String getServerName();
	public final native void setServerName(String v);

	public final native String getServerCountry();
	public final native void setServerCountry(String v);
	public final native int getLatency();
	public final native void setLatency(int v);
	public final native String getError();
	public final native void setError(String v);
	public final native boolean getRunning();
	public final native void setRunning(boolean v);
	public final native boolean getCancelled();
	public final native void setCancelled(boolean v);

	/**
	 * Two distinct proxies with equal field values are equal; strings compare null-safely, so null
	 * matches only null, and numbers and booleans compare by value.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof SpeedTestResult)) {
			return false;
		}
		SpeedTestResult that = (SpeedTestResult)o;
		String v0 = this.getTag();
		String v1 = that.getTag();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		v0 = this.getDlSpeed();
		v1 = that.getDlSpeed();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		v0 = this.getUlSpeed();
		v1 = that.getUlSpeed();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		if (this.getDlBytes() != that.getDlBytes()) { return false; }
		if (this.getUlBytes() != that.getUlBytes()) { return false; }
		v0 = this.getServerName();
		v1 = that.getServerName();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		v0 = this.getServerCountry();
		v1 = that.getServerCountry();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		if (this.getLatency() != that.getLatency()) { return false; }
		v0 = this.getError();
		v1 = that.getError();
		if (v0 == null ? v1 != null : !v0.equals(v1)) { return false; }
		if (this.getRunning() != that.getRunning()) { return false; }
		if (this.getCancelled() != that.getCancelled()) { return false; }
		return true;
	}

	/**
	 * Hashes the same eleven fields that equals compares, though in a different order, so equal
	 * results produce equal hashes.
	 */
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {getTag(), getDlSpeed(), getUlSpeed(), getLatency(), getServerName(), getServerCountry(), getError(), getCancelled(), getDlBytes(), getUlBytes(), getRunning()});
	}

	/**
	 * Produces, for example, SpeedTestResult{Tag:a,DlSpeed:null,...,Running:false,}, where null
	 * strings print as null and a comma is left before the closing brace.
	 */
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("SpeedTestResult").append("{");
		b.append("Tag:").append(getTag()).append(",");
		b.append("DlSpeed:").append(getDlSpeed()).append(",");
		b.append("UlSpeed:").append(getUlSpeed()).append(",");
		b.append("Latency:").append(getLatency()).append(",");
		b.append("ServerName:").append(getServerName()).append(",");
		b.append("ServerCountry:").append(getServerCountry()).append(",");
		b.append("Error:").append(getError()).append(",");
		b.append("Cancelled:").append(getCancelled()).append(",");
		b.append("DlBytes:").append(getDlBytes()).append(",");
		b.append("UlBytes:").append(getUlBytes()).append(",");
		b.append("Running:").append(getRunning()).append(",");
		return b.append("}").toString();
	}
}
