package io.nekohasekai.sagernet.outbound.common;

import io.nekohasekai.sagernet.outbound.BuildContext;

/**
 * Storage of a multiplex state and its custom settings.
 */
public interface MuxStateModel<S> {
    int getMuxState();

    void saveMuxState(int value);

    /**
     * The settings are read against a build context, so callers must supply one.
     */
    S customSettings(BuildContext ctx);

    void setCustomSettings(S value);
}
