/*
 * Wraps one Go-side AutoSelectorMember record so Java can read and write its fields. Every
 * accessor is a native call to the Go object named by refnum, and no field value is kept in Java.
 * A wrapper either asks Go for a new object (public constructor) or adopts a refnum Go already
 * holds (package-private constructor). Both register the wrapper with Seq. equals, hashCode and
 * toString read the current values through the native getters, so their results follow any later
 * setter call.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class AutoSelectorMember implements Seq.Proxy {
  static { io.dravotia.mobile.Mobile.touch(); }
  
  // internal variable used by Go to keep track of the underlying Go object
  public final int refnum;
  
  /**
   * Asks Go to create a new object and returns its reference number; only the public constructor
   * below calls it.
   */
  private static native int __New();

  /**
   * Adopts an object Go already holds, named by refnum, instead of allocating one; being
   * package-private, only code in this package can wrap existing references this way.
   */
  AutoSelectorMember(int refnum) {
    this.refnum = refnum;
    // Registering with Seq ties the Go reference to this wrapper; without it the Go object would
    // not be tracked from Java.
    Seq.trackGoRef(refnum, this);
  }
  
  // Seq.Proxy implementation, used by Go for tracking this object's lifecycle.
  
  @Override public final int incRefnum() {
    // Counts one more Go-side reference to this object, then returns the refnum unchanged.
    Seq.incGoRef(refnum, AutoSelectorMember.this);
    return refnum;
  }
  
  /**
   * Equality is by value, not by refnum: wrappers of two different Go objects are equal when all
   * 29 fields match. Each field is fetched natively on both sides, so a full match costs 58 native
   * reads.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof AutoSelectorMember)) {
      return false;
    }
    AutoSelectorMember that = (AutoSelectorMember)o;

    // Strings compare null-safely: both null counts as a match, exactly one null does not, and
    // otherwise String.equals decides; State and LastError repeat this pattern.
    java.lang.String thisTag = getTag();
    java.lang.String thatTag = that.getTag();
    if (thisTag == null) {
        if (thatTag != null) {
            return false;
        }
    } else {
        if (!thisTag.equals(thatTag)) {
            return false;
        }
    }
    java.lang.String thisState = getState();
    java.lang.String thatState = that.getState();
    if (thisState == null) {
        if (thatState != null) {
            return false;
        }
    } else {
        if (!thisState.equals(thatState)) {
            return false;
        }
    }
    java.lang.String thisLastError = getLastError();
    java.lang.String thatLastError = that.getLastError();
    if (thisLastError == null) {
        if (thatLastError != null) {
            return false;
        }
    } else {
        if (!thisLastError.equals(thatLastError)) {
            return false;
        }
    }
    // The other 26 fields are primitives compared with ==, chained with && so the first mismatch
    // stops further native reads.
    return getRank() == that.getRank() && getSelected() == that.getSelected() && getSelectedUDP() == that.getSelectedUDP() && getQualified() == that.getQualified() && getActive() == that.getActive() && getAverageMs() == that.getAverageMs() && getDeviationMs() == that.getDeviationMs() && getMinMs() == that.getMinMs() && getMaxMs() == that.getMaxMs() && getSamples() == that.getSamples() && getFailures() == that.getFailures() && getProbes() == that.getProbes() && getDialTotal() == that.getDialTotal() && getDialFail() == that.getDialFail() && getLastOkMs() == that.getLastOkMs() && getLastProbeMs() == that.getLastProbeMs() && getCooldownUntilMs() == that.getCooldownUntilMs() && getPriority() == that.getPriority() && getStreak() == that.getStreak() && getLastFailureMs() == that.getLastFailureMs() && getFirstByteMs() == that.getFirstByteMs() && getPassiveAnswered() == that.getPassiveAnswered() && getPassiveFailed() == that.getPassiveFailed() && getRecentAnswered() == that.getRecentAnswered() && getRecentFailed() == that.getRecentFailed() && getSuspectUntilMs() == that.getSuspectUntilMs();
  }
  
  @Override public int hashCode() {
    // Hashes the same 29 fields that equals compares, boxed into an array, so equal members get
    // equal hashes; the values are read live, so the hash changes once a setter changes any of
    // them.
    return Arrays.hashCode(new Object[] {getTag(), getRank(), getState(), getSelected(), getSelectedUDP(), getQualified(), getActive(), getAverageMs(), getDeviationMs(), getMinMs(), getMaxMs(), getSamples(), getFailures(), getProbes(), getDialTotal(), getDialFail(), getLastOkMs(), getLastProbeMs(), getCooldownUntilMs(), getLastError(), getPriority(), getStreak(), getLastFailureMs(), getFirstByteMs(), getPassiveAnswered(), getPassiveFailed(), getRecentAnswered(), getRecentFailed(), getSuspectUntilMs()});
  }
  
  @Override public java.lang.String toString() {
    StringBuilder b = new StringBuilder();
    // Each field is written as Name:value plus a comma, the last one included, and a null string
    // prints as null; e.g. Tag "a" and Rank 1 give
    // AutoSelectorMember{Tag:a,Rank:1,...,SuspectUntilMs:0,}.
    b.append("AutoSelectorMember").append("{");
    b.append("Tag:").append(getTag()).append(",");
    b.append("Rank:").append(getRank()).append(",");
    b.append("State:").append(getState()).append(",");
    b.append("Selected:").append(getSelected()).append(",");
    b.append("SelectedUDP:").append(getSelectedUDP()).append(",");
    b.append("Qualified:").append(getQualified()).append(",");
    b.append("Active:").append(getActive()).append(",");
    b.append("AverageMs:").append(getAverageMs()).append(",");
    b.append("DeviationMs:").append(getDeviationMs()).append(",");
    b.append("MinMs:").append(getMinMs()).append(",");
    b.append("MaxMs:").append(getMaxMs()).append(",");
    b.append("Samples:").append(getSamples()).append(",");
    b.append("Failures:").append(getFailures()).append(",");
    b.append("Probes:").append(getProbes()).append(",");
    b.append("DialTotal:").append(getDialTotal()).append(",");
    b.append("DialFail:").append(getDialFail()).append(",");
    b.append("LastOkMs:").append(getLastOkMs()).append(",");
    b.append("LastProbeMs:").append(getLastProbeMs()).append(",");
    b.append("CooldownUntilMs:").append(getCooldownUntilMs()).append(",");
    b.append("LastError:").append(getLastError()).append(",");
    b.append("Priority:").append(getPriority()).append(",");
    b.append("Streak:").append(getStreak()).append(",");
    b.append("LastFailureMs:").append(getLastFailureMs()).append(",");
    b.append("FirstByteMs:").append(getFirstByteMs()).append(",");
    b.append("PassiveAnswered:").append(getPassiveAnswered()).append(",");
    b.append("PassiveFailed:").append(getPassiveFailed()).append(",");
    b.append("RecentAnswered:").append(getRecentAnswered()).append(",");
    b.append("RecentFailed:").append(getRecentFailed()).append(",");
    b.append("SuspectUntilMs:").append(getSuspectUntilMs()).append(",");
    return b.append("}").toString();
  }
  
  /**
   * Creates a new Go object through __New and registers it, so its fields start with Go's initial
   * values.
   */
  public AutoSelectorMember() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Each get/set pair reads or writes one field of the Go object directly; nothing is cached, so a
   * get sees a set made through any wrapper of the same refnum.
   */
  public final native java.lang.String getTag();
  public final native void setTag(java.lang.String v);
  
  public final native int getRank();
  public final native void setRank(int v);
  
  public final native java.lang.String getState();
  public final native void setState(java.lang.String v);
  
  public final native boolean getSelected();
  public final native void setSelected(boolean v);
  
  public final native boolean getSelectedUDP();
  public final native void setSelectedUDP(boolean v);
  
  public final native boolean getQualified();
  public final native void setQualified(boolean v);
  
  public final native boolean getActive();
  public final native void setActive(boolean v);
  
  public final native int getAverageMs();
  public final native void setAverageMs(int v);
  
  public final native int getDeviationMs();
  public final native void setDeviationMs(int v);
  
  public final native int getMinMs();
  public final native void setMinMs(int v);
  
  public final native int getMaxMs();
  public final native void setMaxMs(int v);
  
  public final native int getSamples();
  public final native void setSamples(int v);
  
  public final native int getFailures();
  public final native void setFailures(int v);
  
  public final native int getProbes();
  public final native void setProbes(int v);
  
  public final native int getDialTotal();
  public final native void setDialTotal(int v);
  
  public final native int getDialFail();
  public final native void setDialFail(int v);
  
  /**
   * These long accessors carry 64-bit values, unlike the int ones above, so reading them into an
   * int would narrow them.
   */
  public final native long getLastOkMs();
  public final native void setLastOkMs(long v);
  
  public final native long getLastProbeMs();
  public final native void setLastProbeMs(long v);
  
  public final native long getCooldownUntilMs();
  public final native void setCooldownUntilMs(long v);
  
  public final native java.lang.String getLastError();
  public final native void setLastError(java.lang.String v);
  
  public final native int getPriority();
  public final native void setPriority(int v);
  
  public final native int getStreak();
  public final native void setStreak(int v);
  
  public final native long getLastFailureMs();
  public final native void setLastFailureMs(long v);
  
  public final native int getFirstByteMs();
  public final native void setFirstByteMs(int v);
  
  public final native int getPassiveAnswered();
  public final native void setPassiveAnswered(int v);
  
  public final native int getPassiveFailed();
  public final native void setPassiveFailed(int v);
  
  public final native int getRecentAnswered();
  public final native void setRecentAnswered(int v);
  
  public final native int getRecentFailed();
  public final native void setRecentFailed(int v);
  
  public final native long getSuspectUntilMs();
  public final native void setSuspectUntilMs(long v);
  
}
