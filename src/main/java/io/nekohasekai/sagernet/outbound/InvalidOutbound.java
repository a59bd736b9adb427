/*
 * Outbound that marks itself invalid when constructed and rejects every link passed to
 * parseFromLink.
 */
package io.nekohasekai.sagernet.outbound;

public final class InvalidOutbound extends Outbound {
    public InvalidOutbound(String link) {
        super(link);
        invalid = true;
    }

    @Override
    public boolean parseFromLink(String link) {
        return false;
    }
}
