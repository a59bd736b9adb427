/*
 * Checked exception that copies its message from a required non-null cause and also carries a
 * servers string.
 */
package io.nekohasekai.sagernet.bg.proto;

public final class LocalDnsFailedException extends Exception {

    private final String servers;

    public LocalDnsFailedException(String servers, Throwable cause) {
        super(cause.getMessage(), cause);
        this.servers = servers;
    }

    public final String getServers() {
        return this.servers;
    }
}
