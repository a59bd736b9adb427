/*
 * Supplies option lists and small stateless helpers for this outbound's settings. Fixed choice
 * lists are exposed through getters. The helpers are a domain-list normalizer, a key-name
 * predicate, a separator splitter and a number formatter. They share only the immutable lists and
 * the precompiled separator pattern.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.outbound.QtStrings;
import io.nekohasekai.sagernet.outbound.link.Hosts;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class MasterDnsKt {

    private static final List<String> masterDnsModes = CollectionsKt.listOf(new String[]{"socks5", "tcp"});

    private static final List<String> masterDnsEncryptionMethods = CollectionsKt.listOf(new String[]{"none",
            "xor", "chacha20", "aes-128-gcm", "aes-192-gcm", "aes-256-gcm"});

    private static final List<String> masterDnsCompressions = CollectionsKt.listOf(new String[]{"off",
            "zstd", "lz4", "zlib"});

    private static final List<String> masterDnsBalancingStrategies = CollectionsKt.listOf(new String[]{"round_robin",
            "random", "least_loss", "lowest_latency", "hybrid", "loss_then_latency", "least_loss_top_random",
            "least_loss_top_round_robin"});

    /**
     * Ids are ordered by position, and "round_robin" appears at both 0 and 2. So both positions
     * resolve to it, while a lookup by value finds 0.
     */
    static final List<String> MASTERDNS_BALANCING_IDS = CollectionsKt.listOf(new String[]{"round_robin",
            "random", "round_robin", "least_loss", "lowest_latency", "hybrid", "loss_then_latency",
            "least_loss_top_random", "least_loss_top_round_robin"});

    /**
     * Matches runs of commas, semicolons or whitespace, so a mixed run like ", ;" acts as a single
     * separator.
     */
    private static final Regex MASTERDNS_SEPARATORS = new Regex("[,;\\s]+");

    static final List<String> MASTERDNS_PROFILE_SCHEMAS = CollectionsKt.listOf(new String[]{"whitedns.profile",
            "masterdns.profile", "stormdns.profile"});

    @NotNull
    public static final List<String> getMasterDnsModes() {
        return masterDnsModes;
    }

    @NotNull
    public static final List<String> getMasterDnsEncryptionMethods() {
        return masterDnsEncryptionMethods;
    }

    @NotNull
    public static final List<String> getMasterDnsCompressions() {
        return masterDnsCompressions;
    }

    @NotNull
    public static final List<String> getMasterDnsBalancingStrategies() {
        return masterDnsBalancingStrategies;
    }

    /**
     * Trims each entry, converts it with Hosts.toAceHost and keeps the first occurrence of each
     * non-empty result, in input order. Duplicates are judged after conversion, so spellings that
     * convert to the same host collapse into one.
     */
    static final List<String> masterDnsDomains(List<String> value) {
        ArrayList<String> result = new ArrayList<>();
        for (String item : value) {
            String domain = Hosts.toAceHost(StringsKt.trim(item).toString());
            if (domain.length() > 0 && !result.contains(domain)) {
                result.add(domain);
            }
        }
        return result;
    }

    /**
     * True for five exact names and for any key starting with LISTEN_, SOCKS5_, LOCAL_DNS_ or
     * SAVE_MTU_. Because && binds tighter than ||, the _FORMAT suffix applies only to the MTU_
     * prefix, so MTU_SIZE is false. Matching is case-sensitive, so "listen_port" is false.
     */
    static final boolean masterDnsLocalKey(String key) {
        return SetsKt.setOf(new String[]{"LOG_LEVEL", "MTU_USING_SECTION_SEPARATOR_TEXT", "MTU_SERVERS_FILE_NAME",
                "FD_CONTROL_UNIX_SOCKET", "RESOLVERS_FILE_PATH"}).contains(key)
                || StringsKt.startsWith(key, "LISTEN_", false)
                || StringsKt.startsWith(key, "SOCKS5_", false)
                || StringsKt.startsWith(key, "LOCAL_DNS_", false)
                || StringsKt.startsWith(key, "SAVE_MTU_", false)
                || StringsKt.startsWith(key, "MTU_", false) && StringsKt.endsWith(key, "_FORMAT", false);
    }

    /**
     * Splitting can leave an empty first piece, for example " a,b" gives "", "a", "b". The length
     * filter drops such pieces, so blank input yields an empty list.
     */
    static final List<String> masterDnsSplit(String text) {
        ArrayList<String> result = new ArrayList<>();
        for (String item : MASTERDNS_SEPARATORS.split(text, 0)) {
            if (item.length() > 0) {
                result.add(item);
            }
        }
        return result;
    }

    static final String qtNumberG(double value, int precision) {
        return QtStrings.numberG(value, precision);
    }
}
