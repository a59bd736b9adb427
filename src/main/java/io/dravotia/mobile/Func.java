/*
 * Callback taking no arguments and returning nothing, run through invoke.
 */
package io.dravotia.mobile;

public interface Func {
  void invoke();
}
