/*
 * Callback interface taking each SpeedTestResult through onResult, and completion through onDone.
 */
package io.dravotia.mobile;

public interface SpeedTestHandler {
	void onResult(SpeedTestResult r);
	void onDone();
}
