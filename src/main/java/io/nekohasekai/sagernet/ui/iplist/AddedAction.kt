package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.DefaultIpLists

// Adds the default lists and returns how many were added.
internal suspend fun addedAction() = DefaultIpLists.ensureAll()
