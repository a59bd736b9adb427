package io.nekohasekai.sagernet.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import io.nekohasekai.sagernet.ktx.app

/** The installed packages, read once from the package manager and kept for the app pickers. */
object PackageCache {

    @Volatile
    private var loaded: Map<String, PackageInfo>? = null

    /** Installed packages by name; loads them on first use. */
    val installedPackages: Map<String, PackageInfo>
        get() = awaitLoadSync()

    /** Loads the package list if it is not loaded yet, blocking the caller until it is. */
    @Synchronized
    fun awaitLoadSync(): Map<String, PackageInfo> {
        loaded?.let { return it }
        val packages = app.packageManager
            .getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .associateBy { it.packageName }
        loaded = packages
        return packages
    }
}
