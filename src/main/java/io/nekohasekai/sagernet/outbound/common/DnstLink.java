/*
 * Mutable holder for a parsed link: its strings start empty and params gets its own HashMap.
 */
package io.nekohasekai.sagernet.outbound.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.EmptyList;

public final class DnstLink {
    public String tag = "";
    public String domain = "";
    public String transport = "";
    public String backend = "";
    public final Map<String, String> params = new HashMap<>();
    /**
     * Kotlin's EmptyList is read-only, so assign a new list here instead of adding to this
     * default.
     */
    public List<String> resolvers = EmptyList.INSTANCE;
    public boolean hasResolvers;
}
