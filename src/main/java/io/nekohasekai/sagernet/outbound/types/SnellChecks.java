/*
 * Limits the user key to 255 UTF-8 bytes rather than characters. So 128 two-byte characters, which
 * are 256 bytes, fail, and the message reports that byte count.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.validation.ValidationKt;

import kotlin.text.Charsets;

public final class SnellChecks {

    public static final SnellChecks INSTANCE = new SnellChecks();

    private SnellChecks() { }

    public static String snellUserKey(String userKey) {
        return userKey.getBytes(Charsets.UTF_8).length <= 255 ? "" :
                ValidationKt.vtr(R.string.validation_snell_userkey_length,
                        String.valueOf(userKey.getBytes(Charsets.UTF_8).length));
    }
}
