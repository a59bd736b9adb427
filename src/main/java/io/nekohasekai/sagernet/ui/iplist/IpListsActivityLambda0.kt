/*
 * Sends activity results and preference changes through one listener object, where classId picks
 * the handler, so the creator must pass a target of the type its branch casts to.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.preference.Preference

// Forwards activity results and preference changes to the handler selected by classId.
class IpListsActivityLambda0(val classId: Int, val target: Any) : Preference.OnPreferenceChangeListener, ActivityResultCallback<Any?> {
  override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
    // Ignores classId: every preference change expects an IpListMenu target.
    return EndpointSourceSection.onSourcePreferenceChange(target as IpListMenu, preference, newValue)
  }

  override fun onActivityResult(result: Any?) {
    // Id 0 expects an ActivityResult, 1 a list of URIs, and any other id a nullable URI.
    when(classId) {
      0 -> IpListsActivity.handleActivityResult(target as IpListsActivity, result as ActivityResult)
      1 -> IpListsActivity.handlePickedUris(target as IpListsActivity, result as List<Uri>)
      else -> IpListsActivity.handlePickedUri(target as IpListsActivity, result as Uri?)
    }
  }
}
