/*
 * Host-side services handed to the Instance constructor. They cover tun opening, interface and
 * Wi-Fi queries, connection-owner and uid-to-package lookups, notifications, DNS cache clearing
 * and a local DNS transport.
 */
package io.dravotia.mobile;

import java.net.SocketException;
import java.net.UnknownHostException;

public interface PlatformInterface {
	void autoDetectInterfaceControl(int fd);
	void cancelNotification(String identifier, int typeID);
	void clearDNSCache();
	/**
	 * Uses the same listener type as startDefaultInterfaceMonitor, so a monitor can be closed by
	 * passing the listener it was started with.
	 */
	void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
	ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
	/**
	 * The only method here with checked exceptions, which callers must handle.
	 */
	NetworkInterfaceIterator getInterfaces() throws SocketException, UnknownHostException;
	LocalDNSTransport localDNSTransport();
	int openTun(TunOptions options);
	StringIterator packageNamesByUid(int uid);
	WIFIState readWIFIState();
	void sendNotification(Notification notification);
	void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
	boolean usePlatformAutoDetectInterfaceControl();
	boolean useProcFS();
}
