/*
 * Decides whether an extra exit hop wraps the chain. Currently only the WARP exit counts.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.Outbound;

public final class ExitHop {
    public static final ExitHop INSTANCE = new ExitHop();

    private ExitHop() {
    }

    public static final boolean wraps(GeneratorSettings gs) {
        return gs.getExitThrough() == ExitThrough.WARP;
    }

    public static final Outbound outbound(GeneratorSettings gs) {
        // Returns null when the exit is not WARP.
        return wraps(gs) ? WarpHop.outbound(gs) : null;
    }

    public static final String name(GeneratorSettings gs) {
        return wraps(gs) ? "WARP" : "";
    }

    public static final String error(GeneratorSettings gs) {
        // An empty string means there is no error. A message is returned only when WARP is
        // selected and WarpHop reports that its config is missing.
        return (wraps(gs) && WarpHop.missing(gs))
                ? "Warp is enabled but its config has not been generated. Please generate the Warp config first in Routing Settings."
                : "";
    }
}
