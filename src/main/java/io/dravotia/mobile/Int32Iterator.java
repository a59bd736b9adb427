/*
 * Pull iterator over int values, with len reporting a count.
 */
package io.dravotia.mobile;

public interface Int32Iterator {
	boolean hasNext();
	int len();
	int next();
}
