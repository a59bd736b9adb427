/*
 * Pull iterator yielding OutboundGroupItem values.
 */
package io.dravotia.mobile;

public interface OutboundGroupItemIterator {
	boolean hasNext();
	OutboundGroupItem next();
}
