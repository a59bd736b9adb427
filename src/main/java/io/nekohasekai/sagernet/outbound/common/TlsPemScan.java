package io.nekohasekai.sagernet.outbound.common;

import java.util.List;

/**
 * Result of scanning text for PEM blocks: the blocks found, plus whether trailing
 * content was left over.
 */
final class TlsPemScan {
    private final List<TlsPemBlock> blocks;
    private final boolean trailing;

    /**
     * The list is stored by reference, so later changes by the caller show through getBlocks.
     */
    public TlsPemScan(List<TlsPemBlock> blocks, boolean trailing) {
        this.blocks = blocks;
        this.trailing = trailing;
    }

    public final List<TlsPemBlock> getBlocks() {
        return blocks;
    }

    public final boolean getTrailing() {
        return trailing;
    }
}
