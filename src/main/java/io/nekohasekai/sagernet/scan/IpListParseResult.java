/*
 * Carries the result of parsing an IP list: the entries that were kept, counts of rejected and
 * duplicate inputs, and a list of sample strings.
 */
package io.nekohasekai.sagernet.scan;

import java.util.List;

public final class IpListParseResult {

    public final List<IpListEntry> entries;
    public final int rejected;
    public final int duplicates;
    public final List<String> samples;

    public IpListParseResult(List<IpListEntry> entries, int rejected, int duplicates, List<String> samples) {
        this.entries = entries;
        this.rejected = rejected;
        this.duplicates = duplicates;
        this.samples = samples;
    }
}
