package io.nekohasekai.sagernet.database;

import java.util.List;

public final class ProfileOrder {
    public static final ProfileOrder INSTANCE = new ProfileOrder();

    private ProfileOrder() {}

    // True when there are at least two profiles in the profile's group to cycle through.
    public final boolean canCycle(long profileId) {
        ProxyEntity current = SagerDatabase.Companion.getProxyDao().getById(profileId);
        return current != null && SagerDatabase.Companion.getProxyDao().countByGroup(current.getGroupId()) > 1;
    }

    // The profile `delta` steps after (+1) / before (-1) `profileId` in its group, wrapping.
    // Reads the group's profile list fresh every time.
    public final ProxyEntity neighbour(long profileId, int delta) {
        ProxyEntity current = SagerDatabase.Companion.getProxyDao().getById(profileId);
        if (current == null) return null;
        List ids = SagerDatabase.Companion.getProxyDao().getIdsByGroup(current.getGroupId());
        // With fewer than two profiles there is nothing to step to.
        if (ids.size() < 2) return null;

        int index = ids.indexOf(Long.valueOf(profileId));
        // null when the profile is missing from its own group's id list.
        if (index < 0) return null;

        int size = ids.size();
        // Java's % keeps the sign of the dividend, so the second modulo handles negative steps.
        // For index 0, delta -1 and size 3: (-1 % 3 + 3) % 3 = 2.
        int next = ((index + delta) % size + size) % size;
        return SagerDatabase.Companion.getProxyDao().getById(((Number) ids.get(next)).longValue());
    }
}
