/*
 * Mutable holder for a groups counter and a map from a string key to a list of strings.
 */
package io.nekohasekai.sagernet.outbound.config;

import java.util.HashMap;
import java.util.List;

public final class DnsRace {
    private final HashMap<String, List<String>> members = new HashMap<>();
    private int groups;

    public final int getGroups() {
        return groups;
    }

    /**
     * Returns the live map, so callers fill and read it directly and no copy is made.
     */
    public final HashMap<String, List<String>> getMembers() {
        return members;
    }

    public final void setGroups(int groups) {
        this.groups = groups;
    }
}
