package io.nekohasekai.sagernet.outbound.common;

import io.nekohasekai.sagernet.outbound.json.JsonObject;

/** A JSON object together with the path it was found at. */
final class XrayNode {
    public final JsonObject obj;
    public final String at;

    /**
     * Stores the object and its path as given; neither is validated.
     */
    public XrayNode(JsonObject obj, String at) {
        this.obj = obj;
        this.at = at;
    }
}
