/*
 * Immutable pairing of a numeric id with the Outbound it identifies.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.Outbound;

public final class Hop {
    private final long id;
    private final Outbound outbound;

    public Hop(long id, Outbound outbound) {
        this.id = id;
        this.outbound = outbound;
    }

    public final long getId() {
        return id;
    }

    public final Outbound getOutbound() {
        return outbound;
    }
}
