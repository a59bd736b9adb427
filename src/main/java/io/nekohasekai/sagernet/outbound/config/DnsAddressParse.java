/*
 * Pairs a DnsAddress result with a why string that gives the reason.
 */
package io.nekohasekai.sagernet.outbound.config;

public final class DnsAddressParse {
    public final DnsAddress address;
    public final String why;

    public DnsAddressParse(DnsAddress address, String why) {
        this.address = address;
        this.why = why;
    }
}
