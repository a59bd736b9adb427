/*
 * Holds a diagnostics request as a Go object: three scalar settings reached through native
 * accessors, plus named byte attachments handed to Go.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class DiagnosticsRequest implements Seq.Proxy {
  static { io.dravotia.mobile.Mobile.touch(); }
  
  // internal variable used by Go to keep track of the underlying Go object
  public final int refnum;
  
  private static native int __New();

  DiagnosticsRequest(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  // Seq.Proxy implementation, used by Go for tracking this object's lifecycle.
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, DiagnosticsRequest.this);
    return refnum;
  }
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof DiagnosticsRequest)) {
      return false;
    }
    DiagnosticsRequest that = (DiagnosticsRequest)o;

    // Only the three scalar fields are compared; attachments never take part, so requests that
    // differ only in attachments are equal and hash alike.
    return getDurationMs() == that.getDurationMs() && getContention() == that.getContention() && getTrace() == that.getTrace();
  }
  
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {getDurationMs(), getContention(), getTrace()});
  }
  
  @Override public java.lang.String toString() {
    StringBuilder b = new StringBuilder();
    b.append("DiagnosticsRequest").append("{");
    b.append("DurationMs:").append(getDurationMs()).append(",");
    b.append("Contention:").append(getContention()).append(",");
    b.append("Trace:").append(getTrace()).append(",");
    return b.append("}").toString();
  }
  
  /**
   * Asks Go for a new object and registers the wrapper with Seq; the refnum constructor above
   * wraps an existing one instead.
   */
  public DiagnosticsRequest() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  public final native int getDurationMs();
  public final native void setDurationMs(int v);
  
  public final native boolean getContention();
  public final native void setContention(boolean v);
  
  public final native boolean getTrace();
  public final native void setTrace(boolean v);
  
  /**
   * Passes a name and a byte array to the Go object; nothing is returned, and no getter here reads
   * attachments back.
   */
  public native void addAttachment(java.lang.String name, byte[] data);
  
}
