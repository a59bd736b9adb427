/*
 * Supplies view-model creation extras, preferring the given producer over the activity's defaults.
 */
package io.nekohasekai.sagernet.ui.scan

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    override operator fun invoke(): CreationExtras {
        // A null producer, or one that returns null, falls back to the activity's defaults.
        return extrasProducer?.invoke()
            ?: activity.getDefaultViewModelCreationExtras()
    }
}
