/*
 * Shows a snackbar with grp_running_kept; deleteGroupMembers calls it inside Dispatchers.Main.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

suspend fun showRunningProfileKept(
    fragment: GroupFragment,
) {
    fragment.snackbar(R.string.grp_running_kept).show()
}
