/*
 * Holds one resolver line, a flag for TCP fallback, and a why text, all fixed at construction.
 */
package io.nekohasekai.sagernet.outbound.common;

public final class DnsttResolverLine {
    public final String line;
    public final boolean tcpFallback;
    public final String why;

    public DnsttResolverLine(String line, boolean tcpFallback, String why) {
        this.line = line;
        this.tcpFallback = tcpFallback;
        this.why = why;
    }
}
