/*
 * Builds one core config for a test batch: each profile that builds becomes an outbound tagged
 * test-<id>, the rest go to invalid with their reason, and results the core reports by tag are
 * mapped back to profiles through profileOf.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.dravotia.mobile.TestRequest

/**
 * The core config of one test batch: every profile that builds is one outbound, tagged by its id;
 * the others are in [invalid] with the reason.
 */
class TestProbe(profiles: List<ProxyEntity>) {

    private val tagToId = LinkedHashMap<String, Long>()
    val invalid = LinkedHashMap<Long, String>()
    private val config: String

    init {
        val outbounds = JsonArray()
        for (profile in profiles) {
            // A thrown exception and a failed build both put the profile in invalid and leave it
            // out of the config.
            val built = try {
                profile.outbound.buildChecked(BuildContext.DEFAULT)
            } catch (e: Exception) {
                invalid[profile.id] = e.readableMessage
                continue
            }
            if (!built.ok) {
                invalid[profile.id] = built.error
                continue
            }
            val tag = "test-${profile.id}"
            built.json["tag"] = tag
            outbounds.add(built.json)
            tagToId[tag] = profile.id
        }
        config = JsonObject().also { it["outbounds"] = outbounds }.toCompact()
    }

    val tags: List<String> get() = tagToId.keys.toList()

    /**
     * Reads the test settings on each call; the sweeps then override timeout and concurrency with
     * their session's options.
     */
    fun request(): TestRequest = TestRequest().apply {
        coreConfig = config
        url = DataStore.testUrl
        timeoutMs = DataStore.urlTestTimeoutMs
        maxConcurrency = DataStore.testConcurrent
        tagToId.keys.forEach { addOutboundTag(it) }
    }

    fun profileOf(tag: String): Long? = tagToId[tag]
}
