/*
 * Supplies the activity's default view model factory, read afresh each time it is invoked.
 */
package io.nekohasekai.sagernet.ui.iplist

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
