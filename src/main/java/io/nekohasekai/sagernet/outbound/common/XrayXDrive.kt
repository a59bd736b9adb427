package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.validation.jsonStringList
import java.util.ArrayList
import kotlin.reflect.KMutableProperty1

// Cloud drive transport settings ("xdriveSettings").
class XrayXDrive {

    companion object {
        /**
         * Shared by export and parse so each JSON key stays paired with its property; zero means
         * unset.
         */
        val TUNING = listOf<Pair<String, KMutableProperty1<XrayXDrive, Long>>>(
            "segmentBytes" to XrayXDrive::segmentBytes,
            "flushIntervalMs" to XrayXDrive::flushIntervalMs,
            "pollIntervalMs" to XrayXDrive::pollIntervalMs,
            "maxPollIntervalMs" to XrayXDrive::maxPollIntervalMs,
            "sessionTtlSeconds" to XrayXDrive::sessionTtlSeconds,
            "concurrency" to XrayXDrive::concurrency,
            "eagerWindowMs" to XrayXDrive::eagerWindowMs,
            "holeTimeoutMs" to XrayXDrive::holeTimeoutMs,
        )
    }

    var frontPort = 0

    var service = "google-drive" // google-drive / s3

    var remoteFolder = ""

    var secrets: List<String> = ArrayList()

    var templateSpec: JsonObject = JsonObject()

    var s3Endpoint = ""
    var s3Region = ""
    var s3Bucket = ""
    var s3PathStyle = true

    var frontAddress = ""

    var xmux: JsonObject = JsonObject()

    var segmentBytes = 0L

    var flushIntervalMs = 0L

    var pollIntervalMs = 0L

    var maxPollIntervalMs = 0L

    var sessionTtlSeconds = 0L

    var concurrency = 0L

    var eagerWindowMs = 0L

    var holeTimeoutMs = 0L

    fun build(context: BuildContext?): JsonObject {
        return exportToJson()
    }

    fun exportToJson(): JsonObject = JsonObject().apply {
        set("service", service)
        if (remoteFolder.isNotEmpty()) set("remoteFolder", remoteFolder)

        if (secrets.isNotEmpty()) {
            set("secrets", JsonValues.stringArray(secrets))
        }

        if (templateSpec.isNotEmpty()) set("template", templateSpec.copy())

        // The s3 fields are kept for other services but written only when service is "s3".
        if (service == "s3") {
            set("s3", JsonObject().apply {
                set("endpoint", s3Endpoint)
                if (s3Region.isNotEmpty()) set("region", s3Region)
                set("bucket", s3Bucket)
                if (!s3PathStyle) set("pathStyle", false)
            })
        }

        // Tuning values are only written when set (non-zero)
        for ((key, prop) in TUNING) {
            val value = prop.get(this@XrayXDrive)
            // A tuning value explicitly set to 0 is omitted, so the reader falls back to its own
            // default.
            if (value != 0L) {
                set(key, value)
            }
        }

        if (xmux.isNotEmpty()) set("xmux", xmux.copy())
    }

    fun parseFromJson(settings: JsonObject): Boolean {
        // An empty object leaves every field unchanged and reports false.
        if (settings.isEmpty()) return false

        if (settings.contains("service")) {
            service = settings.string("service")
            // The display label "Google Drive" is normalised to the "google-drive" id that export
            // writes.
            if (service == "Google Drive") service = "google-drive"
        }
        if (settings.contains("remoteFolder")) {
            remoteFolder = settings.string("remoteFolder")
        }
        if (settings.contains("secrets")) {
            secrets = jsonStringList(settings["secrets"], "xdriveSettings.secrets")
        }
        if (settings.isObject("template")) {
            templateSpec = settings.obj("template").copy()
        }
        if (settings.isObject("s3")) {
            val s3 = settings.obj("s3")
            s3Endpoint = s3.string("endpoint")
            s3Region = s3.string("region")
            s3Bucket = s3.string("bucket")
            // A missing or non-boolean pathStyle means true, matching export, which writes the key
            // only when false.
            s3PathStyle = (s3["pathStyle"] as? Boolean) ?: true
        }
        // Keys absent from settings leave the current value, so parsing can layer onto existing
        // settings.
        for ((key, prop) in TUNING) {
            if (settings.contains(key)) {
                prop.set(this, settings.integer(key))
            }
        }
        if (settings.isObject("xmux")) {
            xmux = settings.obj("xmux").copy()
        }
        return true
    }
}
