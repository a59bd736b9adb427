/*
 * Wraps one Go-side AutoSelectorStatus record; its fields are read and written only through native
 * calls on the object named by refnum. A wrapper comes from the public constructor, which asks Go
 * for a new object, or from the package-private one, which adopts an existing refnum. Both
 * register it with Seq. equals, hashCode and toString read all 25 scalar fields live, while the
 * per-member records are reached separately through members(), which none of those three methods
 * consult.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class AutoSelectorStatus implements Seq.Proxy {
  static { io.dravotia.mobile.Mobile.touch(); }
  
  // internal variable used by Go to keep track of the underlying Go object
  public final int refnum;
  
  /**
   * Returns the reference number of a new Go object; only the public constructor calls it.
   */
  private static native int __New();

  /**
   * Wraps an object Go already holds instead of creating one; callers outside this package cannot
   * use it.
   */
  AutoSelectorStatus(int refnum) {
    this.refnum = refnum;
    // Registers this wrapper with Seq so the Go reference is tracked for as long as the wrapper
    // exists.
    Seq.trackGoRef(refnum, this);
  }
  
  // Seq.Proxy implementation, used by Go for tracking this object's lifecycle.
  
  @Override public final int incRefnum() {
    // Counts one more Go-side reference, then returns the same refnum.
    Seq.incGoRef(refnum, AutoSelectorStatus.this);
    return refnum;
  }
  
  /**
   * Value equality across 25 fields, each fetched natively on both sides, so two wrappers of
   * different Go objects with matching fields compare equal.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof AutoSelectorStatus)) {
      return false;
    }
    AutoSelectorStatus that = (AutoSelectorStatus)o;

    // Eight string fields follow this null-safe pattern: both null match, exactly one null fails,
    // and otherwise String.equals decides.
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
    java.lang.String thisPhase = getPhase();
    java.lang.String thatPhase = that.getPhase();
    if (thisPhase == null) {
        if (thatPhase != null) {
            return false;
        }
    } else {
        if (!thisPhase.equals(thatPhase)) {
            return false;
        }
    }
    java.lang.String thisSelected = getSelected();
    java.lang.String thatSelected = that.getSelected();
    if (thisSelected == null) {
        if (thatSelected != null) {
            return false;
        }
    } else {
        if (!thisSelected.equals(thatSelected)) {
            return false;
        }
    }
    java.lang.String thisSelectedUDP = getSelectedUDP();
    java.lang.String thatSelectedUDP = that.getSelectedUDP();
    if (thisSelectedUDP == null) {
        if (thatSelectedUDP != null) {
            return false;
        }
    } else {
        if (!thisSelectedUDP.equals(thatSelectedUDP)) {
            return false;
        }
    }
    java.lang.String thisPinned = getPinned();
    java.lang.String thatPinned = that.getPinned();
    if (thisPinned == null) {
        if (thatPinned != null) {
            return false;
        }
    } else {
        if (!thisPinned.equals(thatPinned)) {
            return false;
        }
    }
    java.lang.String thisStrategy = getStrategy();
    java.lang.String thatStrategy = that.getStrategy();
    if (thisStrategy == null) {
        if (thatStrategy != null) {
            return false;
        }
    } else {
        if (!thisStrategy.equals(thatStrategy)) {
            return false;
        }
    }
    java.lang.String thisBalanceMode = getBalanceMode();
    java.lang.String thatBalanceMode = that.getBalanceMode();
    if (thisBalanceMode == null) {
        if (thatBalanceMode != null) {
            return false;
        }
    } else {
        if (!thisBalanceMode.equals(thatBalanceMode)) {
            return false;
        }
    }
    java.lang.String thisLastSwitchReason = getLastSwitchReason();
    java.lang.String thatLastSwitchReason = that.getLastSwitchReason();
    if (thisLastSwitchReason == null) {
        if (thatLastSwitchReason != null) {
            return false;
        }
    } else {
        if (!thisLastSwitchReason.equals(thatLastSwitchReason)) {
            return false;
        }
    }
    // The 17 primitive fields compare with ==; && stops at the first mismatch, which skips the
    // remaining native reads.
    return getFailbackChecks() == that.getFailbackChecks() && getFailbackDelayMs() == that.getFailbackDelayMs() && getPassive() == that.getPassive() && getSitesRemembered() == that.getSitesRemembered() && getBalance() == that.getBalance() && getSuspended() == that.getSuspended() && getSuspendedSinceMs() == that.getSuspendedSinceMs() && getMembersTotal() == that.getMembersTotal() && getMembersProbed() == that.getMembersProbed() && getMembersAlive() == that.getMembersAlive() && getMembersQualified() == that.getMembersQualified() && getMembersCooldown() == that.getMembersCooldown() && getProbesInFlight() == that.getProbesInFlight() && getRoundsCompleted() == that.getRoundsCompleted() && getLastRoundMs() == that.getLastRoundMs() && getNextRoundMs() == that.getNextRoundMs() && getLastSwitchMs() == that.getLastSwitchMs();
  }
  
  @Override public int hashCode() {
    // Covers exactly the 25 fields that equals compares, so equal statuses hash alike; member
    // records are left out of both.
    return Arrays.hashCode(new Object[] {getTag(), getPhase(), getSelected(), getSelectedUDP(), getPinned(), getStrategy(), getFailbackChecks(), getFailbackDelayMs(), getPassive(), getSitesRemembered(), getBalance(), getBalanceMode(), getSuspended(), getSuspendedSinceMs(), getMembersTotal(), getMembersProbed(), getMembersAlive(), getMembersQualified(), getMembersCooldown(), getProbesInFlight(), getRoundsCompleted(), getLastRoundMs(), getNextRoundMs(), getLastSwitchMs(), getLastSwitchReason()});
  }
  
  @Override public java.lang.String toString() {
    StringBuilder b = new StringBuilder();
    // Writes Name:value plus a comma for every field, the last one included, with null strings
    // printed as null; e.g. Tag "g" gives AutoSelectorStatus{Tag:g,...,LastSwitchReason:null,}
    // when no reason is set.
    b.append("AutoSelectorStatus").append("{");
    b.append("Tag:").append(getTag()).append(",");
    b.append("Phase:").append(getPhase()).append(",");
    b.append("Selected:").append(getSelected()).append(",");
    b.append("SelectedUDP:").append(getSelectedUDP()).append(",");
    b.append("Pinned:").append(getPinned()).append(",");
    b.append("Strategy:").append(getStrategy()).append(",");
    b.append("FailbackChecks:").append(getFailbackChecks()).append(",");
    b.append("FailbackDelayMs:").append(getFailbackDelayMs()).append(",");
    b.append("Passive:").append(getPassive()).append(",");
    b.append("SitesRemembered:").append(getSitesRemembered()).append(",");
    b.append("Balance:").append(getBalance()).append(",");
    b.append("BalanceMode:").append(getBalanceMode()).append(",");
    b.append("Suspended:").append(getSuspended()).append(",");
    b.append("SuspendedSinceMs:").append(getSuspendedSinceMs()).append(",");
    b.append("MembersTotal:").append(getMembersTotal()).append(",");
    b.append("MembersProbed:").append(getMembersProbed()).append(",");
    b.append("MembersAlive:").append(getMembersAlive()).append(",");
    b.append("MembersQualified:").append(getMembersQualified()).append(",");
    b.append("MembersCooldown:").append(getMembersCooldown()).append(",");
    b.append("ProbesInFlight:").append(getProbesInFlight()).append(",");
    b.append("RoundsCompleted:").append(getRoundsCompleted()).append(",");
    b.append("LastRoundMs:").append(getLastRoundMs()).append(",");
    b.append("NextRoundMs:").append(getNextRoundMs()).append(",");
    b.append("LastSwitchMs:").append(getLastSwitchMs()).append(",");
    b.append("LastSwitchReason:").append(getLastSwitchReason()).append(",");
    return b.append("}").toString();
  }
  
  /**
   * Allocates a new Go object through __New and registers it; its fields start with Go's initial
   * values.
   */
  public AutoSelectorStatus() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Every get/set pair below reaches the Go object directly, so values set through one wrapper are
   * visible through any other wrapper of the same refnum.
   */
  public final native java.lang.String getTag();
  public final native void setTag(java.lang.String v);
  
  public final native java.lang.String getPhase();
  public final native void setPhase(java.lang.String v);
  
  /**
   * Selected and SelectedUDP are strings here, while AutoSelectorMember exposes fields of the same
   * names as booleans; the two types are not interchangeable.
   */
  public final native java.lang.String getSelected();
  public final native void setSelected(java.lang.String v);
  
  public final native java.lang.String getSelectedUDP();
  public final native void setSelectedUDP(java.lang.String v);
  
  public final native java.lang.String getPinned();
  public final native void setPinned(java.lang.String v);
  
  public final native java.lang.String getStrategy();
  public final native void setStrategy(java.lang.String v);
  
  public final native int getFailbackChecks();
  public final native void setFailbackChecks(int v);
  
  /**
   * FailbackDelayMs and the later Ms fields are 64-bit longs, while FailbackChecks and the Members
   * counters are 32-bit ints.
   */
  public final native long getFailbackDelayMs();
  public final native void setFailbackDelayMs(long v);
  
  public final native boolean getPassive();
  public final native void setPassive(boolean v);
  
  public final native int getSitesRemembered();
  public final native void setSitesRemembered(int v);
  
  public final native boolean getBalance();
  public final native void setBalance(boolean v);
  
  public final native java.lang.String getBalanceMode();
  public final native void setBalanceMode(java.lang.String v);
  
  public final native boolean getSuspended();
  public final native void setSuspended(boolean v);
  
  public final native long getSuspendedSinceMs();
  public final native void setSuspendedSinceMs(long v);
  
  public final native int getMembersTotal();
  public final native void setMembersTotal(int v);
  
  public final native int getMembersProbed();
  public final native void setMembersProbed(int v);
  
  public final native int getMembersAlive();
  public final native void setMembersAlive(int v);
  
  public final native int getMembersQualified();
  public final native void setMembersQualified(int v);
  
  public final native int getMembersCooldown();
  public final native void setMembersCooldown(int v);
  
  public final native int getProbesInFlight();
  public final native void setProbesInFlight(int v);
  
  public final native int getRoundsCompleted();
  public final native void setRoundsCompleted(int v);
  
  public final native long getLastRoundMs();
  public final native void setLastRoundMs(long v);
  
  public final native long getNextRoundMs();
  public final native void setNextRoundMs(long v);
  
  public final native long getLastSwitchMs();
  public final native void setLastSwitchMs(long v);
  
  public final native java.lang.String getLastSwitchReason();
  public final native void setLastSwitchReason(java.lang.String v);
  
  /**
   * A native call that hands back the member records as an iterator; since equals, hashCode and
   * toString ignore it, two statuses whose member lists differ can still compare equal.
   */
  public native AutoSelectorMemberIterator members();
}
