package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpScansRepo

// Loads all stored scans.
internal suspend fun scansAction() = IpScansRepo.getAllIpScans()
