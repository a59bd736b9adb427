/*
 * Wraps the activity as a zero-argument function that reads its default factory when invoked
 * rather than when constructed.
 */
package io.nekohasekai.sagernet.ui.iplist

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Supplies the activity's default ViewModel factory.
private class ViewModelFactoryGetter(private val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
