/*
 * Callback interface receiving per-tag latency results, VPN status updates and a completion
 * signal.
 */
package io.dravotia.mobile;

public interface URLTestHandler {
	void onResult(String tag, int latency, String error, boolean running);
	void onVPNStatus(String status, boolean needXray, String coreConfig, String errMsg);
	void onDone();
}
