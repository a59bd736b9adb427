/*
 * Collects domain match conditions in five JSON arrays: rule sets, exact domains, suffixes,
 * keywords and regexes. Callers fill these arrays through the getters.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.json.JsonArray;

public final class DomainSelectors {
    private final JsonArray ruleSets = new JsonArray();
    private final JsonArray domains = new JsonArray();
    private final JsonArray suffixes = new JsonArray();
    private final JsonArray keywords = new JsonArray();
    private final JsonArray regexes = new JsonArray();

    public final JsonArray getDomains() {
        return domains;
    }

    public final JsonArray getKeywords() {
        return keywords;
    }

    public final JsonArray getRegexes() {
        return regexes;
    }

    public final JsonArray getRuleSets() {
        return ruleSets;
    }

    public final JsonArray getSuffixes() {
        return suffixes;
    }

    /**
     * Rule sets are left out of this check. A selector that holds only rule sets returns false.
     */
    public final boolean hasInlineConditions() {
        return domains.isNotEmpty() || suffixes.isNotEmpty() || keywords.isNotEmpty() || regexes.isNotEmpty();
    }
}
