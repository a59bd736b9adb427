/*
 * Holds one domain with two mutable lists of addresses, one for IPv4 and one for IPv6.
 */
package io.nekohasekai.sagernet.outbound.config;

import java.util.ArrayList;

public final class PredefinedDnsEntry {
    private final String domain;
    private final ArrayList<String> v4;
    private final ArrayList<String> v6;

    public PredefinedDnsEntry(String domain) {
        this.domain = domain;
        // Both lists start empty and are returned live, so callers add addresses directly.
        this.v4 = new ArrayList<>();
        this.v6 = new ArrayList<>();
    }

    public final String getDomain() {
        return domain;
    }

    public final ArrayList<String> getV4() {
        return v4;
    }

    public final ArrayList<String> getV6() {
        return v6;
    }
}
