/*
 * DNS callbacks: exchange takes a message byte array, and lookup takes a network and a domain.
 */
package io.dravotia.mobile;

public interface LocalDNSTransport {
	void exchange(ExchangeContext exchangeContext, byte[] message) throws InterruptedException;
	void lookup(ExchangeContext exchangeContext, String network, String domain);
	boolean raw();
}
