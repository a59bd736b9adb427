/*
 * Contract for one scan session, identified by a session id, that is started, polled for live
 * state, and stopped on request.
 */
package io.nekohasekai.sagernet.bg.scan;

public interface ScanRun {

    String getSessionId();

    void start();

    ScanLiveState liveState();

    boolean isFinalized();

    boolean isStopping();

    void requestStop();

    void disablePersist();

    /** Hands the run a node filter. The default implementation ignores it. */
    default void setNodeFilter(NodeFilter filter) {}
}
