package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.Outbound;

/**
 * Supplies outbound definitions and their group settings by id.
 */
public interface ProfileProvider {

    /**
     * RecordingProfiles treats a null result as no outbound for that id.
     */
    Outbound get(long outboundId);

    /**
     * Group settings for the given outbound, or {@code null} if it is not in a group.
     */
    default ProfileGroup groupOf(long outboundId) {
        // By default every outbound is ungrouped; implementations override this to supply groups.
        return null;
    }

}
