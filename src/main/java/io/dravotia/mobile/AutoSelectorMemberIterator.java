/*
 * Contract for stepping through AutoSelectorMember values with a known length.
 */
package io.dravotia.mobile;

public interface AutoSelectorMemberIterator {
  boolean hasNext();
  int len();
  io.dravotia.mobile.AutoSelectorMember next();
}
