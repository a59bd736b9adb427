/*
 * Checks SOCKS proxy credentials and returns an empty string when they are acceptable, or a
 * localized error message from vtr when they are not.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.validation.ValidationKt;

public final class SocksChecks {

    public static final SocksChecks INSTANCE = new SocksChecks();

    private SocksChecks() {
    }

    /**
     * The checks run in order. With no password, anything passes. With a password, version 4 is
     * rejected, and any other version needs a username. Example: version 5, empty username and
     * password "x" gives the username-missing message.
     */
    public static final String socksAuth(int version, String username, String password) {
        if (password.length() == 0) return "";
        if (version == 4) return ValidationKt.vtr(R.string.validation_socks_v4_password);
        if (username.length() == 0) return ValidationKt.vtr(R.string.validation_socks_username_missing);
        return "";
    }
}
