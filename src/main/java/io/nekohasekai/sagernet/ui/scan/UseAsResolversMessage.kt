package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.common.DnsTunnels
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScan
import kotlin.jvm.internal.Ref

/**
 * Offers "use as the scan's resolver profile's resolvers". With [fromEditor] the check only
 * describes the deferred save and hands the profile id back via [offer]; otherwise it writes the
 * list into the resolver profile's `ResolverSource.ipListId` right away. Returns the status text
 * for the caller's status slot; null means the check simply does not apply.
 */
internal suspend fun useAsResolversMessage(
  listId: Long,
  scan: IpScan,
  fromEditor: Boolean,
  offer: Ref.LongRef,
): String? {
  // A negative list id or a scan with no results offers nothing, so this returns null.
  if (listId < 0 || ScannerUi.resultCount(scan) == 0) return null

  val profileId = scan.config.resolverProfileId

  // A profile id of zero or below skips the lookup and counts as a missing profile.
  val profile = if (profileId > 0) ProfileManager.getProfile(profileId) else null

  val source = profile?.let { DnsTunnels.profileResolverSource(it.outbound) }

  if (profile == null || source == null) {
    // Gone, or not a resolver profile any more.
    return app.getString(R.string.scan_resolver_profile_gone)
  }

  val listName = IpListsRepo.getIpListHeader(listId)?.name ?: listId.toString()

  val profileName = profile.displayName()

  if (fromEditor) {
    // Leave the write to the editor's save; only report what it will do.
    offer.element = profileId

    return app.getString(R.string.scan_resolver_editor_takes, profileName, listName)
  }

  // The source already points at this list, so this reports success without storing again.
  if (source.ipListId.toLong() == listId) {
    return app.getString(R.string.scan_resolver_profile_takes, profileName, listName)
  }

  // This is set before the store so that updateProfile persists the new list id.
  source.ipListId = listId.toInt()

  var wasConnected = false

  try {
    // This is read before storing. A failure here or in updateProfile returns the store-failed
    // text.
    wasConnected = ProfileManager.runningUses(profileId)

    ProfileManager.updateProfile(profile.putOutbound(profile.outbound))
  } catch (e: Exception) {
    Logs.w(e)

    return app.getString(R.string.scan_resolver_profile_store_failed)
  }

  if (wasConnected) {
    // The profile is in use, so its group needs a restart to pick up the new list.
    try {
      ProfileManager.noteRestartNeeded(profile.groupId)
    } catch (e: Exception) {
      Logs.w(e)

      return app.getString(R.string.scan_resolver_profile_takes, profileName, listName)
    }
  }

  return app.getString(R.string.scan_resolver_profile_takes, profileName, listName)
}
