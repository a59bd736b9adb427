/*
 * Immutable pair that holds a hop value and an alone flag.
 */
package io.nekohasekai.sagernet.outbound.config;

public final class ChainStepProbe {
    public final int hop;
    public final boolean alone;

    public ChainStepProbe(int hop, boolean alone) {
        this.hop = hop;
        this.alone = alone;
    }
}
