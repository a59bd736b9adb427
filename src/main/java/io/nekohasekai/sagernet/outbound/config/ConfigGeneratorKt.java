/*
 * Holds a negative base constant used for synthetic chain-step ids.
 */
package io.nekohasekai.sagernet.outbound.config;

public final class ConfigGeneratorKt {
    private static final long CHAIN_STEP_SYNTHETIC_ID_BASE = -2_000_000L;
}
