package io.nekohasekai.sagernet.ui.iplist

import androidx.room.InvalidationTracker

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.scan.IpListsRepo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

private suspend fun IpListEditActivity.observeStoredCleanup(observer: InvalidationTracker.Observer) {
    IpListsRepo.removeObserver(observer)
}

// Signals the channel whenever the stored lists change.
private suspend fun IpListEditActivity.addStoredObserver(signal: Channel<Unit>): InvalidationTracker.Observer {
    // trySend does not suspend, so it can run inside the observer callback; a signal that does not
    // fit in the channel is dropped.
    return IpListsRepo.addObserver { signal.trySend(Unit) }
}

/**
 * Each loop runs until its source ends, so each needs its own coroutine, or the later loops would
 * never start.
 */
private fun IpListEditActivity.launchOnCreateJobs(scope: CoroutineScope) {
    scope.launch {
        model.version.collect { render() }
    }
    scope.launch {
        for (range in model.pageLoads) adapter.pageLoaded(range)
    }
    scope.launch {
        for (event in model.events) handle(event)
    }
    scope.launch {
        observeStored()
    }
}

private suspend fun IpListEditActivity.saveAsCopy(id: Long, name: String) {
    val copy = withContext(Dispatchers.IO) { IpListsRepo.copyAsUserList(id, name) }
    // Null means the copy was not stored, so only the warning is shown.
    if (copy == null) {
        warning(getString(R.string.iplist_store_failed))
        return
    }
    snackbar(
        resources.getQuantityString(
            R.plurals.iplist_saved,
            copy.entryCount,
            IpListTexts.number(copy.entryCount),
            name,
        )
    ).show()
}
