/*
 * Holds a DnstLink together with an error string as one result value.
 */
package io.nekohasekai.sagernet.outbound.common;

public final class DnstDecode {
    public final DnstLink link;
    public final String error;

    public DnstDecode(DnstLink link, String error) {
        this.link = link;
        this.error = error;
    }
}
