/*
 * Pull iterator yielding OutboundGroup values, as returned by Instance.groups.
 */
package io.dravotia.mobile;

public interface OutboundGroupIterator {
	boolean hasNext();
	OutboundGroup next();
}
