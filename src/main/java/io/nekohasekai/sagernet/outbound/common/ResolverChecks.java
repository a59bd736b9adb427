/*
 * Static resolver-line checks, each forwarding its line to the matching ResolverSources error
 * method for dnstt, xdns or MasterDns and returning that string unchanged.
 */
package io.nekohasekai.sagernet.outbound.common;

public final class ResolverChecks {
    public static final ResolverChecks INSTANCE;

    private ResolverChecks() {
    }

    static {
        // The private constructor makes this the sole instance.
        INSTANCE = new ResolverChecks();
    }

    public static final String dnsttLine(String line) {
        return ResolverSources.INSTANCE.dnsttLineError(line);
    }

    public static final String xdnsLine(String line) {
        return ResolverSources.INSTANCE.xdnsLineError(line);
    }

    public static final String masterDnsLine(String line) {
        return ResolverSources.INSTANCE.masterDnsLineError(line);
    }
}
