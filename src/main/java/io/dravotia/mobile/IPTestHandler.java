/*
 * Callback receiving address test results as strings, plus a completion notice.
 */
package io.dravotia.mobile;

public interface IPTestHandler {
  void onDone();
  void onResult(java.lang.String address, java.lang.String asn, java.lang.String transport, java.lang.String error);
}
