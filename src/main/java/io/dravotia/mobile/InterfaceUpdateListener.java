/*
 * Callback for default network interface changes and network path status.
 */
package io.dravotia.mobile;

public interface InterfaceUpdateListener {
	void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
	void updateNetworkPath(String status);
}
