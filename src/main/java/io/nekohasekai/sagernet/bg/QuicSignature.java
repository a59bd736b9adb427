/*
 * Runs the native QUIC signature generator on a hex ClientHello and returns the result as compact
 * JSON text, so callers get a string and never an exception.
 */
package io.nekohasekai.sagernet.bg;

import io.nekohasekai.sagernet.ktx.Logs;
import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.nekohasekai.sagernet.outbound.json.JsonKt;
import io.nekohasekai.sagernet.outbound.json.JsonValues;
import io.dravotia.mobile.Mobile;
import io.dravotia.mobile.StringIterator;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public final class QuicSignature {

    public static final QuicSignature INSTANCE = new QuicSignature();

    private QuicSignature() {
    }

    /**
     * Success gives an empty "error" plus a "packets" array in iterator order; any Throwable is
     * logged and gives only a readable "error", with no "packets" key.
     */
    public final String generate(String clientHelloHex) {
        try {
            StringIterator raw = Mobile.genQuicSignature(clientHelloHex);
            List<String> packets = new ArrayList<>();
            while (raw.hasNext()) packets.add(raw.next());
            return JsonKt.jsonObjectOf(
                    new Pair<>("error", ""),
                    new Pair<>("packets", JsonValues.stringArray(packets))
            ).toCompact();
        } catch (Throwable e) {
            Logs.INSTANCE.w(e);
            return JsonKt.jsonObjectOf(
                    new Pair<>("error", UtilsKt.getReadableMessage(e))
            ).toCompact();
        }
    }
}
