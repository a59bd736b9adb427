package io.nekohasekai.sagernet.bg.autoselector

/**
 * Saves the latest member health of [run] into the auto-selector store.
 */
fun AutoSelectorBackend.persistHealth(run: AutoSelectorRuntime.Run, members: List<AutoSelectorStatus.Member>) {
    // Health is keyed by the build's members, not by the selector's pool.
    AutoSelectorProfiles.saveHealth(run.build.members, members)
}
