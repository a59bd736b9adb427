/*
 * Requires a non-empty password from version 2 upward and returns a translated message when it is
 * missing. Versions below 2 accept an empty password, and valid input yields an empty string.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.validation.ValidationKt;

public final class ShadowTlsChecks {

    public static final ShadowTlsChecks INSTANCE = new ShadowTlsChecks();

    private ShadowTlsChecks() { }

    public static String shadowTlsPassword(int version, String password) {
        return version >= 2 && password.length() <= 0 ?
                ValidationKt.vtr(R.string.validation_shadowtls_password) : "";
    }
}
