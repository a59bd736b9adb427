// Stand-in for the Go core binding type io.dravotia.mobile.StatusMessage (outside code, no served
// package): the core's status as Instance.status() reports it.
package io.dravotia.mobile;

public final class StatusMessage {
    private final long memory;
    private final int connectionsIn;

    public StatusMessage(long memory, int connectionsIn) {
        this.memory = memory;
        this.connectionsIn = connectionsIn;
    }

    public long getMemory() {
        return memory;
    }

    public int getConnectionsIn() {
        return connectionsIn;
    }
}
