/*
 * Returns the activity's view model store on each invocation rather than capturing it once.
 */
package io.nekohasekai.sagernet.ui.iplist

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
