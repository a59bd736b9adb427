package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.test.ServiceResults
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The suspending body behind [ProfileListAdapter.refilter]'s job: optional reindexing, then
 * matching on [Dispatchers.IO], then [ProfileListAdapter.publishMatches].
 */
internal suspend fun ProfileListAdapter.runRefilter(delayMillis: Long, predecessor: Job?, query: String) {
    delay(delayMillis)
    // Starts only after the previous refilter job has finished.
    predecessor?.join()
    val ids = memberIds
    // Captured before reindexing; a generation bump during this pass leaves the index marked stale
    // for the next one.
    val generation = generation
    val stale = indexedGeneration != generation
    val found = try {
        withContext(Dispatchers.IO) {
            if (stale) {
                // Rebuild the index entries whose outbound JSON or test results changed.
                for (chunk in ids.chunked(200)) {
                    // Cancellation is checked once per 200-id chunk.
                    coroutineContext.ensureActive()
                    for (bind in ProfileManager.getProfiles(chunk)) {
                        val json = bind.outboundJson
                        val previous = searchIndex[bind.id]
                        // Autoselector entries never count as JSON-fresh, so their search text is
                        // always rebuilt.
                        val gone = bind.type == "autoselector"
                        val jsonFresh = !gone && previous != null && previous.type == bind.type && previous.jsonLength == json.length && previous.jsonHash == json.hashCode()
                        // A null testCountry contributes 0 before the multiply by 31.
                        val testFingerprint = (bind.testCountry?.hashCode() ?: 0) * 31 + bind.serviceChecks.hashCode()
                        val testsFresh = previous != null && previous.testHash == testFingerprint
                        if (jsonFresh && testsFresh) continue
                        searchIndex[bind.id] = ProfileListAdapter.SearchKey(bind.type, json.length, json.hashCode(), if (jsonFresh) previous!!.text else bind.searchText(), testFingerprint, if (testsFresh) previous!!.test else ProfileTestFilter.keyOf(bind))
                    }
                }
                // Drops entries for ids no longer in the member list.
                if (searchIndex.size > ids.size) searchIndex.keys.retainAll(ids.toHashSet())
            }
            // Remembers per needle whether any member has a service that is not disabled and matches it.
            val filter = ProfileTestFilter(query)
            val survivors = ServiceResults.disabled
            val answers = HashMap<String, Boolean>()
            // Memoised per text, so each needle scans all members at most once.
            val storedServices = fun(text: String): Boolean = answers.getOrPut(text) {
                ids.any { id ->
                    searchIndex[id]?.test?.services?.any { service ->
                        service.id !in survivors && ProfileTestFilter.picks(service.names, service.words, text)
                    } == true
                }
            }
            ids.filterTo(HashSet()) { id ->
                // Members without an index entry are left out.
                val key = searchIndex[id]
                key != null && (key.text.contains(query, ignoreCase = false) || filter.matches(key.text, key.test, survivors, storedServices))
            }
        }
    } catch (e: IOException) {
        Logs.w(e)
        // On the first load, publish the previous matches anyway.
        if (firstLoadPending) publishMatches(matches)
        return
    }
    // Only a successful pass marks the index current; after an IOException it is rebuilt next
    // time.
    if (stale) indexedGeneration = generation
    publishMatches(found)
    // Another refilter was requested while this one was running.
    if (refilterAgain) refilter(0L)
}
