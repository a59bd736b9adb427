/*
 * Exposes the activity's default view model factory as a property.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal val ComponentActivity.viewModelFactoryOf: ViewModelProvider.Factory
    get() = defaultViewModelProviderFactory
