/*
 * Loads one page of entries off the main thread, caches it and announces the index range it
 * covers.
 */
package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpListsRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pages hold 500 entries each.
internal suspend fun loadPage(generation: Int, model: IpListEditActivity.EditorModel, page: Int, id: Long) {
        val entries = withContext(Dispatchers.IO) {
            IpListsRepo.getEntries(id, page * 500, 500)
        }
        // A result fetched under an older generation is dropped, so stale pages never overwrite
        // newer state.
        if (generation != model.pageGeneration) return
        model.loadingPages.remove(page)
        model.pages[page] = entries
        val start = page * 500
        // For page 2, this sends the range 1000 until 1500.
        model.pageLoads.trySend(start until start + 500)
    }
