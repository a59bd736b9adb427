/*
 * Pull iterator over ResolvedDomain values, with len reporting a count.
 */
package io.dravotia.mobile;

public interface ResolvedDomainIterator {
	boolean hasNext();
	int len();
	ResolvedDomain next();
}
