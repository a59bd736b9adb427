/*
 * Starts reading the stored list with the given id into the model.
 */
package io.nekohasekai.sagernet.ui.iplist

internal fun startStored(model: IpListEditActivity.EditorModel, id: Long) =
        model.readStored(id)
