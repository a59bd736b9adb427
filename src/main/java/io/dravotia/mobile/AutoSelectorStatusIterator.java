/*
 * Contract for stepping through AutoSelectorStatus values with a known length.
 */
package io.dravotia.mobile;

public interface AutoSelectorStatusIterator {
  boolean hasNext();
  int len();
  io.dravotia.mobile.AutoSelectorStatus next();
}
