/*
 * Pull iterator yielding NetworkInterface values.
 */
package io.dravotia.mobile;

public interface NetworkInterfaceIterator {
	boolean hasNext();
	NetworkInterface next();
}
