/*
 * Rejects only a password given with an empty username, returning a translated message for it and
 * an empty string for every other combination.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.validation.ValidationKt;

public final class HttpChecks {

    public static final HttpChecks INSTANCE = new HttpChecks();

    private HttpChecks() { }

    public static String httpAuth(String username, String password) {
        return password.length() == 0 || username.length() > 0 ? "" :
                ValidationKt.vtr(R.string.validation_socks_username_missing);
    }
}
