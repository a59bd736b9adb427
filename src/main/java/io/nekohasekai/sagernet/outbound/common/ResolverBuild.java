/*
 * Holds a JsonArray of resolvers together with an error string as one result value.
 */
package io.nekohasekai.sagernet.outbound.common;

import io.nekohasekai.sagernet.outbound.json.JsonArray;

public final class ResolverBuild {
    public final JsonArray resolvers;
    public final String error;

    public ResolverBuild(JsonArray resolvers, String error) {
        this.resolvers = resolvers;
        this.error = error;
    }
}
