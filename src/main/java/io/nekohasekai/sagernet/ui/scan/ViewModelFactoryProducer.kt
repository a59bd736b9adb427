/*
 * Supplies the activity's default view model factory, deferring the lookup until invoked.
 */
package io.nekohasekai.sagernet.ui.scan

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {

    override operator fun invoke(): ViewModelProvider.Factory {
        // The factory is read from the activity on every call; nothing is cached.
        return activity.getDefaultViewModelProviderFactory()
    }
}
