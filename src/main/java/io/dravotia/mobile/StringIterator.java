/*
 * Pull-style iteration over strings, exposing a count through len alongside hasNext and next.
 */
package io.dravotia.mobile;

public interface StringIterator {
	int len();
	boolean hasNext();
	String next();
}
