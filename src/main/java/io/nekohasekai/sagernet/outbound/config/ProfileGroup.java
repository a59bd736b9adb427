/*
 * Immutable value pairing a name with landing and front outbound ids, the shape
 * ProfileProvider.groupOf returns.
 */
package io.nekohasekai.sagernet.outbound.config;

public final class ProfileGroup {

    public final long landingProxyId;
    public final long frontProxyId;
    public final String name;

    public ProfileGroup(long landingProxyId, long frontProxyId, String name) {
        this.landingProxyId = landingProxyId;
        this.frontProxyId = frontProxyId;
        this.name = name;
    }
}
