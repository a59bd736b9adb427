/*
 * Chooses the active service-check definitions: the bundled document, or a downloaded and cached
 * remote one when its revision is higher. prepare parses the bundled document, loads the cached
 * copy, and lets refresh try a throttled download. It then compares revisions and passes the
 * chosen object to ServiceCatalog for saving and parsing. Cached and downloaded documents must
 * both parse through describe and carry the expected version.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.HttpGetOptions
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.httpGet
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.route.RuleSets
import io.dravotia.mobile.Mobile

import java.io.File
import java.io.IOException

object ServiceDefinitions {

    class Definitions(
        /** The text of the newer remote document in use, or empty. */
        val text: String,
        /** The catalog parsed from the active definitions. */
        val catalog: ServiceCatalog,
        /** Why the bundled document cannot be used, or empty. */
        val error: String = "",
        /** The compact form of the active definitions. */
        val list: String = "",
    )

    private const val URL =
        "https://raw.githubusercontent.com/example-org/routeprofiles/servicecheck/checks-v1.json"
    private const val CACHE_FILE = "service_checks.json"
    private const val ATTEMPT_FILE = "service_checks.attempt"
    /**
     * Caps both the local file reads and the download at 262144 bytes; a larger cached file is
     * read as null.
     */
    private const val MAX_BYTES = 256 * 1024L
    private const val VERSION = 1
    private const val ATTEMPT_INTERVAL_SECS = 24 * 60 * 60L

    /** Parses a definitions document through the native library. */
    private fun describe(text: String): JsonObject =
        JsonInput.parseObject(Mobile.parseServiceChecks(text))

    private fun file(file: String) = File(app.noBackupFilesDir, file)

    private fun read(file: String): String? {
        return try {
            file(file).takeIf { it.isFile && it.length() <= MAX_BYTES }?.readText()
        } catch (_: IOException) {
            null
        }
    }

    private fun refresh(): Pair<String, JsonObject>? {
        val secs = System.currentTimeMillis() / 1000
        val attempt = read(ATTEMPT_FILE)
        val lastAttempt = attempt?.trim()?.toLongOrNull()
        // With lastAttempt 1000 and secs 50000, the gap of 49000 is under 86400, so nothing is
        // fetched. A missing, non-numeric, zero, negative or future timestamp lets the attempt
        // proceed.
        if (lastAttempt != null && lastAttempt in 1..secs && secs - lastAttempt < ATTEMPT_INTERVAL_SECS) {
            return null
        }
        // The attempt is recorded before downloading, so a failed or rejected download still waits
        // out the full interval.
        write(ATTEMPT_FILE, secs.toString())

        val response = httpGet(
            RuleSets.mirrorLink(URL, DataStore.rulesetMirror),
            HttpGetOptions(maxBytes = MAX_BYTES),
        )
        if (!response.ok) {
            Logs.w("[Service check] Definitions download failed: ${response.error}")
            return null
        }
        val text = response.data.decodeToString()
        val json = try {
            describe(text)
        } catch (e: Exception) {
            Logs.w("[Service check] Downloaded definitions rejected: ${e.getReadableMessage()}")
            return null
        }
        if (json.int("version") != VERSION) {
            Logs.w("[Service check] Downloaded definitions rejected: unsupported version ${json.int("version")}")
            return null
        }
        // The download is returned only when it could be cached; otherwise prepare keeps what it
        // read from the cache earlier.
        return (text to json).takeIf { write(CACHE_FILE, text) }
    }

    private fun usable(text: String): JsonObject? {
        return try {
            // A cached document that fails to parse or has another version is ignored, as if
            // absent.
            describe(text).takeIf { it.int("version") == VERSION }
        } catch (_: Exception) {
            null
        }
    }

    private fun write(file: String, text: String): Boolean {
        val target = file(file)
        val temp = File(target.parentFile, "$file.tmp")
        return try {
            temp.writeText(text)
            // renameTo reports failure by returning false, so it becomes an IOException to share
            // the cleanup and logging path.
            if (!temp.renameTo(target)) throw IOException("rename failed")
            true
        } catch (e: IOException) {
            temp.delete()
            Logs.w("[Service check] Cannot write $file: ${e.getReadableMessage()}")
            false
        }
    }

    /**
     * Resolves the bundled definitions and the cached remote ones, downloads a new remote
     * document at most once a day, and uses the remote one when its revision is newer.
     * The active catalog is persisted. A broken bundled document is reported in
     * [Definitions.error] instead of thrown.
     */
    @Synchronized
    fun prepare(): Definitions {
        val bundled = try {
            describe("")
        } catch (e: Exception) {
            // A broken bundled document ends preparation here with an empty catalog and no
            // download attempt.
            return Definitions("", ServiceCatalog.EMPTY, error = e.getReadableMessage())
        }
        var remoteSource = read(CACHE_FILE)
        var remote = remoteSource?.let(::usable)

        // A successful refresh replaces the cached text and object; a null result leaves the
        // cached pair in use.
        val refreshed = refresh()
        if (refreshed != null) {
            remoteSource = refreshed.first
            remote = refreshed.second
        }

        // The remote object is chosen only with a strictly higher revision: remote 5 against
        // bundled 4 selects the remote one, while equal revisions keep the bundled one.
        val newer = remote?.takeIf { it.integer("revision") > bundled.integer("revision") }
        val active = newer ?: bundled
        val list = active.toCompact()
        ServiceCatalog.save(list)
        // text is filled only when the remote document is the active one.
        return Definitions(
            if (newer == null || remoteSource == null) "" else remoteSource,
            ServiceCatalog.parse(active),
            list = list,
        )
    }
}
