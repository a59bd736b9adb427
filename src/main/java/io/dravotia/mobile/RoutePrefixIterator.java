/*
 * Pull iterator yielding RoutePrefix values.
 */
package io.dravotia.mobile;

public interface RoutePrefixIterator {
	boolean hasNext();
	RoutePrefix next();
}
