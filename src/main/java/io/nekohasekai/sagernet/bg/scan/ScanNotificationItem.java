/*
 * Immutable entry combining a finder flag, a label and a ScanLiveState, all set once in the
 * constructor and read through getters. The label and state are required non-null.
 */
package io.nekohasekai.sagernet.bg.scan;

import org.jetbrains.annotations.NotNull;

public final class ScanNotificationItem {

    private final boolean finder;
    @NotNull
    private final String label;
    @NotNull
    private final ScanLiveState state;

    public ScanNotificationItem(boolean finder, @NotNull String label, @NotNull ScanLiveState state) {
        this.finder = finder;
        this.label = label;
        this.state = state;
    }

    public final boolean getFinder() {
        return finder;
    }

    @NotNull
    public final String getLabel() {
        return label;
    }

    @NotNull
    public final ScanLiveState getState() {
        return state;
    }

}
