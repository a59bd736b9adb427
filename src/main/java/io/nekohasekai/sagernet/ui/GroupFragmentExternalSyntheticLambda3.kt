/*
 * Adapts one ActivityResultCallback to two GroupFragment handlers, passing the held fragment along
 * with the result. classId 0 treats the result as a Uri and any other value treats it as an
 * ActivityResult.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class GroupFragmentExternalSyntheticLambda3(
    private val fragment: GroupFragment,
    private val classId: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (classId) {
            // Both casts target nullable types, so a null result reaches the handler instead of
            // throwing.
            0 -> GroupFragment.lambda20(fragment, result as Uri?)
            else -> GroupFragment.lambda21(fragment, result as ActivityResult?)
        }
    }
}
