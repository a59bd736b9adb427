/*
 * Decorates another ProfileProvider: get forwards each lookup and records the id of every non-null
 * result, while groupOf only forwards.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.Outbound;

import java.util.LinkedHashSet;

/**
 * Wraps a {@link ProfileProvider} and records the IDs of the outbounds it returned.
 */
final class RecordingProfiles implements ProfileProvider {

    private final ProfileProvider inner;
    /**
     * A set drops repeats, so each id appears once, in order of its first successful get. Ids
     * whose lookup returned null are never added.
     */
    private final LinkedHashSet<Long> ids;

    public RecordingProfiles(ProfileProvider inner) {
        this.inner = inner;
        this.ids = new LinkedHashSet<>();
    }

    @Override
    public Outbound get(long id) {
        Outbound result = inner.get(id);
        if (result != null) {
            ids.add(id);
            return result;
        }
        return null;
    }

    /**
     * Returns the live set, so later get calls keep adding to it.
     */
    public final LinkedHashSet<Long> getIds() {
        return ids;
    }

    @Override
    public ProfileGroup groupOf(long id) {
        return inner.groupOf(id);
    }

}
