/*
 * Exposes the activity's own view model store as a property.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal val ComponentActivity.viewModelStoreOf: ViewModelStore
    get() = viewModelStore
