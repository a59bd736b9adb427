/*
 * Process-wide observable auto selector status: update parses a name into a status and publishes
 * it, reset goes back to IDLE, and collectors follow it through getStatus.
 */
package io.nekohasekai.sagernet.bg.autoselector;

import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

public final class AutoSelectorClient {

    private static final MutableStateFlow<AutoSelectorStatus> mutableStatus =
            StateFlowKt.MutableStateFlow(AutoSelectorStatus.IDLE);

    public static final AutoSelectorClient INSTANCE = new AutoSelectorClient();

    /**
     * Must stay below mutableStatus, because static fields initialise in textual order and this
     * read-only view would otherwise capture null.
     */
    private static final StateFlow<AutoSelectorStatus> status = mutableStatus;

    private AutoSelectorClient() {
    }

    public final StateFlow<AutoSelectorStatus> getStatus() {
        return status;
    }

    public final void reset() {
        mutableStatus.setValue(AutoSelectorStatus.IDLE);
    }

    public final void update(String name) {
        mutableStatus.setValue(AutoSelectorStatus.Companion.parse(name));
    }
}
