/*
 * A plain record of a profile left out of a test: its id, the reason text and an invalid flag.
 */
package io.nekohasekai.sagernet.bg.test;

public final class Excluded {
    public final long profileId;
    public final String reason;
    public final boolean invalid;

    public Excluded(long profileId, String reason, boolean invalid) {
        this.profileId = profileId;
        this.reason = reason;
        this.invalid = invalid;
    }
}
