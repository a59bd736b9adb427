package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SortInput
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.ScanProfiles

import java.util.Collections

/**
 * Writes [entry] as the stored profile's WARP endpoint and saves it. Returns an empty string on
 * success, or a user-facing error.
 */
internal suspend fun scanClientApplyWarpEndpoint(
  profileId: Long,
  entry: IpListEntry,
  junk: Boolean,
  http2: Boolean,
): String {
  return try {
  val entity = ProfileManager.getProfile(profileId)
    ?: return app.getString(R.string.scan_apply_gone)
  val targetName = entity.displayName()
  // False means the profile isn't WARP, and nothing is saved then.
  if (!ScanProfiles.applyWarpEndpoint(entity, entry, junk, http2)) {
    return app.getString(R.string.scan_apply_not_warp, targetName)
  }
  // Earlier test results describe the old endpoint, so they are dropped before saving.
  entity.clearTestResults()
  // Checked before the save; when true, the group is flagged for restart afterwards.
  val inUse = ProfileManager.runningUses(profileId)
  ProfileManager.updateProfile(entity)
  // The profile may have been deleted while it was being saved.
  if (ProfileManager.getProfile(profileId) == null)
    return app.getString(R.string.scan_apply_gone)
  // Only this profile is repositioned, within its own group.
  GroupSort.repositionLater(
    Collections.singletonMap(entity.groupId, Collections.singletonList(profileId)),
    SortInput.CONFIG,
  )
  if (inUse) ProfileManager.noteRestartNeeded(entity.groupId)
  ""
} catch (e: Exception) {
  Logs.w(e)
  e.getReadableMessage()
}
}
