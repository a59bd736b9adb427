/*
 * VpnAuthState holds one snapshot of endpoint auth status: open challenges, auth failures and the
 * tags of connected endpoints. fromCore builds it from the core's per-endpoint array, naming each
 * endpoint through the supplied displayName function. toJson writes the snapshot as one JSON
 * object, and parse reads that object back. Both readers share challengeOf, so challenge and field
 * keys are read the same way in both paths.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf

/**
 * The interactive-auth / endpoint-status state reported by the core: pending challenges,
 * authentication failures and the tags of every connected endpoint. A single immutable snapshot
 * per event.
 */
data class VpnAuthState(
    val challenges: List<Challenge> = emptyList(),
    val failures: List<Failure> = emptyList(),
    val connected: Set<String> = emptySet(),
) {
    /** The interactive prompt awaiting the user, for [endpointTag], if any. */
    fun challenge(endpointTag: String): Challenge? = challenges.firstOrNull { it.tag == endpointTag }

    /** The authentication failure reported for [endpointTag], if any. */
    fun failure(endpointTag: String): Failure? = failures.firstOrNull { it.tag == endpointTag }

    /**
     * Builds challenges, then failures, then connected tags, nesting options inside fields inside
     * challenges. The keys match the ones parse and challengeOf read, so a snapshot survives a
     * toJson/parse round trip.
     */
    fun toJson(): String {
        val challengeArray = JsonArray()
        for (challenge in challenges) {
            val fieldArray = JsonArray()
            for (field in challenge.fields) {
                val optionArray = JsonArray()
                for (option in field.options) {
                    optionArray.add(jsonObjectOf("value" to option.value, "label" to option.label))
                }
                fieldArray.add(
                    jsonObjectOf(
                        "submission_key" to field.submissionKey,
                        "name" to field.name,
                        "label" to field.label,
                        "kind" to field.kind,
                        "value" to field.value,
                        "options" to optionArray,
                    )
                )
            }
            // Challenges use "endpoint_tag" but failures use "tag", mirroring what challengeOf and
            // parse expect.
            challengeArray.add(
                jsonObjectOf(
                    "endpoint_tag" to challenge.tag,
                    "name" to challenge.name,
                    "id" to challenge.id,
                    "kind" to challenge.kind,
                    "username" to challenge.username,
                    "message" to challenge.message,
                    "banner" to challenge.banner,
                    "error" to challenge.error,
                    "url" to challenge.url,
                    "echo" to challenge.echo,
                    "deadline" to challenge.deadline,
                    "fields" to fieldArray,
                )
            )
        }
        val failureArray = JsonArray()
        for (failure in failures) {
            failureArray.add(
                jsonObjectOf(
                    "tag" to failure.tag,
                    "name" to failure.name,
                    "error" to failure.error,
                    "auth_failed" to failure.authFailed,
                )
            )
        }
        // Tags keep the set's iteration order; from fromCore that is the order of first appearance
        // in the core's array.
        val connectedArray = JsonArray()
        for (tag in connected) {
            connectedArray.add(tag)
        }
        // All three arrays are always written, even when empty.
        return jsonObjectOf(
            "challenges" to challengeArray,
            "failures" to failureArray,
            "connected" to connectedArray,
        ).toCompact()
    }

    data class Challenge(
        val tag: String,
        val name: String,
        val id: String,
        val kind: String,
        val username: String,
        val message: String,
        val banner: String,
        val error: String,
        val url: String,
        val echo: Boolean,
        val deadline: Long,
        val fields: List<Field>,
    ) {
        /** Identifies one challenge round of an endpoint. */
        val key: String get() = "$tag\u001f$id"

        /** True once [deadline] (Unix seconds) has passed; a non-positive deadline never expires. */
        fun expired(nowMillis: Long = System.currentTimeMillis()): Boolean = deadline > 0 && deadline * 1000 <= nowMillis
    }

    /**
     * One endpoint's error report; authFailed is copied from the item's "auth_failed" flag.
     */
    data class Failure(val tag: String, val name: String, val error: String, val authFailed: Boolean)

    /**
     * One input of a challenge; submissionKey comes from "submission_key", and options hold the
     * choices for a field.
     */
    data class Field(
        val submissionKey: String,
        val name: String,
        val label: String,
        val kind: String,
        val value: String,
        val options: List<Option>,
    )

    data class Option(val value: String, val label: String)

    companion object {
        @JvmField
        val EMPTY = VpnAuthState()

        /**
         * Expects a top-level JSON array of per-endpoint objects. Each item may add its tag to
         * connected and, separately, yield either a challenge or a failure.
         */
        fun fromCore(json: String?, displayName: (String) -> String): VpnAuthState {
            // Null input, or input that does not parse to an array, gives EMPTY.
            val items = json?.let { JsonInput.parseValue(it) } as? JsonArray ?: return EMPTY
            val challenges = mutableListOf<Challenge>()
            val failures = mutableListOf<Failure>()
            val connected = linkedSetOf<String>()
            for (entry in items) {
                // Entries that are not objects are skipped.
                val item = entry as? JsonObject ?: continue
                val tag = item.string("tag")
                // Connection is recorded on its own, so one endpoint can be both connected and
                // challenged.
                if (item.bool("connected")) connected += tag
                // A challenge object takes precedence: an item with both a challenge and an error
                // state yields only the challenge.
                if (item.isObject("challenge")) {
                    // A challenge with an empty id is dropped through continue. An empty
                    // endpoint_tag is replaced by the item's tag. For example, an item with tag
                    // "a" whose challenge has id "7" and an empty endpoint_tag gives a Challenge
                    // with tag "a".
                    challenges += challengeOf(item.obj("challenge"), displayName(tag))
                        .takeIf { it.id.isNotEmpty() }
                        ?.let { parsed -> if (parsed.tag.isEmpty()) parsed.copy(tag = tag) else parsed }
                        ?: continue
                } else if (item.string("state") == STATE_ERROR) {
                    // A failure is only recorded when state equals "error"; other states add
                    // nothing beyond the connected flag.
                    failures += Failure(tag, displayName(tag), item.string("error"), item.bool("auth_failed"))
                }
            }
            return VpnAuthState(challenges, failures, connected)
        }

        /**
         * Reads the object written by toJson; blank input or input that is not an object gives
         * EMPTY.
         */
        fun parse(json: String?): VpnAuthState {
            if (json.isNullOrBlank()) return EMPTY
            val obj = JsonInput.parseObjectOrNull(json) ?: return EMPTY
            // Unlike fromCore, this keeps challenges with an empty id and takes the name from the
            // JSON instead of a displayName lookup.
            val challenges = obj.array("challenges").mapNotNull { entry ->
                (entry as? JsonObject)?.let { challengeOf(it, it.string("name")) }
            }
            val failures = obj.array("failures").mapNotNull { entry ->
                (entry as? JsonObject)?.let {
                    Failure(it.string("tag"), it.string("name"), it.string("error"), it.bool("auth_failed"))
                }
            }
            // toSet drops duplicate tags and keeps first-seen order.
            val connected = obj.array("connected").strings().toSet()
            return VpnAuthState(challenges, failures, connected)
        }

        /**
         * Name is supplied by the caller. Entries in fields and options that are not objects are
         * dropped.
         */
        private fun challengeOf(o: JsonObject, name: String) = Challenge(
            tag = o.string("endpoint_tag"),
            name = name,
            id = o.string("id"),
            kind = o.string("kind"),
            username = o.string("username"),
            message = o.string("message"),
            banner = o.string("banner"),
            error = o.string("error"),
            url = o.string("url"),
            echo = o.bool("echo"),
            deadline = o.integer("deadline"),
            fields = o.array("fields").mapNotNull { entry ->
                (entry as? JsonObject)?.let { field ->
                    Field(
                        field.string("submission_key"),
                        field.string("name"),
                        field.string("label"),
                        field.string("kind"),
                        field.string("value"),
                        field.array("options").mapNotNull { option ->
                            (option as? JsonObject)?.let { Option(it.string("value"), it.string("label")) }
                        },
                    )
                }
            },
        )

        /**
         * Compared with the item's "state" value in fromCore.
         */
        private const val STATE_ERROR = "error"

        // Challenge kind values
        const val KIND_BROWSER = "browser"
        const val KIND_FORM = "form"
        const val KIND_MESSAGE = "message"
        const val KIND_CREDENTIALS = "credentials"
        const val KIND_OPEN_URL = "open-url"
        const val KIND_SECRET = "secret"

        // Field kind values
        const val FIELD_PASSWORD = "password"
        const val FIELD_SELECT = "select"
        const val FIELD_HIDDEN = "hidden"
    }
}
