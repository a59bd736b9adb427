package io.nekohasekai.sagernet.utils

object Theme {

    /** Whether the chosen theme has a light toolbar, so its title and icons are drawn black. */
    fun isWhiteTheme(): Boolean = false
}
