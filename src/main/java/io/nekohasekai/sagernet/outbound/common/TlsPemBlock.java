package io.nekohasekai.sagernet.outbound.common;

/** One PEM block: its label and whether its body is valid. */
final class TlsPemBlock {
    private final String label;
    private final boolean bodyOk;

    /**
     * Immutable: both fields are final and have getters but no setters.
     */
    public TlsPemBlock(String label, boolean bodyOk) {
        this.label = label;
        this.bodyOk = bodyOk;
    }

    public final boolean getBodyOk() {
        return bodyOk;
    }

    public final String getLabel() {
        return label;
    }
}
