/*
 * Checked exception that wraps a non-null cause and takes its message.
 */
package io.nekohasekai.sagernet.bg.proto;

public final class RuleSetDownloadFailedException extends Exception {

    public RuleSetDownloadFailedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
