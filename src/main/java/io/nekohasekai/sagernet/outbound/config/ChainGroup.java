/*
 * Immutable record that names a group and holds the ids of its landing proxy and its front proxy.
 */
package io.nekohasekai.sagernet.outbound.config;

public final class ChainGroup {
    private final String name;
    /**
     * The two ids are stored exactly as given; no check ties either id to an existing proxy.
     */
    private final long landingProxyId;
    private final long frontProxyId;

    public ChainGroup(String name, long landingProxyId, long frontProxyId) {
        this.name = name;
        this.landingProxyId = landingProxyId;
        this.frontProxyId = frontProxyId;
    }

    public final long getFrontProxyId() {
        return frontProxyId;
    }

    public final long getLandingProxyId() {
        return landingProxyId;
    }

    public final String getName() {
        return name;
    }
}
