/*
 * Supplies the activity's view model store on demand, read from the activity at each invocation.
 */
package io.nekohasekai.sagernet.ui.scan

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {

    override operator fun invoke(): ViewModelStore {
        return activity.getViewModelStore()
    }
}
