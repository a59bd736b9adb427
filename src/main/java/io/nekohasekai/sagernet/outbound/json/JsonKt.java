/*
 * Builds a JsonObject by setting each Kotlin pair in argument order.
 */
package io.nekohasekai.sagernet.outbound.json;

import kotlin.Pair;

public final class JsonKt {

    public static final JsonObject jsonObjectOf(Pair... pairs) {
        JsonObject object = new JsonObject();
        for (Pair pair : pairs) {
            // A non-String first component fails the cast with ClassCastException.
            object.set((String) pair.getFirst(), pair.getSecond());
        }
        return object;
    }
}
