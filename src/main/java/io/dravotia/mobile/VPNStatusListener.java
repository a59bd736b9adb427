/*
 * Callback that receives each VPN status update as one string, json.
 */
package io.dravotia.mobile;

public interface VPNStatusListener {
	void onVPNStatus(String json);
}
