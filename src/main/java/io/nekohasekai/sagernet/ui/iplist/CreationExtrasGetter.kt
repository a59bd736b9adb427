/*
 * Lazily supplies ViewModel creation extras, using the given producer when present and otherwise
 * the activity's default extras.
 */
package io.nekohasekai.sagernet.ui.iplist

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class CreationExtrasGetter(
    private val extrasProducer: Function0<CreationExtras>?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
