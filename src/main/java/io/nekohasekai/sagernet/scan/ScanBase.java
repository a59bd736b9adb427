/*
 * Describes the outcome of preparing a base profile for a scan: the profile, the id of its source
 * and an error text.
 */
package io.nekohasekai.sagernet.scan;

import io.nekohasekai.sagernet.database.ProxyEntity;

public final class ScanBase {

    /**
     * Success depends only on the profile being non-null. The error text is not checked, so a
     * result can carry both a profile and an error.
     */
    public final boolean getOk() {
        return this.profile != null;
    }

    public final ProxyEntity profile;
    public final long sourceId;
    public final String error;

    public ScanBase(ProxyEntity profile, long sourceId, String error) {
        this.profile = profile;
        this.sourceId = sourceId;
        this.error = error;
    }
}
