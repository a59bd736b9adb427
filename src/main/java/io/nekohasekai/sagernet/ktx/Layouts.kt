/*
 * Adds a shortcut that opens a DrawerLayout's drawer from its start edge.
 */
package io.nekohasekai.sagernet.ktx

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

fun DrawerLayout.openNavigation() = openDrawer(GravityCompat.START)
