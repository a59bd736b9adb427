/*
 * Describes the outcome of a resolver probe: the protocol, a config JSON, the resolvers found for
 * the profile, and an error text that decides success.
 */
package io.nekohasekai.sagernet.scan;

import java.util.List;

public final class ResolverProbe {

    /**
     * An empty error string means success, so callers must pass "" rather than null when there is
     * no error, because a null error makes this throw.
     */
    public final boolean getOk() {
        return this.error.length() == 0;
    }

    public final String protocol;
    public final String configJson;
    public final List<IpListEntry> profileResolvers;
    public final String error;

    public ResolverProbe(String protocol, String configJson, List<IpListEntry> profileResolvers, String error) {
        this.protocol = protocol;
        this.configJson = configJson;
        this.profileResolvers = profileResolvers;
        this.error = error;
    }
}
