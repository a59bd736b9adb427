/*
 * Receives service test results as strings, then a completion call.
 */
package io.dravotia.mobile;

public interface ServiceTestHandler {
	void onDone();
	void onResult(String kind, String status, String message);
}
